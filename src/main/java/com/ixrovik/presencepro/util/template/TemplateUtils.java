/*
 * Reads an asset file as UTF-8 text and swaps its placeholder for the given content.
 */
package com.ixrovik.presencepro.util.template;

import android.content.Context;

import com.ixrovik.presencepro.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fills an HTML template from the assets: its {{content}} mark is replaced with the given content.
 */
public class TemplateUtils {

    public static String fillTemplate(Context ctx, String assetFileName, String content) {
        try {
            InputStream in = ctx.getAssets().open(assetFileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // replace changes every {{content}} mark, and a null content empties the marks rather
            // than writing "null".
            return out.toString("UTF-8").replace("{{content}}", content == null ? "" : content);
        } catch (IOException e) {
            Logger.error("TemplateUtils", "Template " + assetFileName + " not read: " + e.getMessage());
            // When the asset cannot be read, the bare content is returned without the template,
            // and it may be null.
            return content;
        }
    }
}
