/*
 * Opens a React Native module as a navigation target. createFragment gives a
 * ReactNativeHandlerFragment, which starts moduleName with the Bundle from getInitialProperties.
 * moduleName stays "App" when the JSON omits it, and moduleCommand, if set, is flattened into a
 * nested Bundle.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.util.ApplicationInstance;

import java.util.Map;

/**
 * Shows a React Native module, started with the app keys and its module command.
 */
public class ReactNativeHandler extends NavigationHandler {

	@Expose
	public String moduleName = "App";

	@Expose
	public JsonObject moduleCommand;

	public void setModuleCommand(JsonObject moduleCommand) {
		this.moduleCommand = moduleCommand;
	}

	@Override
	protected HandlerFragment createFragment() {
		return new ReactNativeHandlerFragment(this);
	}

	/**
	 * A new Bundle is built on each call, so a setModuleCommand made before the next onCreateView
	 * reaches that view.
	 */
	public Bundle getInitialProperties() {
		Bundle props = new Bundle();
		props.putString("appKey", ApplicationInstance.getCurrentInstance().appKey);
		props.putString("rootAppKey", "YOUR_APP_KEY");
		props.putString("screenshotAppKey", LanmetraApi.getScreenshotAppKey());
		if (moduleCommand != null) {
			Bundle command = new Bundle();
			for (Map.Entry<String, JsonElement> entry : moduleCommand.entrySet()) {
				JsonElement value = entry.getValue();
				// Booleans stay booleans, and other primitives go in as their string form, e.g.
				// the number 3 becomes "3". Arrays, objects and JSON null become their JSON text,
				// e.g. [1,2] becomes "[1,2]".
				if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) command.putBoolean(entry.getKey(), value.getAsBoolean());
				else command.putString(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
			}
			props.putBundle("moduleCommand", command);
		}
		return props;
	}
}
