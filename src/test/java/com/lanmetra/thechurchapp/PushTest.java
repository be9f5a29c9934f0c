/*
 * Feeds FCM RemoteMessages straight into PushIntentService.onMessageReceived and checks what comes
 * out: notifications posted to the shadow NotificationManager, activities started, metrics sent to
 * the StandInServer, and the push tokens it records. push builds the message data from alternating
 * key and value strings. awaitNotifications polls the posted notifications while the looper runs.
 * setUp resets the server, so its metrics and pushTokens lists hold only the current test's
 * traffic.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.standin.StandInServer;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.PushIntentService;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A page the server serves; tests compare it with the content URI of the handler in the
     * started BrowserActivity.
     */
    private static final String PAGE = "http://localhost:8765/files/pages/events.html";
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    private static void push(String... keyValues) {
        Bundle data = new Bundle();
        // Reads the arguments two at a time; an odd count throws on the missing value, and no
        // arguments give an empty message.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // Each message gets a new service object, so the collapse test relies on state kept
        // outside that object, such as the prevPushCollapseKey preference the silent test reads.
        new PushIntentService().onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> awaitNotifications(int count) {
        List<Notification> posted = new ArrayList<>();
        TestSupport.await(() -> {
            // Cleared each round, so the list ends as the latest snapshot rather than a pile of
            // every poll.
            posted.clear();
            posted.addAll(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
            // Stops once at least count notifications are posted; callers then check their
            // contents.
            return posted.size() >= count;
        });
        return posted;
    }

    private String metrics() {
        // Joins every metrics body the server received, so one substring search covers all of
        // them.
        return String.join("", server.metrics);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so a missing title
        // fails as a value mismatch.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void pushShowsNotificationWhoseTapOpensItsPage() throws Exception {
        push("title", "Sunday service", "msg", "Starts at ten", "attachment_image_url", "http://localhost:8765/files/images/service.png",
                "actions", "{\"type\":\"browser\",\"contentUrl\":\"" + PAGE + "\"}");

        Notification n = awaitNotifications(1).get(0);
        assertEquals("Sunday service", text(n, Notification.EXTRA_TITLE));
        assertEquals("Starts at ten", text(n, Notification.EXTRA_TEXT));
        // A large icon shows that the attachment_image_url image was fetched and set.
        assertNotNull(n.getLargeIcon());

        // send() fires the PendingIntent, and Robolectric records the activity it starts.
        n.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        // The parcelled BrowserHandler keeps the contentUrl given in the actions JSON.
        assertEquals(PAGE, started.<com.lanmetra.thechurchapp.handlers.browser.BrowserHandler>getParcelableExtra(NavigationHandler.EXTRA_HANDLER).getContentUri().toString());
    }

    @Test
    public void repeatedCollapseKeyIsDroppedExceptDoNotCollapse() {
        // The second "news" push is dropped, both do_not_collapse pushes are kept, and the empty
        // push must add no notification, since the title list is compared in full.
        push("collapse_key", "news", "title", "A");
        push("collapse_key", "news", "title", "B");
        push("collapse_key", "do_not_collapse", "title", "C");
        push("collapse_key", "do_not_collapse", "title", "D");
        push();

        List<String> titles = new ArrayList<>();
        for (Notification n : awaitNotifications(3)) titles.add(text(n, Notification.EXTRA_TITLE));
        // Sorted, because the test does not rely on the order getAllNotifications returns.
        titles.sort(null);
        assertEquals(Arrays.asList("A", "C", "D"), titles);
    }

    @Test
    public void silentPushNavigatesAndSendsItsMetricAtOnce() {
        // Launched first, so the silent push has a running app to navigate in.
        LaunchTest.launch(new Intent());
        String actions = "{\"type\":\"browser\",\"command\":\"refresh\",\"contentUrl\":\"" + PAGE + "\"}";
        // A silent push shows nothing; its actions run at once, and its metric goes out without
        // waiting for a queue flush, unlike n2 below.
        push("silent", "true", "id", "n1", "subtype", "news", "collapse_key", "news", "actions", actions, "metrics_url", "http://localhost:8765/metrics");

        TestSupport.await(() -> metrics().contains("\"n1\""));
        assertTrue(metrics().contains("\"context\":\"refresh\""));
        // The stored key joins collapse_key and the action's command: "news" + "_" + "refresh".
        assertEquals("news_refresh", TheChurchApp.getAppPreferences().getString("prevPushCollapseKey", null));
        assertEquals(BrowserActivity.class.getName(), shadowOf(app)
                .getNextStartedActivity().getComponent().getClassName());

        push("id", "n2", "title", "Shown", "metrics_url", "http://localhost:8765/metrics");
        awaitNotifications(1);
        // The metric of a shown push stays queued until transmitQueuedItems sends it.
        assertFalse(metrics().contains("n2"));
        AsyncDataUploader.transmitQueuedItems();
        TestSupport.await(() -> metrics().contains("\"n2\""));
        // Two silent do_not_collapse pushes must both navigate, so two started activities are
        // expected.
        push("silent", "true", "collapse_key", "do_not_collapse", "actions", actions);
        push("silent", "true", "collapse_key", "do_not_collapse", "actions", actions);
        // Runs the navigations posted to the main looper before the started activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendbirdPushesAreConversationsTitledBySenderOrAnnouncement() {
        // In a direct channel the conversation is titled by the sender, "Ann", not by the channel
        // name "Youth".
        push("sendbird", "{\"channel\":{\"name\":\"Youth\",\"channel_url\":\"c1\",\"custom_type\":\"direct\"},\"sender\":{\"name\":\"Ann\"},"
                + "\"message\":\"Hi there\",\"unread_message_count\":3}");
        // An ADMM message keeps the channel name as the title and shows "Announcement" as the
        // person.
        push("sendbird", "{\"channel\":{\"name\":\"Church news\",\"channel_url\":\"c2\"},\"type\":\"ADMM\",\"message\":\"Picnic\",\"unread_message_count\":4}");

        List<String> conversations = new ArrayList<>();
        for (Notification n : awaitNotifications(2)) {
            NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
            NotificationCompat.MessagingStyle.Message message = style.getMessages().get(0);
            conversations.add(style.getConversationTitle() + "|" + message.getPerson().getName() + "|" + message.getText());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            // Each tap carries a ChatHandler whose moduleCommand name is handle_notification.
            assertEquals("handle_notification", tap.<ChatHandler>getParcelableExtra(NavigationHandler.EXTRA_HANDLER).moduleCommand.get("name").getAsString());
        }
        conversations.sort(null);
        assertEquals(Arrays.asList("Ann|Ann|Hi there", "Church news|Announcement|Picnic"), conversations);
        // The badge ends at 4, the second push's unread_message_count, not the sum 3 + 4 = 7.
        TestSupport.await(() -> TheChurchApp.getAppPreferences().getInt("badgeCount", 0) == 4);
    }

    @Test
    public void newTokenFromFcmIsSentOnceTheSessionLoadsOnlyWhenNotificationsAreOn() {
        // Delaying /sessions by 1000 ms keeps the session id null when onNewToken runs, as the
        // assertion below confirms.
        server.delay("/sessions", 1000);
        LaunchTest.launch(new Intent());
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        assertNull(instance.getSessionId());
        // With feature_notifications at "0" the token must never reach the server, which the last
        // assertion checks.
        instance.getConstants().put("feature_notifications", "0");
        new PushIntentService().onNewToken("token-off");

        instance.getConstants().put("feature_notifications", "1");
        new PushIntentService().onNewToken("token-on");

        // The token goes out once the session loads; the wait covers the 1 s delay.
        TestSupport.await(() -> !server.pushTokens.isEmpty());
        assertTrue(server.pushTokens.get(0).contains("\"token\":\"token-on\""));
        assertTrue(server.pushTokens.get(0).contains("\"app_key\":\"YOUR_APP_KEY\""));
        assertFalse(String.join("", server.pushTokens).contains("token-off"));
    }
}
