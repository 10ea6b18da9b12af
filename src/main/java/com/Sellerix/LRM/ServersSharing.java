/*
 * Moves a servers XML file between this app and other apps. verifyIntention takes an incoming VIEW
 * or SEND intent, copies the content it points to into sharable/shared_servers.xml under the app's
 * files directory, and then returns the verdict of a native check. share offers
 * sharable/servers.xml to other apps through a FileProvider URI and a chooser. importServers opens
 * a picker whose result comes back to the calling activity later. The three public methods log any
 * exception and return false instead of throwing.
 */
package com.Sellerix.LRM;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ServersSharing {
    public static boolean verifyIntention(Intent intent) {
        try {
            String action = intent.getAction();
            // A null action is let through; only a non-null action other than VIEW or SEND is
            // refused.
            if (action != null && !action.equals(Intent.ACTION_VIEW) && !action.equals(Intent.ACTION_SEND))
                return false;
            Uri uri = intent.getData();
            // SEND intents carry the file in EXTRA_STREAM rather than in the data field, so that
            // extra is only the fallback.
            if (uri == null && intent.hasExtra(Intent.EXTRA_STREAM))
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null || uri.equals(Uri.EMPTY))
                return false;
            // A missing MIME type is accepted. A present one is trimmed and must match one of
            // three XML types exactly, so "text/xml; charset=utf-8" is refused.
            if (intent.getType() != null) {
                String mime = intent.getType().trim();
                if (!mime.equals("application/xhtml+xml") &&
                        !mime.equals("application/xml") &&
                        !mime.equals("text/xml"))
                    return false;
            }

            // The stream is opened through the activity held by LRMActivity, not through a context
            // passed in.
            InputStream in = LRMActivity.getActivity().getContentResolver().openInputStream(uri);
            File internalDir = new File(LRMActivity.getActivity().getFilesDir(), "sharable");
            File outFile = new File(internalDir, "shared_servers.xml");
            if (outFile.exists())
                outFile.delete();
            outFile = new File(internalDir, "shared_servers.xml");
            // The sharable directory is created on first use, before the output stream opens.
            internalDir.mkdirs();
            // Both streams are closed on every path, including when the copy throws partway.
            try (in; OutputStream out = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[256];
                int len = 0;
                // The copy runs in 256-byte chunks until read returns -1; a 600-byte file is
                // written as 256, 256 and 88 bytes.
                while ((len = in.read(buffer)) != -1)
                    out.write(buffer, 0, len);
                out.flush();
            }
            // The native check runs only after the copy is complete and flushed.
            return verifyServersXml();
        } catch (Exception ex) {
            Log.e("ServersSharing", ex.getMessage());
            return false;
        }
    }

    public static boolean share(Context context) {
        try {
            File internalDir = new File(context.getFilesDir(), "sharable");
            File serversFile = new File(internalDir, "servers.xml");
            // No local servers file means nothing to share; its expected path is logged.
            if (!serversFile.exists()) {
                Log.d("ServersSharing", serversFile.getAbsolutePath());
                return false;
            }
            // The authority string has to match a FileProvider declared for the app, or
            // getUriForFile throws and the catch returns false.
            Uri sharedUri = FileProvider.getUriForFile(context, "com.Sellerix.evomobile.fileprovider", serversFile);
            Log.d("ServersSharing", sharedUri.toString());
            if (sharedUri == null)
                return false;
            // This app's own activity is excluded from the chooser, so the user cannot pick it as
            // the target.
            ComponentName[] launchers = new ComponentName[]{
                    LRMActivity.getActivity().getComponentName()
            };
            // The read grant lets the chosen app open the content URI without general storage
            // access.
            context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra(Intent.EXTRA_STREAM, sharedUri)
                            .setType("text/xml")
                    , "Select the way to share the servers")
                    .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, launchers));
            // True only means the chooser was started, not that anything was sent.
            return true;
        } catch (Exception e) {
            Log.e("ServersSharing", e.getMessage());
            return false;
        }
    }

    public static boolean importServers(Context context) {
        // startActivityForResult needs an Activity, so any other context is refused.
        if (!(context instanceof Activity))
            return false;
        try {
            Intent importIntent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("text/xml").addCategory(Intent.CATEGORY_OPENABLE);
            ((Activity) context).startActivityForResult(Intent.createChooser(importIntent, "Select the way to import the servers"), LRMActivity.CHOOSE_SERVERS_FILE_REQUEST_CODE);
            // The chosen file arrives later in the activity's result callback under
            // CHOOSE_SERVERS_FILE_REQUEST_CODE.
            return true;
        } catch (Exception e) {
            Log.e("ServersImport", e.getMessage());
            return false;
        }
    }

    /**
     * Implemented natively. It takes no arguments, and its boolean becomes verifyIntention's
     * result.
     */
    private static native boolean verifyServersXml();
}
