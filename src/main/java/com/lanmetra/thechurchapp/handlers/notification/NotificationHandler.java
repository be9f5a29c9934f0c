/*
 * Turns a push payload into a system notification. navigate moves the work to a new thread. There
 * post creates the channel, downloads the picture, builds a messaging-style, big-picture or plain
 * notification and posts it. The id comes from the conversation or identifier, so a later push
 * with the same key replaces the earlier one.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A push shown as a system notification: a conversation when conversationMessage is set, else
 * title, subtitle and body; the image is loaded from images; a tap runs the navigation actions.
 */
public class NotificationHandler extends NavigationHandler {

	/**
	 * One channel for all notifications. createNotificationChannel with an existing id keeps that
	 * channel, so calling it on every post is allowed.
	 */
	private static final String CHANNEL_ID = "notifications";

	@Expose
	public String title;
	@Expose
	public String subtitle;
	@Expose
	public String body;
	public String identifier;
	public String metricsUrl;
	public String subtype;
	public String conversationId;
	public String conversationName;
	public String conversationMessage;
	public String conversationSenderName;
	public ImageSet images;
	public List<ActionHandler> actions;

	/** Posts the notification from a worker thread (the image is downloaded first) with the application context. */
	@Override
	public void navigate(Context context, int errorString, int flags) {
		// The application context outlives any Activity passed in, so the thread does not hold on
		// to an Activity.
		final Context appContext = context.getApplicationContext();
		// A separate thread is used because loadPicture opens a network stream, which Android does
		// not allow on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				post(appContext);
			}
		}).start();
	}

	private void post(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
		}

		// conversationId wins over identifier. Two pushes with conversationId "c1" both get
		// "c1".hashCode() as id, so the second replaces the first. With neither key, the id comes
		// from this object's identity hash.
		String key = conversationId != null ? conversationId : identifier;
		int id = key != null ? key.hashCode() : System.identityHashCode(this);
		// Loaded once so that the same bitmap can serve as large icon, sender icon or big picture;
		// it is null when there is no URL or loading fails.
		Bitmap picture = loadPicture();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setSubText(subtitle)
				.setContentText(body)
				.setLargeIcon(picture)
				.setAutoCancel(true)
				.setContentIntent(createTapIntent(context, id));

		// A conversation message takes precedence. The picture then only becomes the sender's
		// icon, and the big-picture style is not used.
		if (conversationMessage != null) {
			Person.Builder sender = new Person.Builder().setName(conversationSenderName);
			if (picture != null) {
				sender.setIcon(IconCompat.createWithBitmap(picture));
			}
			builder.setStyle(new NotificationCompat.MessagingStyle(new Person.Builder().setName(context.getString(R.string.notification_self_name)).build())
					.setConversationTitle(conversationName)
					.addMessage(conversationMessage, System.currentTimeMillis(), sender.build()));
		}
		else if (picture != null) {
			// Without a conversation, a picture expands into a big picture with body as its
			// summary.
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(body));
		}

		NotificationManagerCompat.from(context).notify(id, builder.build());
	}

	private Bitmap loadPicture() {
		// Asks the image set for a URL suited to 256 by 256. Any exception while opening or
		// decoding returns null instead of stopping the post.
		URL url = images != null ? images.getOptimalUrl(256, 256, "image") : null;
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception e) {
			return null;
		}
	}

	/** Opens the screens of the navigation actions in order, or the app when there is none. */
	private PendingIntent createTapIntent(Context context, int id) {
		List<Intent> intents = new ArrayList<>();
		if (actions != null) {
			for (ActionHandler action : actions) {
				// Only actions that are NavigationHandlers and return an Intent are used. NEW_TASK
				// is needed because a PendingIntent starts them outside any activity.
				Intent intent = action instanceof NavigationHandler ? ((NavigationHandler) action).getIntent(context) : null;
				if (intent != null) {
					intents.add(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		}
		if (intents.isEmpty()) {
			intents.add(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		}
		// getActivities starts the intents as a back stack with the last one on top. The
		// notification id as request code keeps the PendingIntents of different notifications
		// apart, and UPDATE_CURRENT refreshes the extras of one with the same id.
		return PendingIntent.getActivities(context, id, intents.toArray(new Intent[0]), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
