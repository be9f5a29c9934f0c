/*
 * Runs an app activity inside Robolectric from system properties and reports on whatever activity
 * ends up in front. After the first activity is set up, a timed loop keeps running main-looper
 * work and starts each intent the app recorded as started. Each newly started activity replaces
 * the one being reported. start() turns an explicit intent into a fully set-up activity, and
 * print() walks the visible view tree of the final activity before its decor view is drawn into a
 * bitmap.
 */
package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command runs this under Robolectric, the app's host here. It launches an
 * activity the way Android does (SplashActivity, or -Dactivity=NAME, with -Dlink=URI as its data and -Dcode=CODE
 * typed and submitted on the app code screen), follows the activities it starts, lets the load finish and
 * prints what the screen shows, and writes a PNG of it (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "SplashActivity");
        // A name without a dot is taken as a simple class name in the app package, so
        // "SplashActivity" becomes com.lanmetra.thechurchapp.SplashActivity; a name with a dot is
        // used unchanged.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
                name.contains(".") ? name : "com.lanmetra.thechurchapp." + name);
        // With a link given, the action becomes VIEW and the URI becomes the data, the shape a
        // deep link arrives in.
        if (System.getProperty("link") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("link")));
        }
        Activity activity = start(intent);
        String code = System.getProperty("code");
        // The code is typed only after the first activity is set up, and that activity needs both
        // utility_input and utility_submit; if either is missing, findViewById returns null and
        // the call on it throws.
        if (code != null) {
            ((EditText) activity.findViewById(R.id.utility_input)).setText(code);
            activity.findViewById(R.id.utility_submit).performClick();
        }
        // "wait" is in milliseconds and defaults to 6000; the loop always runs the whole window
        // and never stops early once the screen settles.
        long end = System.currentTimeMillis() + Long.getLong("wait", 6000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass takes at most one recorded start intent, and intents without a component
            // are skipped, so implicit ones such as outside views never replace the reported
            // activity.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = start(next);
            }
            // Real sleeping gives background loads time to post their results for the next idle().
            Thread.sleep(50);
        }
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        // The path is relative to the working directory, and the target directory must exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the component class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Starting " + intent);
        // setup() takes the activity through create, start, post-create, resume and visible before
        // it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone hides its whole subtree from the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Bottom navigation becomes one line with the checked tab in brackets, for example "Tabs:
        // Home [Bulletin] Sermons", and its children are not visited.
        if (view instanceof BottomNavigationView) {
            Menu menu = ((BottomNavigationView) view).getMenu();
            StringBuilder tabs = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                tabs.append(menu.getItem(i).isChecked() ? " [" : " ").append(menu.getItem(i).getTitle()).append(menu.getItem(i).isChecked() ? "]" : "");
            }
            System.out.println(indent + "Tabs:" + tabs);
            return;
        }
        // TextView subclasses such as EditText and Button are printed under their own simple class
        // name; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children get the same indent, so the output stays flat.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
