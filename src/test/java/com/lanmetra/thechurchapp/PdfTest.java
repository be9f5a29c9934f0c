/*
 * Drives the PDF screen against the StandInServer. Opening the PDF tab downloads the bulletin into
 * the download directory, and the launch button then starts an ACTION_VIEW intent for a
 * FileProvider content URI with read permission granted. setUp resets the server and clears
 * FileProvider's static root cache, so each test's new data directory is picked up. Both tests
 * treat the launch button becoming visible as the end of the download. The second test turns on
 * activity checks, so no viewer resolves, and expects an error toast and a finishing screen.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.standin.StandInServer;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.PathEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    /**
     * Handler JSON holding only the feed URL, which the server serves under files/docs.
     */
    private static final String BULLETIN = "{\"feedUrl\":\"http://localhost:8765/files/docs/bulletin.pdf\"}";
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // FileProvider keeps each authority's roots in a static cache; each test has a new data dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection reaches it; get(null) works because the field is
        // static.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static View awaitLaunchButton(Activity activity) {
        // The view can be absent until the fragment is laid out, so it is checked for null before
        // its visibility.
        TestSupport.await(() -> activity.findViewById(R.id.pdf_launch) != null && activity.findViewById(R.id.pdf_launch).getVisibility() == View.VISIBLE);
        return activity.findViewById(R.id.pdf_launch);
    }

    @Test
    public void pdfTabDownloadsThePdfAndOpensItInAViewer() throws Exception {
        MainActivity main = LaunchTest.launch(new Intent()).get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        // Item 1 of the bottom tab bar, selected just above, is the screen whose launch button is
        // awaited here.
        View launch = awaitLaunchButton(main);

        assertEquals(View.GONE, main.findViewById(R.id.pdf_downloading).getVisibility());
        File file = new File(PathEncoder.getDownloadDirectory(), "download.pdf");
        // The file must match the served text encoded as UTF-8 byte for byte, so a partial or
        // altered download fails here.
        assertArrayEquals(server.read("files/docs/bulletin.pdf").getBytes("UTF-8"), Files.readAllBytes(file.toPath()));

        launch.performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The URI is built from the provider authority, the downloads root and the file name, not
        // from the file path.
        assertEquals("content://com.example.sampleapp.provider/downloads/download.pdf", viewer.getDataString());
        // Without the read grant the viewer could not open the content URI.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the same PDF opened again, on its own screen as a link opens it, is downloaded again
        assertTrue(file.delete());
        // A fresh BaseActivity built from the pdf handler's intent; the file was deleted just
        // before, so only a new download can make it exist again.
        Activity again = Robolectric.buildActivity(BaseActivity.class, NavigationHandler.CreateHandler("pdf", BULLETIN).getIntent(app)).setup().get();
        awaitLaunchButton(again).performClick();
        assertTrue(file.exists());
        // The content URI is the same both times, because the file name does not change.
        assertEquals(viewer.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAPdfViewerTheMessageShowsAndTheScreenCloses() {
        NavigationHandler handler = NavigationHandler.CreateHandler("pdf", BULLETIN);
        Activity activity = Robolectric.buildActivity(BaseActivity.class, handler.getIntent(app)).setup().get();
        // With checkActivities on, startActivity throws when no activity resolves the intent,
        // which is how a device without a PDF viewer is set up here.
        shadowOf(app).checkActivities(true);

        awaitLaunchButton(activity).performClick();
        // The toast appears through the looper, so the test waits for it instead of reading it at
        // once.
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.error_cannot_handle_pdf), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
