/*
 * Tests colour palettes from setup data through to views, plus DisplayOptions and ColorUtils. One
 * part checks the launched main screen's toolbar, title and bottom navigation colours. Another
 * checks the "TopBarStyleChanged" local broadcast carrying the style TopBarColorizer picks. The
 * rest covers default palettes, validate(), in-place JSON parsing and round trip, and ColorUtils
 * conversions. recordStyles must be called before whatever sends the broadcast, because it only
 * collects broadcasts sent after it registers.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.TopBarColorizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorsTest {

    private static String colors(ColorPalette p) {
        // Joins the three palette strings so one assertion checks them together in stored form,
        // for example "#000000 #000000 #999B9E".
        return p.primary + " " + p.primaryAccent + " " + p.secondaryAccent;
    }

    private static List<String> recordStyles() {
        List<String> styles = new ArrayList<>();
        // LocalBroadcastManager delivers on the main thread, so the list can still be empty right
        // after a sender returns.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                styles.add(intent.getStringExtra("style"));
            }
        }, new IntentFilter("TopBarStyleChanged"));
        return styles;
    }

    @Test
    public void setupPalettesColourTheToolbarTitleAndBottomNavigation() {
        TestSupport.startServer();
        // Registering before launch catches the style sent while the main screen starts.
        List<String> styles = recordStyles();
        MainActivity main = LaunchTest.launch(new Intent()).get();

        // The cast needs the toolbar background to be a ColorDrawable; the expected colour is the
        // setup's top bar primary.
        assertEquals(0xFF0F2740, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        ViewGroup title = main.findViewById(R.id.react_container_for_title_view);
        // The title text is the first child of the first child of the title container, the same
        // path LaunchTest.title uses.
        assertEquals(0xFFF2C14E, ((TextView) ((ViewGroup) title.getChildAt(0)).getChildAt(0)).getCurrentTextColor());
        BottomNavigationView nav = main.findViewById(R.id.bottom_tabbar);
        // the bottom bar's derived accent is its own primary, #1B3A5C: validate() made it white
        assertEquals(Color.WHITE, nav.getItemIconTintList().getColorForState(new int[]{android.R.attr.state_checked}, 0));
        // An empty state set picks the unchecked tint.
        assertEquals(0xFFA9BCD0, nav.getItemIconTintList().getColorForState(new int[0], 0));
        // the top bar's light accent on its dark primary: the dark style
        assertEquals("dark", styles.get(styles.size() - 1));
    }

    @Test
    public void transparentPrimaryGivesTransparentStyleAndNoWindowBackground() {
        TestSupport.startServer();
        MainActivity main = LaunchTest.launch(new Intent()).get();
        // Registering after launch makes the first entry the colorizer's broadcast alone.
        List<String> styles = recordStyles();

        // Primary 0 has alpha 0, so it is fully transparent; with a white accent the expected
        // style is "transparentOnDark" and the window background is removed.
        new TopBarColorizer.Builder(main).primaryColor(0).primaryAccentColor(Color.WHITE).gravity(Gravity.TOP).target(main.findViewById(R.id.toolbar)).build();

        TestSupport.await(() -> !styles.isEmpty());
        assertEquals("transparentOnDark", styles.get(0));
        assertNull(main.getWindow().getDecorView().getBackground());
    }

    @Test
    public void validateResetsOnlyAnAccentEqualToItsPrimaryToAContrastingColour() {
        DisplayOptions dark = new DisplayOptions();
        dark.ensureColorPalettes();
        // In the defaults, the theme and top bar share one palette object, so a change to either
        // shows in both.
        assertSame(dark.getPalette(DisplayOptions.KEY_THEME), dark.getPalette(DisplayOptions.KEY_TOP_BAR));
        // Before validate(), the bottom bar accent equals its black primary, while the subtab
        // accent is already white.
        assertEquals("#000000 #000000 #999B9E", colors(dark.getPalette(DisplayOptions.KEY_BOTTOM_BAR)));
        assertEquals("#000000 #FFFFFF #B3FFFFFF", colors(dark.getPalette(DisplayOptions.KEY_SUBTAB_BAR)));

        dark.validate();
        // After validate(), all three accents are white: the two equal to black were reset, and
        // the subtab one was already white.
        for (String key : new String[]{DisplayOptions.KEY_THEME, DisplayOptions.KEY_BOTTOM_BAR, DisplayOptions.KEY_SUBTAB_BAR}) {
            assertEquals("#FFFFFF", dark.getPalette(key).primaryAccent);
        }

        DisplayOptions light = new DisplayOptions();
        light.applyLightTheme();
        light.ensureColorPalettes();
        // The lowercase accent matches the light subtab primary only as a colour, yet validate()
        // still resets it to black, so colours are compared rather than text.
        light.getPalette(DisplayOptions.KEY_SUBTAB_BAR).primaryAccent = "#ffffff";
        light.validate();
        // The bottom bar accent differs from its white primary, so its palette stays untouched.
        assertEquals("#FFFFFF #323233 #747578", colors(light.getPalette(DisplayOptions.KEY_BOTTOM_BAR)));
        assertEquals("#323233", light.getPalette(DisplayOptions.KEY_THEME).primaryAccent);
        assertEquals("#000000", light.getPalette(DisplayOptions.KEY_SUBTAB_BAR).primaryAccent);
    }

    @Test
    public void parseJsonFillsInPlaceAndRoundTrips() {
        DisplayOptions options = new DisplayOptions();
        options.showTopBar = false;
        // parseJson fills the existing object, so showTopBar set before it stays false because the
        // JSON does not name it.
        options.parseJson("{\"style\":\"grid\",\"colors\":{\"theme\":{\"primary\":\"#112233\",\"primaryAccent\":\"#FFFFFF\"}}}");

        assertEquals(DisplayOptions.Style.Grid, options.style);
        assertFalse(options.showTopBar);
        // The theme colours given in the JSON are read back through the brand key, with full alpha
        // added to #112233.
        assertEquals(0xFF112233, options.getPalette(DisplayOptions.KEY_BRAND).getPrimaryColor());

        DisplayOptions copy = new DisplayOptions();
        copy.parseJson(options.toJson());
        assertEquals(options, copy);
        // The round-tripped copy equals the original but holds its own palette objects.
        assertNotSame(options.getPalette(DisplayOptions.KEY_THEME), copy.getPalette(DisplayOptions.KEY_THEME));
    }

    @Test
    public void colorUtilsContrastAlphaAndHex() {
        assertTrue(ColorUtils.hasContrast(Color.BLACK, Color.WHITE));
        assertFalse(ColorUtils.hasContrast(Color.WHITE, Color.WHITE));
        // 0.7 × 255 = 178.5, and the result 0xB3 = 179 shows the alpha is rounded to nearest.
        assertEquals(0xB3323233, ColorUtils.withAlpha(0xFF323233, 0.7f));
        assertEquals(0x80123456, ColorUtils.toColorInt(ColorUtils.toHexString(0x80123456)));
        // Colour 0 survives the string round trip, and unparsable text also gives 0, so 0 alone
        // cannot tell them apart.
        assertEquals(0, ColorUtils.toColorInt(ColorUtils.toColorString(0)));
        assertEquals(0, ColorUtils.toColorInt("not a colour"));
    }
}
