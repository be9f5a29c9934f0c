/*
 * A headless JS service whose task name and arguments both come from the starting intent's extras.
 * The whole bundle, including "headlessTask" itself, becomes the task's data.
 */
package com.lanmetra.thechurchapp.media

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Runs the headless JS task named by the "headlessTask" extra with the playback state extras.
 */
class TrackMediaProgress : HeadlessJsTaskService() {
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        // With no intent or no extras there is no task config.
        val extras = intent?.extras ?: return null
        // The task gets a 5000 ms timeout, and true allows it to run while the app is in the
        // foreground.
        return HeadlessJsTaskConfig(extras.getString("headlessTask"), Arguments.fromBundle(extras), 5000, true)
    }
}
