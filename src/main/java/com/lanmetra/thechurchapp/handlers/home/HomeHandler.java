/*
 * Navigates to MainActivity as the home screen.
 */
package com.lanmetra.thechurchapp.handlers.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/** The home screen: brings the running main screen to the front (or starts it). */
public class HomeHandler extends NavigationHandler {

	@Override
	public Class<?> getTargetActivityClass() {
		return MainActivity.class;
	}

	@Override
	public Intent getIntent(Context context) {
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and closes the screens above
		// it instead of stacking a new copy.
		Intent intent = new Intent(context, getTargetActivityClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Starting an activity from a non-Activity context, such as the application context, needs
		// NEW_TASK.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
