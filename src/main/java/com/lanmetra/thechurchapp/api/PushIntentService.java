/*
 * Receives push traffic through the Firebase messaging service. onNewToken stores the token in
 * preferences and sends it when PushUtil allows it for the current instance. onMessageReceived
 * takes one of two paths: messages with a "sendbird" data entry become chat notifications whose
 * action is a ChatHandler command. Every other message is read from its intent extras; it records
 * a "received" metric when it has an id, passes a collapse-key duplicate check stored in
 * preferences, and then either runs a navigation action silently or is turned into a
 * NotificationHandler that is passed to NavigationHandler.navigate.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ConnectivityInfo;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.widgets.topBar.BadgeUpdater;

import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class PushIntentService  extends FirebaseMessagingService
{
    private static final String TAG = "PushIntentService";

    public PushIntentService()
    {
        Log.d(TAG, "Starting push intent service");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, String.format("%s started", TAG));

        // Kept where PushUtil reads it, so a session that loads later sends it too
        TheChurchApp.getAppPreferences().edit().putString("push_token", token).apply();
        if (PushUtil.shouldSendToken(ApplicationInstance.getCurrentInstance())) {
            PushUtil.sendToken(ApplicationInstance.getCurrentInstance());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Intent intent = message.toIntent();

        // Messages with no extras are dropped before any handling.
        if (intent.getExtras().isEmpty()) {
            return;
        }

        // Sendbird messages
        String sendbird = message.getData().get("sendbird");
        if (sendbird != null) {
            // The command carries the raw payload string and require_login set to true.
            ReactNativeHandler sbHandler = new ChatHandler();
            JsonObject sbCmd = new JsonObject();
            sbCmd.add("name", new JsonPrimitive("handle_notification"));
            sbCmd.add("sendbird", new JsonPrimitive(sendbird));
            sbCmd.add("require_login", new JsonPrimitive(true));
            sbHandler.setModuleCommand(sbCmd);

            NotificationHandler notif = new NotificationHandler();
            notif.body = message.getData().get("message");
            notif.actions = Arrays.asList(sbHandler);

            try {
                // Sendbird payload
                JSONObject sendbirdData = new JSONObject(sendbird);
                JSONObject channelData = null;
                JSONObject senderData = null;

                if (sendbirdData.has("channel")) {
                    channelData = sendbirdData.getJSONObject("channel");
                }

                if (sendbirdData.has("sender")) {
                    senderData = sendbirdData.getJSONObject("sender");
                }

                // The conversation is named after the channel; the sender name falls back to it when there is no sender.
                String conversationName = StringUtil.getJsonString(channelData, "name");
                String senderName = (senderData != null) ? StringUtil.getJsonString(senderData, "name") : conversationName;
                // Without a sender, a template image URL is used; its placeholders are filled
                // below, so "{width}" becomes "256".
                String senderUrl = (senderData != null) ? StringUtil.getJsonString(senderData, "profile_url") : "https://artwork.vendor.example/images/cdn/{app_key}/{width}/{height}/ios/circle.png";

                notif.conversationSenderName = senderName;

                if (StringUtil.isNotEmpty(senderUrl)) {
                    senderUrl = senderUrl.replace("{app_key}", "YOUR_APP_KEY");
                    senderUrl = senderUrl.replace("{width}", String.valueOf(256));
                    senderUrl = senderUrl.replace("{height}", String.valueOf(256));
                    senderUrl = senderUrl.replace("{name}", "image");
                    senderUrl = senderUrl.replace("{ext}", "png");

                    ImageSet images = new ImageSet();
                    URL url = ConnectivityInfo.toUrl(senderUrl);

                    // An unparsable URL leaves the image set empty, but it is still attached.
                    if (url != null) {
                        images.addItem(url, 256, null);
                    }

                    notif.images = images;
                }

                notif.conversationId = StringUtil.getJsonString(channelData, "channel_url");
                notif.conversationMessage = StringUtil.getJsonString(sendbirdData, "message");

                notif.conversationName = conversationName;

                if (notif.conversationName == null) {
                    notif.conversationName = "Message";
                }

                notif.title = StringUtil.getJsonString(sendbirdData, "push_title");

                if (notif.title == null) {
                    notif.title = notif.conversationName;
                }

                // Direct messages are titled with the sender name
                if ("direct".equals(StringUtil.getJsonString(channelData, "custom_type"))) {
                    // Direct channels override any push_title: both the title and the conversation
                    // name become the sender name, and the body becomes the message text.
                    notif.title = notif.conversationName = notif.conversationSenderName;
                    notif.body = notif.conversationMessage;
                }

                // Announcements
                if ("ADMM".equals(StringUtil.getJsonString(sendbirdData, "type"))) {
                    // For type "ADMM" the message text is prefixed, so "Hi" becomes "Announcement:
                    // Hi".
                    notif.conversationSenderName = "Announcement";
                    notif.body = String.format("Announcement: %s", notif.conversationMessage);
                }

                // Placed last because getInt throws when the count is missing, and by then the
                // notification fields are already set.
                BadgeUpdater.setBadgeCount(sendbirdData.getInt("unread_message_count"));
            } catch (Exception ex) {
                Log.d(TAG, "Unable to update badge number");
            }

            NavigationHandler.navigate(notif, TheChurchApp.getAppContext());

            return;
        }

        // Only a "true" value, in any case, makes the message silent; a missing extra counts as
        // not silent.
        boolean isSilent = Boolean.parseBoolean(intent.getStringExtra("silent"));
        String notificationId = intent.getStringExtra("id");
        String metricsUrl = intent.getStringExtra("metrics_url");
        String subtype = intent.getStringExtra("subtype");
        String actionsData = intent.hasExtra("actions")
                ? intent.getStringExtra("actions")
                : null;
        ActionHandler action = null;

        try {
            // A parse failure leaves action null, and the message then goes on without an action.
            action = ActionHandler.CreateHandler(actionsData);
        } catch (Exception ignored) { }

        // The command is kept only for silent messages, for the metric context and the collapse
        // key.
        String actionCommand = (action != null && isSilent)
                ? action.command
                : null;

        if (StringUtil.isNotEmpty(notificationId)) {
            MetricData data = new MetricData();
            data.type = "notification_event";
            data.subtype = subtype;
            data.action = "received";
            data.context = actionCommand;
            data.id = notificationId;

            AsyncDataUploader metricsUploader = AsyncDataUploader.getInstance();
            boolean enqueued = metricsUploader.queueMetric(data, metricsUrl);

            // Queued metrics are sent at once only for silent messages; others stay queued.
            if (enqueued && isSilent) {
                AsyncDataUploader.transmitQueuedItems();
            }
        }

        SharedPreferences prefs = TheChurchApp.getAppPreferences();
        String prevPushCollapseKey = prefs.getString("prevPushCollapseKey", null);

        // Skip a message whose collapse key matches the previously handled one
        String collapseKey = intent.getStringExtra("collapse_key");

        // Appends the command so that silent messages sharing a key but carrying different
        // commands are not collapsed. Example: "news" and "refresh" give "news_refresh". The
        // never-collapse key stays as it is.
        if (collapseKey != null && actionCommand != null && !collapseKey.equals("do_not_collapse")) {
            collapseKey = String.format("%s_%s", collapseKey, actionCommand);
        }

        if (
                (collapseKey == null) // bypasses the previous message check when no collapse key is provided
                        || (!collapseKey.equals(prevPushCollapseKey)) // normal case: not a collapsed duplicate
                        || (collapseKey.equals("do_not_collapse")) // never collapsed
        ) {
            // The key is stored, even when null, before the message is handled, so keys "a","a"
            // handle only the first message while "a","b","a" handle all three.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("prevPushCollapseKey", collapseKey);
            prefsEditor.commit();

            if (isSilent) {
                // Silent messages without a navigation action stop here. Navigation is posted to
                // the main looper because the messaging service calls onMessageReceived off the
                // main thread.
                if (action instanceof NavigationHandler) {
                    Handler handler = new Handler(TheChurchApp.getAppContext().getMainLooper());
                    final ActionHandler captured = action;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            NavigationHandler.navigate((NavigationHandler) captured, TheChurchApp.getAppContext());
                        }
                    });
                }

                return;
            }

            // The text comes from "msg", then "message", then "default", using the first that is
            // present.
            String messageData = intent.getStringExtra("msg");

            if (messageData == null) {
                messageData = intent.getStringExtra("message");
            }

            if (messageData == null) {
                messageData = intent.getStringExtra("default");
            }

            String notificationTitle = intent.getStringExtra("title");

            NotificationHandler notification = new NotificationHandler();
            notification.identifier = notificationId;
            notification.metricsUrl = metricsUrl;
            notification.subtype = subtype;
            notification.title = notificationTitle;
            notification.subtitle = intent.getStringExtra("subtitle");
            notification.body = messageData;
            // A single action is wrapped as a one-item list; no action leaves the list null.
            notification.actions = (action != null)
                    ? Arrays.asList(action)
                    : null;

            // check for and load attachment image
            String notificationImage = intent.getStringExtra("attachment_image_url");

            if (notificationImage != null) {
                ImageSet images = new ImageSet();
                URL url = ConnectivityInfo.toUrl(notificationImage);

                if (url != null) {
                    // As in the chat path, an unparsable image URL leaves an empty image set
                    // attached.
                    images.addItem(url, 256, null);
                }

                notification.images = images;
            }

            NavigationHandler.navigate(notification, TheChurchApp.getAppContext());
        }
    }
}
