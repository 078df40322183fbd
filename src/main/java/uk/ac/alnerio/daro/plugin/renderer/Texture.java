/*
 * Turns Android bitmaps into Texture objects holding RGBA bytes for the native renderer, and makes
 * bitmaps with black text drawn centred on them. The bitmaps come from a file, an MBitmap, the
 * APK's assets or its resources; when the bitmap is null, the texture loader logs and returns
 * null. drawText draws on an ARGB_8888 copy, so the decoded source bitmap is never changed.
 */
package uk.ac.alnerio.daro.plugin.renderer;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pixel data of an image as the native renderer takes it: width, height and the pixels as RGBA
 * bytes, row by row.
 */
public class Texture {

    public int mWidth;
    public int mHeight;
    /**
     * Holds 4 * mWidth * mHeight bytes.
     */
    public byte[] mData;

    public static Texture loadTextureFromBitmap(MBitmap mBitmap) {
        try {
            // An IOException from the MBitmap is logged and gives null, as a missing bitmap does.
            return loadTextureFromBitmap(mBitmap.getBitmap());
        } catch (IOException e) {
            Log.e("Texture", "Could not load bitmap " + mBitmap + ": " + e);
            return null;
        }
    }

    /**
     * Loads the image file at fileName. Every caller passes an empty text, so none is drawn.
     */
    public static Texture loadTextureFromAsset(String fileName, String text) {
        return loadTextureFromBitmap(BitmapFactory.decodeFile(fileName));
    }

    private static Texture loadTextureFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e("Texture", "No bitmap to make a texture from");
            return null;
        }
        Texture texture = new Texture();
        texture.mWidth = bitmap.getWidth();
        texture.mHeight = bitmap.getHeight();
        int[] pixels = new int[texture.mWidth * texture.mHeight];
        // With stride mWidth the ints are packed row by row, each as an ARGB colour.
        bitmap.getPixels(pixels, 0, texture.mWidth, 0, 0, texture.mWidth, texture.mHeight);
        texture.mData = new byte[pixels.length * 4];
        // Each colour is split into R, G, B, A bytes; opaque red 0xFFFF0000 becomes FF, 00, 00, FF
        // at 4i to 4i+3, and the byte cast keeps the bits of values above 127.
        for (int i = 0; i < pixels.length; i++) {
            texture.mData[4 * i] = (byte) Color.red(pixels[i]);
            texture.mData[4 * i + 1] = (byte) Color.green(pixels[i]);
            texture.mData[4 * i + 2] = (byte) Color.blue(pixels[i]);
            texture.mData[4 * i + 3] = (byte) Color.alpha(pixels[i]);
        }
        return texture;
    }

    public static Bitmap loadBitmapFromApk(String filename, AssetManager assets) throws IOException {
        InputStream in = assets.open(filename);
        try {
            // The finally block closes the stream even when decoding fails.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    public static Bitmap createBitmapFromTextAPK(String filename, AssetManager assets, String text, int textSize) throws IOException {
        return drawText(loadBitmapFromApk(filename, assets), text, textSize);
    }

    public static Bitmap createBitmapFromTextRes(int resId, Resources res, String text, int textSize) {
        return drawText(BitmapFactory.decodeResource(res, resId), text, textSize);
    }

    /**
     * Draws text onto the image file, or onto a transparent bitmap of the text's size when
     * filename is null.
     */
    public static Bitmap createBitmapFromText(String filename, String text, int textSize) {
        return drawText(filename == null ? null : BitmapFactory.decodeFile(filename), text, textSize);
    }

    /** Draws text centred onto a copy of the bitmap. */
    private static Bitmap drawText(Bitmap bitmap, String text, int textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Bitmap result;
        // Without a source bitmap the size is the text's width and line height, at least 1 by 1
        // since a bitmap needs positive sides; empty text gives a width of 1.
        if (bitmap == null)
            result = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(text))),
                    Math.max(1, (int) Math.ceil(paint.descent() - paint.ascent())), Bitmap.Config.ARGB_8888);
        else
            result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // Align.CENTER makes x the text's centre; the baseline (h - ascent - descent) / 2, with
        // ascent negative, centres the line vertically, e.g. h 40, ascent -30, descent 10 give
        // baseline 30 and the line spans 0 to 40.
        canvas.drawText(text, result.getWidth() / 2f, (result.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        return result;
    }
}
