/*
 * Parses trigger messages from a JSON array into a pending map, then shows each message as a popup
 * below the view registered for its key. registerTriggerView must be called with view ids before
 * dispatch can show anything. dispatch consumes only the messages whose view is found and attached
 * to a window; the others wait for a later call.
 */
package com.lanmetra.util.trigger;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The setup's triggers, [{"key": "CHAT"|"KEBABMENU", "title", "message"}]: each is shown once as a
 * popup on the view registered for its key.
 */
public class TriggerManager {
    /**
     * Holds layout ids that are looked up in whatever activity dispatch receives. A second
     * registration for a key replaces the first.
     */
    private final Map<TriggerKey, Integer> views = new EnumMap<>(TriggerKey.class);
    /**
     * Insertion-ordered, so popups appear in the order their keys first appeared in the JSON. A
     * repeated key replaces the text but keeps its first position.
     */
    private final Map<TriggerKey, String> pending = new LinkedHashMap<>();

    public void registerTriggerView(TriggerKey key, int viewId) {
        views.put(key, viewId);
    }

    public void parseJson(String json) throws JSONException {
        JSONArray triggers = new JSONArray(json);
        for (int i = 0; i < triggers.length(); i++) {
            JSONObject trigger = triggers.getJSONObject(i);
            for (TriggerKey key : TriggerKey.values()) {
                // Unknown or missing keys are skipped. Title and message are joined with a newline
                // and trimmed, so an entry with only message "Hi" shows just "Hi".
                if (key.name().equalsIgnoreCase(trigger.optString("key"))) pending.put(key, (trigger.optString("title") + "\n" + trigger.optString("message")).trim());
            }
        }
    }

    public void dispatch(Activity activity) {
        if (activity == null) return;
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (TriggerKey key : pending.keySet().toArray(new TriggerKey[0])) {
            View anchor = views.containsKey(key) ? activity.findViewById(views.get(key)) : null;
            // A view without a window token is not attached and cannot anchor a popup. Its message
            // stays pending.
            if (anchor == null || anchor.getWindowToken() == null) continue;
            TextView text = new TextView(activity);
            // The message is removed only here, after the anchor check, so each message is shown
            // once.
            text.setText(pending.remove(key));
            text.setPadding(24, 16, 24, 16);
            text.setBackgroundColor(0xFF323233);
            text.setTextColor(Color.WHITE);
            // Being focusable, combined with outside touches being enabled, lets a tap outside the
            // popup dismiss it.
            PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setOutsideTouchable(true);
            popup.showAsDropDown(anchor);
        }
    }
}
