package com.syrevel.ikascope.helper.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Makes GL textures from drawables and from text. The new texture is left bound to
 * GL_TEXTURE_2D, so the caller can go on with it (e.g. glGenerateMipmap).
 */
public class TextureHelper {

    // Side of the square text bitmap; a power of two, as mipmaps need it.
    private static final int TEXT_SIZE = 64;

    /**
     * Loads a drawable at its own pixel size (no density scaling), so a power-of-two image stays
     * one.
     */
    public static int loadTexture(Context context, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Density scaling would stretch a power-of-two image to another size, and the mipmaps need
        // a power-of-two size.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId, options);
        int texture = loadTexture(bitmap);
        // texImage2D has already copied the pixels to GL, so the bitmap can be freed at once.
        bitmap.recycle();
        return texture;
    }

    /**
     * The text centred on a transparent square, in bold, sized to fit inside it.
     */
    public static int loadTexture(Context context, String text, int color) {
        Bitmap bitmap = Bitmap.createBitmap(TEXT_SIZE, TEXT_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TEXT_SIZE * 0.6f);
        float width = paint.measureText(text);
        // The text is shrunk to 80 % of the side. For example, if it measures 64 px at size 38.4,
        // the new size is 38.4 * 51.2 / 64 = 30.72.
        if (width > TEXT_SIZE * 0.8f) {
            paint.setTextSize(paint.getTextSize() * TEXT_SIZE * 0.8f / width);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so this baseline puts the middle of the glyph box on the centre, 32
        // px.
        canvas.drawText(text, TEXT_SIZE * 0.5f, TEXT_SIZE * 0.5f - (metrics.ascent + metrics.descent) * 0.5f, paint);
        int texture = loadTexture(bitmap);
        bitmap.recycle();
        return texture;
    }

    private static int loadTexture(Bitmap bitmap) {
        int[] handle = new int[1];
        GLES20.glGenTextures(1, handle, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
        // In GLES 2.0 this filter leaves the texture incomplete, and it samples as black, until
        // the caller generates the mipmaps.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // With clamping, filtering at one edge never blends in texels from the opposite edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return handle[0];
    }
}
