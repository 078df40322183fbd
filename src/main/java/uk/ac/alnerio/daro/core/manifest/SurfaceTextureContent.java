/*
 * Draws content through an Android SurfaceTexture bound to a native texture id. init() creates the
 * lock, setupSurfaceTexture() swaps in a new texture after releasing any earlier one, and deinit()
 * releases it. Every access to mSurfaceTexture happens under mSurfaceTextureLock. That lock starts
 * null, so init() must run before any other method here.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.os.Build;

import java.util.concurrent.locks.ReentrantLock;

import uk.ac.alnerio.daro.plugin.renderer.Texture;

public abstract class SurfaceTextureContent extends Content {

	protected ReentrantLock mSurfaceTextureLock = null;	
    protected SurfaceTexture mSurfaceTexture = null;	
	/**
	 * Native texture id last passed to setupSurfaceTexture(); 0 until then.
	 */
	protected int   mTextureID = 0;

	public SurfaceTextureContent(UIElement parent, float[] geometry) {
		super(parent, geometry);
	}

	protected boolean init() {
		mSurfaceTextureLock = new ReentrantLock();
		return true;
	}
	
	public boolean deinit() {
		mSurfaceTextureLock.lock();
		if (mSurfaceTexture != null)
			mSurfaceTexture.release();
	    mSurfaceTexture = null;
		mSurfaceTextureLock.unlock();
		return true;
	}
	
    public abstract boolean isPlayableOnTexture();
    
    public abstract boolean needsUpdate();
    
    public abstract byte updateContentData();
    
    public abstract int getContentWidth();
    
    public abstract int getContentHeight();
    
    @SuppressLint("NewApi")
	public boolean setupSurfaceTexture(int nativeTextureID) {
        
        // Below ICE_CREAM_SANDWICH no texture is created, the earlier one is kept, and the caller
        // gets false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	mSurfaceTextureLock.lock();
        	if (mSurfaceTexture != null)
        		mSurfaceTexture.release();
        	mSurfaceTexture = new SurfaceTexture(nativeTextureID);
        	mTextureID = nativeTextureID;
        	mSurfaceTextureLock.unlock();
        	return true;
        }
        
        return false;
    }
    
    @SuppressLint("NewApi")
	public void getSurfaceTextureTransformMatrix(float[] mtx) {
    	mSurfaceTextureLock.lock();
    	if (mSurfaceTexture != null)
    		mSurfaceTexture.getTransformMatrix(mtx);
    	mSurfaceTextureLock.unlock();
    }
    
    @Override
    public Texture getTexture() {
    	return null;
    }
    
}
