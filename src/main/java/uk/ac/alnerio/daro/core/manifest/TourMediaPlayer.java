/*
 * Plays one media file for a tour through Android's MediaPlayer and reports changes with
 * publishNewEvent(). load() prepares asynchronously, and the listener callbacks move
 * mCurrentState: onPrepared() to READY, onCompletion() back to READY at the start, onError() to
 * ERROR. Playback methods refuse to act while the state is NOT_READY or ERROR, and otherwise touch
 * the player only under mMediaPlayerLock. getState() and setState() pack visibility, playing flag
 * and position into one long so a tour can save and restore the player.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import uk.ac.alnerio.daro.plugin.gui.FullscreenPlayback;
import uk.ac.alnerio.daro.plugin.renderer.Texture;

public class TourMediaPlayer extends Content implements OnPreparedListener, 
		OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, Loadable, Playable
	{

	/**
	 * The numeric values of PLAYING and STOPPED go into the upper 32 bits of the word built by
	 * getState().
	 */
	public static enum MEDIA_STATE {
	    REACHED_END (0),
	    PAUSED      (1),
	    STOPPED     (2),
	    PLAYING     (3),
	    READY       (4),
	    NOT_READY   (5),
	    ERROR       (6);
	    
	    private int type;
	    MEDIA_STATE(int value)
    	{
    		this.type = value;
    	}
	    
	    public int getNumericType()
    	{
    		return type;
    	}
	};

    public static String VISIBILITY_CHANGED     = "visibleChanged";
    public static final String PLAYER_READY       = "Player::ready";
    public static final String PLAYER_ERROR       = "Player::errorOccured";
    public static final String PLAYER_REACHED_END = "Player::reachedEnd";
    public static final String PLAYER_STARTED     = "Player::playing";
    public static final String PLAYER_PAUSED      = "Player::paused";
    public static final String PLAYER_STOPPED     = "Player::stopped";
    /**
     * Passed to play() to mean seek to the saved mSeekPosition instead of a given time.
     */
    public static final int    CURRENT_POSITION   = -1;

    private MediaPlayer mMediaPlayer = null;
    private int         mCurrentBufferingPercentage = 0;
    public String     	mMovieName = "";
    Intent				mIntent                   = null;
    private Activity    mActivity                 = null;
    private MEDIA_STATE mCurrentState             = MEDIA_STATE.NOT_READY;
    /**
     * Position in milliseconds to resume from, filled by pause(), stop() and setState().
     */
    private int			mSeekPosition             = CURRENT_POSITION;
    /**
     * Tells onPrepared() and resumeContent() whether to start playback or stay paused.
     */
    public boolean		mWasPlaying               = false;
    
    private ReentrantLock mMediaPlayerLock        = null;
    private SurfaceHolder mSurfaceHolder          = null;
    private boolean lastVisibility;

    
    public TourMediaPlayer(String movieName) {
    	super( null, new float[] {
    			1.00f, 0, 0, 0,
    			0, 1.00f, 0, 0,
    			0, 0, 1, 0,
    			0, 0, 0, 1
    	} );
    	
    	mMovieName = movieName;
    	// Every locked method dereferences mMediaPlayerLock, so init() has to run before anything
    	// else.
    	init();

    	lastVisibility = isVisible();
    }
    
    /**
     * Releases the player through deinit() when this object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
    	deinit();
    	super.finalize();
    }

    public boolean  init() {
    	mMediaPlayerLock = new ReentrantLock();
    	return true;
    }
    
	public boolean  deinit() {
    	unload();
		return true;
	}
    
    /**
     * A holder set before load() is attached when the player is created.
     */
    public void setupSurfaceHolder(SurfaceHolder sh)
    {
    	mSurfaceHolder = sh;
    	
    	if (mMediaPlayer != null)
    	{	
    		mMediaPlayer.setDisplay(mSurfaceHolder);
		}
    }
    
	@SuppressLint("NewApi")
	@Override
	public boolean load() {
		
		mMediaPlayerLock.lock();

		// A second load() goes through reload(), which releases the player and prepares a fresh
		// one.
		if (mCurrentState == MEDIA_STATE.READY || mMediaPlayer != null)
		{
			Log.e("TourMediaPlayer", "Already loaded.. reloading");
			mMediaPlayerLock.unlock();
			return reload();
		}
		else
		{
			File movieFile = new File(mMovieName);
			if (!movieFile.exists())
			{
				Log.e("MovieContent", "File does not exist " + mMovieName);
				mCurrentState = MEDIA_STATE.ERROR;
				mMediaPlayerLock.unlock();
				return false;
		    }
			
			try
			{
				mMediaPlayer = new MediaPlayer();

		        Log.i("TourMediaPlayer", "Trying to set up media player with src from file " + mMovieName);
		        mMediaPlayer.setDataSource(mMovieName);
		        // Returns at once; READY is only set later in onPrepared().
		        mMediaPlayer.prepareAsync();
				  
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnBufferingUpdateListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnErrorListener(this);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				if (mSurfaceHolder != null)
					mMediaPlayer.setDisplay(mSurfaceHolder);
			}
	    	catch (Exception e)
	    	{
	    		Log.e("TourMediaPlayer", "Error while creating the MediaPlayer: " + e.toString());
	    		mCurrentState = MEDIA_STATE.ERROR;
	    		// A half-built player is released so a failed load leaves mMediaPlayer null.
	    		if (mMediaPlayer != null)
	    			mMediaPlayer.release();
	    		mMediaPlayer = null;
	    		mMediaPlayerLock.unlock();
	    		return false;
	    	}
	    	
			mMediaPlayerLock.unlock();
	        return true;
		}
	}

	@Override
	public boolean unload() {		
		mMediaPlayerLock.lock();
		
		if (mMediaPlayer != null)
		{
			try
			{
				// stop() throws if the player is in a state that cannot stop; that is logged and
				// release() still runs.
				mMediaPlayer.stop();
			}
	        catch (Exception e)
	        {
	            Log.e("TourMediaPlayer", "Could not start playback");
	        }
			
			mMediaPlayer.release();
			mMediaPlayer = null;			
		}
		
		mMediaPlayerLock.unlock();
		
		mCurrentState = MEDIA_STATE.NOT_READY;

		return true;
	}

	public boolean needsUpdate() {
		return isPlaying();
	}

	MEDIA_STATE getStatus()
    {
    	return mCurrentState;
    }
	
    public int getContentWidth()
    {
    	// Returns -1 both when not ready and when no player exists.
    	if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
    	{
    		Log.e("TourMediaPlayer",  "Cannot get the video width if it is not ready");
    		return -1;
    	}

    	int result = -1;
    	mMediaPlayerLock.lock();
    	
    	if (mMediaPlayer != null)
    		result = mMediaPlayer.getVideoWidth();

    	mMediaPlayerLock.unlock();
    	
    	return result;
    }

    public int getContentHeight()
    {
    	if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
    	{
    		Log.e("TourMediaPlayer",  "Cannot get the video height if it is not ready");
    		return -1;
    	}
    	
    	int result = -1;
    	mMediaPlayerLock.lock();

    	if (mMediaPlayer != null)
    		result = mMediaPlayer.getVideoHeight();
    	
    	mMediaPlayerLock.unlock();
    	
    	return result;
    }
    
    public float getLength() {
    	if ( mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR ) {
    		return -1;
    	}

    	int result = -1;
    	mMediaPlayerLock.lock();

    	if (mMediaPlayer != null)
    		result = mMediaPlayer.getDuration() / 1000;
    	
    	mMediaPlayerLock.unlock();
    	
    	return result;
	}
    
    public boolean play(int seekingPosition)
    {
    	if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
    	{
    		Log.e("TourMediaPlayer", "Cannot play this video if it is not ready");
    		publishNewEvent(PLAYER_ERROR);
    		return false;
    	}
    	
    	mMediaPlayerLock.lock();

    	// An explicit position wins. Otherwise the saved mSeekPosition is used, e.g. pause() at
    	// 12345 ms then play(CURRENT_POSITION) seeks to 12345.
    	if (seekingPosition != CURRENT_POSITION)
    	{
    		try
			{
    			mMediaPlayer.seekTo( seekingPosition );
			}
	        catch (Exception e)
	        {
	        	mMediaPlayerLock.unlock();
	            Log.e("TourMediaPlayer", "Could not seek to position");
	            publishNewEvent(PLAYER_ERROR);
	            return false;
	        }
    	}
    	else
    	{
    		try
			{
    			mMediaPlayer.seekTo( mSeekPosition );
			}
	        catch (Exception e)
	        {
	        	mMediaPlayerLock.unlock();
	            Log.e("TourMediaPlayer", "Could not seek to position");
	            publishNewEvent(PLAYER_ERROR);
	            return false;
	        }
    	}
    	
    	try
    	{
            mMediaPlayer.start();
	    }
        catch (Exception e)
        {
        	mMediaPlayerLock.unlock();
            Log.e("TourMediaPlayer", "Could not start playback");
            publishNewEvent(PLAYER_ERROR);
            return false;
        }

        mCurrentState = MEDIA_STATE.PLAYING;
    	mMediaPlayerLock.unlock();
    	
    	// The saved position is used up; pause(), stop(), onPrepared() or setState() store the
    	// next one.
    	mSeekPosition = CURRENT_POSITION;
    	publishNewEvent(PLAYER_STARTED);
    	return true;
    }
    
    public boolean pause()
    {
    	if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
    	{
    		Log.e("TourMediaPlayer", "Cannot pause this video if it is not ready");
    		publishNewEvent(PLAYER_ERROR);
    		return false;
    	}
    	
    	boolean result = false;
    	mMediaPlayerLock.lock();

    	// Pausing a player that is not playing changes nothing, publishes no event and returns
    	// false.
    	if (mMediaPlayer != null && mMediaPlayer.isPlaying() == true)
    	{
            try
            {
            	mMediaPlayer.pause();
            	mSeekPosition = mMediaPlayer.getCurrentPosition();
            }
	        catch (Exception e)
	        {
	            Log.e("TourMediaPlayer", "Could not pause playback");
	        }
            
            mCurrentState = MEDIA_STATE.PAUSED;
            publishNewEvent(PLAYER_PAUSED);
    		result = true;
    	}
        
    	mMediaPlayerLock.unlock();
    	
    	return result;
    }
    
    public boolean stop()
    {
    	if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
    	{
    		Log.e("TourMediaPlayer", "Cannot stop this video if it is not ready");
    		publishNewEvent(PLAYER_ERROR);
    		return false;
    	}
    		
    	boolean result = false;
    	mMediaPlayerLock.lock();

    	if (mMediaPlayer != null)
    	{
    	    mCurrentState = MEDIA_STATE.STOPPED;

    	    try
            {
    	    	mMediaPlayer.stop();
    	    	mSeekPosition = mMediaPlayer.getCurrentPosition();
    	    	// A stopped player can neither seek nor start until it is prepared again;
    	    	// onPrepared() then makes it READY at this position without playing.
    	    	mWasPlaying = false;
    	    	mMediaPlayer.prepareAsync();
            }
	        catch (Exception e)
	        {
	            Log.e("TourMediaPlayer", "Could not stop playback");
	        }

	        publishNewEvent(PLAYER_STOPPED);
    		result = true;
    	}
            
    	mMediaPlayerLock.unlock();
    	
    	return result;
    }
    
    public boolean isPlaying()
    {
    	// Reads the tracked state, not the player, so it stays true until some method changes
    	// mCurrentState.
    	if ( mCurrentState == MEDIA_STATE.PLAYING)
    		return true;
    	else
    		return false;
    }
    
    public boolean seekTo( int position )
	{
		if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
    	{
    		Log.e("TourMediaPlayer", "Cannot seek-to on this video if it is not ready");
    		return false;
    	}
		
		boolean result = false;
		mMediaPlayerLock.lock();

		if (mMediaPlayer != null)
		{
			try
	        {
	        	mMediaPlayer.seekTo(position);
	        	result = true;
	        }
		    catch (Exception e)
		    {
		        Log.e("TourMediaPlayer", "Could not seek to position");
		    }
		}
        
		mMediaPlayerLock.unlock();

		return result;
	}
    
    public int getCurrentPosition()
    {
    	if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
    	{
    		Log.e("TourMediaPlayer", "Cannot get the current playback position of this video if it is not ready");
    		return -1;
    	}

    	int result = -1;
    	mMediaPlayerLock.lock();
    	
    	if (mMediaPlayer != null)
    		result = mMediaPlayer.getCurrentPosition();
    	
    	mMediaPlayerLock.unlock();

    	return result;
    }
	    
    public boolean setVolume(float value) {
    	if ( mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR ) {
    		return false;
    	}

    	boolean result = false;
    	mMediaPlayerLock.lock();

    	if (mMediaPlayer != null) {
    		mMediaPlayer.setVolume(value, value);    
    		result = true;
    	}
    	
    	mMediaPlayerLock.unlock();

    	return result;
    }
    
    public int getCurrentBufferingPercentage()
    {
    	return mCurrentBufferingPercentage;
    }
    
	public void onBufferingUpdate(MediaPlayer player, int percent)
	{
		mMediaPlayerLock.lock();
		
		// Callbacks from a player that has since been replaced or released are ignored.
		if (mMediaPlayer != null && player == mMediaPlayer)
			mCurrentBufferingPercentage = percent;
		
		mMediaPlayerLock.unlock();
	}

	public void setActivity( Activity newActivity )
	{
		mActivity = newActivity;
		// Builds a view intent aimed at FullscreenPlayback for the given activity.
		mIntent   = new Intent(mActivity, FullscreenPlayback.class);
		mIntent.setAction(Intent.ACTION_VIEW);
	}

	public void onCompletion(MediaPlayer completedPlayer)
	{
		Log.d("TourMediaPlayer", "onCompletion");
		// REACHED_END only lasts while the event is published. The player is then rewound to 0 and
		// marked READY, or marked ERROR if the rewind fails.
		mCurrentState = MEDIA_STATE.REACHED_END;
		publishNewEvent(PLAYER_REACHED_END);
		
		try
		{
			mMediaPlayer.seekTo(0);
			mCurrentState = MEDIA_STATE.READY;
	    }
        catch (Exception e)
        {
            Log.w("TourMediaPlayer", "Could not seek to position");
            mCurrentState = MEDIA_STATE.ERROR;
            publishNewEvent(PLAYER_ERROR);
        }
	}

	public void onPrepared(MediaPlayer preparedPlayer)
	{
		mCurrentState = MEDIA_STATE.READY;
		
		// mWasPlaying, set by setState() before preparation, makes a reload resume at the saved
		// position; otherwise the saved position, or the beginning if none, waits for play().
		if ( mWasPlaying ) {
			play(mSeekPosition);
		} else {
			if ( mSeekPosition == CURRENT_POSITION )
				mSeekPosition = 0;
			publishNewEvent(PLAYER_READY);
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Only errors from the current player are handled; others return false and are reported to
		// MediaPlayer as unhandled.
		if (mp == mMediaPlayer)
		{
			String errorDescription;
			
			switch(what)
			{
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				errorDescription = "Unspecified media player error";
			    break;
			    
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				errorDescription = "The video is streamed and its container is not valid for progressive playback";
				break;
				
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				errorDescription = "Media server died";
			    break;
				
			default:
				errorDescription = "Unknown error " + what;
			}				
	
			Log.e("TourMediaPlayer", "Error while opening the file. Unloading the media player (" + errorDescription + ", " + extra + ")");
			// unload() sets NOT_READY, so ERROR is assigned afterwards to make it stick.
			unload();
			
			mCurrentState = MEDIA_STATE.ERROR;
            publishNewEvent(PLAYER_ERROR);
            
            return true;
		}
		
		return false;
	}

	public void setState(List<Long> newState) {
		// Consumes the list's first entry. 0 means no change, 1 shows the player and -1 hides it.
		// Any other value carries visibility in its sign, PLAYING or not in the upper 32 bits of
		// its magnitude, and the position in ms in the lower 32. For example, 12884906888 means
		// visible, playing, at 5000.
		long thisNewState = newState.remove(0).longValue();

		if (thisNewState == 0)
		{				
			return;
		}
		else if (thisNewState == 1)
		{
			setVisible(true);
		}
		else if (thisNewState == -1)
		{
			setVisible(false);
		}
		else
		{
			int upperWord;

			upperWord = (int)(Math.abs(thisNewState) >>> 32);

			Log.i("TourMediaPlayer", "upperWord: " +  upperWord);
			
			if (upperWord == MEDIA_STATE.PLAYING.getNumericType() )
			{
				mWasPlaying = true;
			}
			else
			{
				mWasPlaying = false;
			}

			setVisible(     thisNewState > 0);
			// Subtracting the shifted upper word leaves the low 32 bits: 12884906888 − (3 << 32) =
			// 5000.
			mSeekPosition = (int)(Math.abs(thisNewState) - ((long)upperWord << 32));
				
			// Starts playback from the restored position if mWasPlaying, otherwise pauses.
			resumeContent();
		} 
		
		Log.i("TourMediaPlayer", "New state:" +
	            " visible:"  + isVisible() +
	            " mSeekPosition:"  + mSeekPosition +
	            " mWasPlaying:" + mWasPlaying +
	            " state:"+ mCurrentState);
	    }
		


	public List<Long> getState(List<Long> l) {
		if (l == null )
	    	l = new ArrayList<Long>();
	    
	    if (mCurrentState == MEDIA_STATE.PLAYING)
	    {
	    	// A playing player's position is read first so the saved word matches where playback
	    	// is now.
	    	mSeekPosition = mMediaPlayer.getCurrentPosition();
	    }
	    
	    // Any non-playing state is saved as STOPPED (2), so restoring it with setState() will not
	    // start playback. Because the upper word is 2 or 3, the result never equals the reserved
	    // 0, 1 or -1.
	    int upperWord = (mCurrentState == MEDIA_STATE.PLAYING ? MEDIA_STATE.PLAYING.getNumericType() : MEDIA_STATE.STOPPED.getNumericType());

	    long thisState = (((long)upperWord) << 32) + mSeekPosition;
	    
	    // Visibility rides on the sign, e.g. hidden and stopped at 5000 ms gives -(2 << 32 + 5000)
	    // = -8589939592.
	    if( !isVisible() )
	    	thisState *=  -1;
	    l.add(thisState);
	    
	    return l;
	}

	public void freezeContent() {
		pause();
	}

	public void resumeContent() {
		if( mWasPlaying )
			play( CURRENT_POSITION );
		else 
			pause();
		
	}

	
	public void updateVisible() {
		// Publishes only when visibility differs from the last call; flipping lastVisibility keeps
		// it in step with isVisible().
		if ( lastVisibility != isVisible() ) {
			lastVisibility = !lastVisibility;
			publishNewEvent( VISIBILITY_CHANGED );
		}
		
	}

	@Override
	public void updateGeometry() {
		
	}

	@Override
	public boolean reload() {
		unload();
		return load();
	}
	
	@Override
    public Texture getTexture() {
    	return null;
    }
	
	@Override
	public boolean onEvent( int tag, String msg ) {
		// DATA_CHANGED rebuilds the player from mMovieName; other messages go to Content.
		if ( msg.equals( Content.DATA_CHANGED)) {
			reload();
			return true;
		} 
		
	    return super.onEvent( tag, msg );
	}
}
