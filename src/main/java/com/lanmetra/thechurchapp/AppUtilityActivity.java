/*
 * Shows an entry screen where the user types a code, which is upper-cased, saved to app
 * preferences under "apputility_last_code" and passed to MainActivity.launch. onCreate locks
 * phones to portrait, hides the action bar, starts loading an app instance when none exists yet,
 * inflates the layout and then wires the controls and labels. The input field is prefilled with
 * the last saved code, and the keyboard's send action clicks the submit button, so both paths end
 * in submitCode. If loadClickData leaves pending click data, the code is submitted at once without
 * waiting for the user.
 */
package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.AppInitializer;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.SessionUtil;
import com.lanmetra.util.DeviceUtil;

import java.util.Calendar;
import java.util.Locale;

public class AppUtilityActivity extends AppCompatActivity implements AppLoadListener
{
	private void setupInputField()
	{
		// The no-suggestions flag stops the keyboard from offering corrections while a code is
		// typed.
		getInputField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		getInputField().setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Send is routed through performClick so it runs the same listener as a tap on the
				// button.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					getSubmitButton().performClick();
				}
	    		// True is returned for every action, so actions other than send are consumed and
	    		// do nothing.
	    		return true;
			}
		});

		// The preference defaults to an empty string, so a first run shows an empty field.
		getInputField().setText(getLastCode());
	}

	private void setupSubmitButton()
	{
		getSubmitButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitCode();
			}
		});
	}

	private void showVersion()
	{
		TextView versionView = findViewById(R.id.utility_version);

		if (versionView == null) {
			return;
		}

		versionView.setText(String.format(getResources().getString(R.string.utility_version), "6.18.3"));
	}

	private void showCopyright()
	{
		TextView copyrightView = findViewById(R.id.utility_copyright);

		if (copyrightView == null) {
			return;
		}

		copyrightView.setText(String.format(getResources().getString(R.string.utility_copyright), Calendar.getInstance().get(Calendar.YEAR)));
	}

	private EditText getInputField()
	{
		// The view is looked up on every call rather than cached, so it can only be used after
		// setContentView.
		return findViewById(R.id.utility_input);
	}

	private ImageButton getSubmitButton()
	{
		return findViewById(R.id.utility_submit);
	}

	private String getLastCode()
	{
		return TheChurchApp.getAppPreferences().getString("apputility_last_code", "");
	}

	private void submitCode()
	{
		TheChurchApp.registerActivity(this);

		// Locale.ROOT keeps casing independent of the device language, so "abc" always becomes
		// "ABC".
		String code = getInputField().getText().toString().toUpperCase(Locale.ROOT);
		saveLastCode(code);
		MainActivity.launch(code, this, 0);
	}

	private void hideKeyboard()
	{
		SessionUtil.hideSoftKeyboard(getInputField(), this);
	}

	private void saveLastCode(String code)
	{
		SharedPreferences.Editor prefsEditor = TheChurchApp.getAppPreferences().edit();
		prefsEditor.putString("apputility_last_code", code);
		// commit writes synchronously, so the code is stored before MainActivity is launched.
		prefsEditor.commit();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only phones are forced to sensor portrait; tablets keep the default orientation.
        if (!DeviceUtil.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

		// The load starts only when no ApplicationInstance exists yet; this activity ignores its
		// result in the empty listener methods.
		if (ApplicationInstance.getInstanceCount() <= 0) {
			LanmetraApi.getInstance().loadAppInstance(this, "YOUR_APP_KEY", this);
		}

    	setContentView(R.layout.utility);

    	// if the keyboard is popping up automatically, this will hide it
    	hideKeyboard();

		// The button listener is set before setupInputField, so the send action's performClick
		// already has a listener.
		setupSubmitButton();
		setupInputField();
		showVersion();
		showCopyright();
		AppInitializer.initialize();

        TheChurchApp.loadClickData();

        // Submit right away when link clicks are still pending
        if (TheChurchApp.clickData.size() > 0) {
            submitCode();
        }
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The instance is popped only when the activity is really finishing, not when it is
		// recreated after a configuration change.
		if (isFinishing()) {
			ApplicationInstance.popInstance();
		}
	}

	@Override
	public void onAppLoaded(ApplicationInstance applicationInstance) { }

	@Override
	public void onAppLoadError(ApplicationInstance applicationInstance, AppLoadContext appLoadContext, Exception e) { }
}
