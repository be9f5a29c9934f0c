/*
 * Reads the current app's promotion from its constants and shows it at most once as an alert on
 * the foreground activity. getCurrent parses the JSON and drops any promotion whose id is already
 * marked in the preferences. show marks the promotion before building the dialog. isEnabled is a
 * separate check that show does not make, so callers test it first.
 */
package promotion;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;

import org.json.JSONObject;

/**
 * The current app's promotion, from its setup constants: "feature_promotions" "1" turns them on,
 * "promotion" holds {"id", "display_type", "title", "message"}. Each promotion is shown once.
 */
public class PromotionManager {
    public static class Promotion {
        final String id;
        final int displayType;
        final String title;
        final String message;

        Promotion(JSONObject json) {
            id = json.optString("id");
            // For missing fields, optString and optInt give "" and 0, so partial JSON still builds
            // a promotion.
            displayType = json.optInt("display_type");
            title = json.optString("title");
            message = json.optString("message");
        }

        public int getDisplayType() {
            return displayType;
        }
    }

    public static boolean isEnabled() {
        // Only the exact string "1" enables promotions; "true" or null does not.
        return "1".equals(ApplicationInstance.getCurrentInstance().getConstant("feature_promotions"));
    }

    public static Promotion getCurrent() {
        try {
            // A null or malformed constant makes this throw, and the catch turns that into null.
            Promotion promotion = new Promotion(new JSONObject(ApplicationInstance.getCurrentInstance().getConstant("promotion")));
            // A missing id reads as "", so all promotions without an id share one shown flag.
            return TheChurchApp.getAppPreferences().getBoolean("promotion_shown_" + promotion.id, false) ? null : promotion;
        } catch (Exception e) {
            return null;
        }
    }

    public static void show() {
        Promotion promotion = getCurrent();
        Activity activity = TheChurchApp.getCurrentActivity();
        if (promotion == null || activity == null) return;
        // The flag is set before the dialog is built, so the promotion counts as shown even if the
        // dialog is dismissed at once.
        TheChurchApp.getAppPreferences().edit().putBoolean("promotion_shown_" + promotion.id, true).apply();
        new AlertDialog.Builder(activity).setTitle(promotion.title).setMessage(promotion.message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
