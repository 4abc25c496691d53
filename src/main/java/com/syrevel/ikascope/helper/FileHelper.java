/*
 * Resolves the app's private files directory and a sessions folder inside it, creating the folder
 * when it is missing. It also copies a bundled asset into a file by streaming it in 1024-byte
 * chunks.
 */
package com.syrevel.ikascope.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {
    public static File storageDir(Context context) {
        return context.getFilesDir();
    }

    public static File sessionDir(Context context) {
        File sessionsDir = new File(storageDir(context), "sessions");
        // The mkdir result is not checked, so the returned File is not guaranteed to exist.
        if (!sessionsDir.exists())
            sessionsDir.mkdir();

        return sessionsDir;
    }

    /*
    * Copies an asset to the given file; returns true on success
    * */
    public static boolean copy(Context context, String assetFrom, File fileTo) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        OutputStream outputStream = null;

        // Any IOException from opening the asset, creating the target or copying is logged and
        // yields false. A target that was partly written before the failure is left in place.
        try {
            inputStream = assetManager.open(assetFrom);
            outputStream = new FileOutputStream(fileTo);
            copyFile(inputStream, outputStream);
            return true;
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + assetFrom, e);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
    }

    /**
     * Writes exactly the count returned by each read until read reports end of stream with -1.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Resolves the same path as sessionDir, since storageDir also returns getFilesDir.
     */
    public static File internalSessionDir(Context context) {
        File inSessionsDir = new File(context.getFilesDir(), "sessions");
        if (!inSessionsDir.exists())
            inSessionsDir.mkdir();

        return inSessionsDir;
    }
}
