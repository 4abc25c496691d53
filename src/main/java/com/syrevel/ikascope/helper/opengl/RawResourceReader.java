package com.syrevel.ikascope.helper.opengl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader {
    /**
     * Returns the resource text with every line ending in '\n', or null on a read error. The
     * stream is closed.
     */
    public static String readTextFileFromRawResource(final Context context, final int resourceId) {
        final InputStream inputStream      = context.getResources().openRawResource(resourceId);
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

        String nextLine;
        final StringBuilder body = new StringBuilder();
        try (final BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
        }
        catch (IOException e) {
            return null;
        }

        return body.toString();
    }
}
