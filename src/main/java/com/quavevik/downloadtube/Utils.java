/*
 * Static helpers that turn a shared link into a saved file's extension, MIME type and name, and
 * show the full disclaimer, whose accept button writes "disclaimerFull" as false through the
 * editor the caller passes in.
 */
package com.quavevik.downloadtube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.MimeTypeMap;

public class Utils {

    // The extension of the link's last path segment, with its dot; "" when there is none.
    public static String getFileExtension(String link) {
        String name = link == null ? null : Uri.parse(link).getLastPathSegment();
        // Uri has already split off the query and fragment, so a dot there never counts, and
        // neither does one in an earlier folder.
        if (name == null || name.lastIndexOf('.') < 0) return "";
        return name.substring(name.lastIndexOf('.'));
    }

    public static String getMimeType(String url) {
        // Gives null when the map has no type for the link's extension, so callers must expect
        // null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
    }

    // Query and fragment are dropped; any character that a file name should not hold becomes '_'.
    // Slashes stay: the caller removes them.
    public static String normalizzaStringaPerDownload(String name) {
        // The -1 limit keeps empty pieces, so index 0 exists even when the name is just "?".
        return name.split("[?#]", -1)[0].replaceAll("[^A-Za-z0-9._/-]", "_");
    }

    public static void alertboxDisclaimerFull(Context context, final SharedPreferences.Editor editor) {
        // The dialog cannot be cancelled, so the accept button is the only way to close it and
        // always runs the write below.
        new AlertDialog.Builder(context)
                .setTitle(R.string.disclaimer)
                .setMessage(R.string.disclaimerFull)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("disclaimerFull", false);
                        editor.commit();
                    }
                })
                .show();
    }
}
