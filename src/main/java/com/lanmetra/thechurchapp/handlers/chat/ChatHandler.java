/*
 * Configures a ReactNativeHandler to show the module named Chat; everything else is inherited.
 */
package com.lanmetra.thechurchapp.handlers.chat;

import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;

/**
 * The chat screen: the React Native chat module.
 */
public class ChatHandler extends ReactNativeHandler {

	public ChatHandler() {
		moduleName = "Chat";
	}
}
