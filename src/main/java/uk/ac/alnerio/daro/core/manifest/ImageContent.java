/*
 * Draws a bitmap as a texture and can open a linked reference in another Android activity.
 * setActivity must be called before showLinkedContent can start anything. A missing activity, ref
 * or type, or no activity able to take the intent, makes it return false.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import uk.ac.alnerio.daro.plugin.renderer.MBitmap;
import uk.ac.alnerio.daro.plugin.renderer.Texture;

public class ImageContent extends Content implements Link {
	
	public String ref = null;
	public String type = null;
	protected Activity mActivity = null;
	public MBitmap bitMap = null;
	
	/**
	 * This constructor leaves ref and type null, so showLinkedContent always returns false.
	 */
	public ImageContent(UIElement parent_, MBitmap bitmap_, float[] geometry_) {
		super(parent_, geometry_);
		
		bitMap = bitmap_;
	}
	
	public ImageContent(UIElement parent_, MBitmap bitmap_, float[] geometry_, String ref_, String type_) {
		super(parent_, geometry_);
		
		ref = ref_;
		type = type_;
		
		bitMap = bitmap_;
	}

	@Override
	public void setActivity(Activity newActivity) {
		mActivity = newActivity;
	}

	@Override
	public boolean showLinkedContent() {
		if (mActivity == null)	return false;
		if (ref == null || type == null)	return false;
		
		Log.d("ImageContent", "showLinkedContent:"+ref);
		Uri path = Uri.parse(ref);
		
		Intent mShowWebContent = new Intent(Intent.ACTION_VIEW);
		// An empty type sends only the URI; a non-empty one is attached as the MIME type.
		if  (!type.isEmpty()) mShowWebContent.setDataAndType(path,type);
		else {
			mShowWebContent.setData(path);
		}
		mShowWebContent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		try {
			mActivity.startActivity(mShowWebContent);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.w("ImageContent", "Could not find activity for type="+type);
			return false;
		}	
	}
	
	@Override
	public void returnFromLinkedContent(Intent intent) {
		
	}
	
	@Override
	public void setState(List<Long> s) {
		super.setState(s);
	}
	
	@Override 
	public Texture getTexture() {
		Log.i("ImageContent", "getTexture(): "+this+" MBitmap: "+bitMap);
		
		// Without a bitmap, an empty Texture is returned rather than null.
		if (bitMap == null) { 
			Log.d("ImageContent", "bitMap==null");
			return new Texture();
		}
		else {
			return Texture.loadTextureFromBitmap(bitMap);
		}
	}
	
}
