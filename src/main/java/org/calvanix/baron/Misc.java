/*
 * Helpers shared by the library's screens: form-encoding a parameter map, keeping a per-install
 * random id in the options table through BaronDBH, flattening a stack trace to text, and building
 * modal dialogs. Every dialog is built by dialog(), which makes it non-cancelable with an OK
 * button wired to a Callback. The only way to close it is a button, whose callback then runs.
 */
package org.calvanix.baron;

import android.app.AlertDialog;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.calvanix.baron.callbacks.Callback;
import org.calvanix.baron.models.BaronDBH;

public class Misc {

    /**
     * URL-encoded form "key=value&key=value", used both as query and as POST body.
     */
    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Pairs are joined in the map's iteration order, not insertion order, and an empty map
        // yields "". URLEncoder turns spaces into "+", so {"q": "a b&c"} becomes "q=a+b%26c", and
        // a null value is sent as "q=".
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0) result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Random id made on first use and kept in the options table, so it stays the same for this
     * install.
     */
    public static String deviceId() {
        BaronDBH dbh = BaronDBH.getInstance();
        String id = dbh.option("device_id");
        // An empty stored value counts as missing, so it is replaced by a new UUID and written
        // back; later calls read that stored id.
        if (id == null || id.length() <= 0) {
            id = UUID.randomUUID().toString();
            dbh.option("device_id", id);
        }
        return id;
    }

    public static String buildStackTraceString(StackTraceElement[] elements) {
        StringBuilder result = new StringBuilder();
        // Each frame goes on its own line with a trailing newline, and an empty array gives "".
        for (StackTraceElement element : elements) {
            result.append(element.toString()).append("\n");
        }
        return result.toString();
    }

    public static void Alert(Context context, String title, String message) {
        Alert(context, title, message, new Callback());
    }

    /**
     * Error dialog; its button calls callback.Void().
     */
    public static void Alert(Context context, String title, String message, Callback callback) {
        dialog(context, title, message, callback).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    public static void AlertInfo(Context context, String title, String message) {
        AlertInfo(context, title, message, new Callback());
    }

    /**
     * Information dialog; its button calls callback.Void().
     */
    public static void AlertInfo(Context context, String title, String message, Callback callback) {
        dialog(context, title, message, callback).setIcon(android.R.drawable.ic_dialog_info).show();
    }

    /**
     * Confirmation: the positive button calls yes.Void(), the negative one no.Void().
     */
    public static void AlertInfo(Context context, String title, String message, Callback yes, Callback no) {
        // dialog() already set a positive OK button bound to yes. This setPositiveButton replaces
        // it, so the dialog shows only the yes and no buttons.
        dialog(context, title, message, yes).setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> yes.Void())
                .setNegativeButton(android.R.string.no, (dialog, which) -> no.Void())
                .show();
    }

    private static AlertDialog.Builder dialog(Context context, String title, String message, Callback callback) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.Void());
    }
}
