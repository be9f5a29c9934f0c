/*
 * Stores the badge count under "badgeCount" in the app preferences and announces it with a local
 * "BadgeCountChanged" broadcast that carries the count extra.
 */
package com.lanmetra.widgets.topBar;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;

/** Keeps the unread count (e.g. chat messages) and tells the screens through "BadgeCountChanged". */
public final class BadgeUpdater {

	private BadgeUpdater() {}

	/** May be called from any thread; the count is stored and broadcast on the main looper. */
	public static void setBadgeCount(final int count) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The count is stored before the broadcast, so a receiver, or a screen created
				// later, reads the same value from the preferences.
				TheChurchApp.getAppPreferences().edit().putInt("badgeCount", count).apply();
				LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
						.sendBroadcast(new Intent("BadgeCountChanged").putExtra("count", count));
			}
		});
	}
}
