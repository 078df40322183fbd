/*
 * Describes an image by one of several sources (encoded bytes, an APK asset, a resource id or a
 * file path), optionally with text that Texture renders, and produces it on demand. getBitmap and
 * getBytes pick the source in the same order: bytes first, then an asset or resource when there is
 * no text, then text rendering through the asset, resource or file helper, and finally a plain
 * file decode. getBytes also re-encodes the result as PNG and can shrink large images.
 */
package uk.ac.alnerio.daro.plugin.renderer;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MBitmap {

    private AssetManager assets;
    public String filename;
    public String text;
    public int textSize;
    private int height,width;
    private Resources res;
    public int resId;

    /**
     * When non-null, this overrides every other source in both getBitmap and getBytes.
     */
    private byte[] data;

    public static MBitmap createMBitmapFromAsset(String filename, AssetManager assets, String text,
            int textSize) {

        // -1 marks "no resource id" for the asset and file factories.
        return new MBitmap(filename, assets, -1, null, text, textSize);

    }

    public static MBitmap createMBitmapFromRes(int resId, Resources res , String text,
            int textSize) {

        return new MBitmap(null, null, resId, res, text, textSize);

    }

    public static MBitmap createMBitmapFromFile(String filename, String text,
            int textSize) {

        return new MBitmap(filename, null, -1, null, text, textSize);

    }

    public MBitmap(){

    }

    /**
     * Only the bytes are set, so both getBitmap and getBytes go straight to the data branch.
     */
    public MBitmap(byte[] data) {
        this.filename = null;
        this.assets = null;
        this.text = null;
        this.textSize = 0;
        this.res=null;
        this.resId=-1;
        this.data = data;
    }

    public MBitmap(String filename, AssetManager assets, int resId, Resources res, String text, int textSize) {
        this.filename = filename;
        this.assets = assets;
        this.text = text;
        this.textSize = textSize;
        this.res = res;
        this.resId=resId;
        data = null;
    }

    @Override
    public String toString(){
        return "assets:"+assets+" | filename:"+filename + " | text:"+text+" | textSize:"+textSize+ " | height:"+height+ " | width:"+width + " | res:"+res + " | resId"+resId+ " | data:"+data;
    }
    /**
     * An empty text counts as no text. For example, with a resource and the text "Hi", the
     * resource branch is skipped and createBitmapFromTextRes renders the text. The final branch is
     * reached only when there are no bytes, no assets, no resources and no text.
     */
    public Bitmap getBitmap() throws IOException {
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } else if(assets != null && (text == null || text.isEmpty()))  {
            return Texture.loadBitmapFromApk(filename, assets);
        } else if(res != null && (text == null || text.isEmpty()))  {
            return BitmapFactory.decodeResource(res, resId);
        } else if (text != null && !text.isEmpty()) {
            if(assets != null) {
                return Texture.createBitmapFromTextAPK(filename, assets, text, textSize);
            } else if (res != null ) {
                return Texture.createBitmapFromTextRes(resId, res, text, textSize);
            } else {
                return Texture.createBitmapFromText(filename, text, textSize);
            }
        } else  {
            return BitmapFactory.decodeFile(filename);
        }
    }

    public byte [] getBytes() throws IOException{
        return getBytes(-1);
    }
    /**
     * maxSize is a target in kilobytes for the decoded pixel data; -1 or 0 means no scaling. Raw
     * data is returned as given, with no scaling and no re-encoding.
     */
    public byte [] getBytes(int maxSize) throws IOException {
        Bitmap b = null;
        if (data != null) {
            return data;
        } else if(assets != null && (text == null || text.isEmpty()))  {
            b = Texture.loadBitmapFromApk(filename, assets);
        } else if(res != null && (text == null || text.isEmpty()))  {
            b = BitmapFactory.decodeResource(res, resId);
        } else if (text != null && !text.isEmpty()) {
            if(assets != null) {
                b = Texture.createBitmapFromTextAPK(filename, assets, text, textSize);
            } else if (res != null ) {
                b = Texture.createBitmapFromTextRes(resId, res, text, textSize);
            } else {
                b = Texture.createBitmapFromText(filename, text, textSize);
            }
        } else  {
            b = BitmapFactory.decodeFile(filename);
        }
        double scale = 1.0;
        // Scales only when a positive maxSize is given and the bitmap holds more than 512K of
        // pixels. For example, 2,000,000 bytes with maxSize 256 gives 262144 / 2000000 ≈ 0.131.
        // That factor is applied to both dimensions, so the byte count falls by roughly its
        // square.
        if(maxSize > 0 && b != null && b.getByteCount() > 524288 /*512K*/){
            scale = Math.min((maxSize*1024.0)/b.getByteCount(),1.0);
            Log.i("DataDialog","Scaling (preview) image by factor="+scale);
        }
        try {
            b = Bitmap.createScaledBitmap(b, (int)(b.getWidth() * scale), (int)(b.getHeight() * scale), false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } catch (Exception e) {
            Log.e("DataDialog", "Error: could not load (preview) image");
        }
        return null;
    }

}
