/*
 * Runs one chapter of a tour's command timeline on a thread of its own. play() picks the chapter
 * and starts a thread. That thread runs the chapter's run commands in order and then, whatever
 * happened, its stop commands. The volatile thread field names the only thread allowed to
 * continue. stop() clears that field and interrupts the thread, which also ends a WaitCommand
 * early. tourLock keeps currentChapter fixed while a thread runs. If the run commands finish
 * without a stop, REACHED_END is sent to the handler.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import uk.ac.alnerio.daro.plugin.renderer.TextHandler;

public class Tour implements Runnable{

	///////////////////////////////////////////////////////////////////////////
	/// Interface for commands on the chapter timeline
	///////////////////////////////////////////////////////////////////////////
	public static interface Command {
		public void run() throws InterruptedException;		
	}
	
	public static class WaitCommand implements Command {
		public long delay;
		public WaitCommand( long delay ) {
			this.delay = delay;
		}
		public void run() throws InterruptedException {
			Log.i("Tour", "Start waiting");
			// wait() needs this object's monitor; an interrupt during it throws
			// InterruptedException and ends the chapter. A delay of 0 waits until interrupted or
			// notified.
			synchronized(this) {
				wait(delay);
			}
			Log.i("Tour", "continue");
		}

	}

	public static class SetStateCommand implements Command {
		public List<Long> newState;
		public UIElement e;
		public SetStateCommand( UIElement e, List<Long> newState) {
			this.e = e;
			this.newState = newState;
		}
		public void run() {
			Log.i("Tour", "set new state " + newState );
			// A copy is passed because setState() may consume the list, as
			// TourMediaPlayer.setState() removes its first entry; the stored state stays intact
			// for the next run.
			e.setState(new ArrayList<Long>(newState));
		}
	}

	public static class SetGeometryCommand implements Command {
		public float[] newGeometry;
		public UIElement e;
		public SetGeometryCommand( UIElement e, float[] geometry ) {
			this.e = e;
			newGeometry = geometry;
		}
		public void run() {
			Log.i("Tour", "set new geometry " + newGeometry );
			e.setGeometry( newGeometry );
		}

	}

	public static class SetSubCommand implements Command {
		public String newText;
		private TextHandler sh;
		public SetSubCommand( TextHandler sh, String text ) {
			this.sh = sh;
			newText = text;
		}
		public void run() {
			Log.i("Tour", "set subtitles: '" + newText + "'" );
			sh.push( newText );
		}
	}

	public static class ClearSubCommand implements Command {
		private TextHandler sh;
		public ClearSubCommand( TextHandler sh ) {
			this.sh = sh;
		}
		public void run() {
			Log.i("Tour", "clear subtitles");
			sh.clear();
		}

	}
	
	public static class Chapter {
    	public List<Command> onRunCommands;
    	public List<Command> onStopCommands;
	    public String name;

		public Chapter( String name, List<Command> onRunCommands, List<Command> onStopCommands ) {
			this.onRunCommands = onRunCommands;
			this.onStopCommands = onStopCommands;
			this.name = name;
		}
    }

	///////////////////////////////////////////////////////////////////////////
	/// Member variables
	///////////////////////////////////////////////////////////////////////////
	public TourMediaPlayer mTourMedia = null;
	
    /**
     * Thread currently allowed to run commands, null after stop(). lastThread keeps the previous
     * one so play() can join it even after stop() cleared this field.
     */
    private volatile Thread thread = null;
    private Thread lastThread = null;
    /**
     * Message code sent to the handler once a chapter's run commands have all completed without a
     * stop.
     */
    public static final int REACHED_END = 111;

    public List<Chapter> chapters;
    private Chapter	currentChapter = null; 
    private ReentrantLock tourLock = null;
    Handler handler;
    
		
	///////////////////////////////////////////////////////////////////////////
	/// Implementation
	///////////////////////////////////////////////////////////////////////////
    
    public Tour( List<Chapter> chapters, Handler handler, TourMediaPlayer tourMedia) {
    	this.handler = handler;
    	mTourMedia = tourMedia;

    	if ( chapters != null )
    		this.chapters = chapters;
    	else
    		this.chapters = new ArrayList<Chapter>();
    	
    	tourLock = new ReentrantLock();
    }

    @Override
    protected void finalize() throws Throwable {
    	Log.v("Tour", "finalize()");
    	super.finalize();
    }
    
    public void play( int chapter ) {
    	// Waiting for the last thread to end, even one stopped before it took the lock, lets it
    	// run its own chapter's stop commands before currentChapter is swapped.
    	if ( thread != null ) stop();
    	if ( lastThread != null ) try { lastThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    	thread = lastThread = new Thread( this );
    	
    	// The joined thread has already released tourLock, so this cannot block on it.
    	tourLock.lock();
    	currentChapter = chapters.get( chapter );
    	tourLock.unlock();
    	
    	thread.start();
    }
    
	@Override
	public void run() {
        Thread  thisThread = Thread.currentThread();
        int i = 0;
        
        Log.i("Tour", "Chapter started");
        

        tourLock.lock();
        try {
	        // The thread is checked before each command, so after stop() only the command in
	        // progress finishes. For example, with three commands, a stop during the second means
	        // the third never runs.
	        while( thisThread == thread && i < currentChapter.onRunCommands.size()) {
	        	currentChapter.onRunCommands.get(i++).run();
	        }

        	if ( thisThread == thread ) {
        		if ( handler != null )
        			handler.sendEmptyMessage(REACHED_END);
        		Log.i("Tour", "Chapter reached end");
        	}  else {
        		Log.i("Tour", "Chapter terminated before end");
        	}
	        
        } catch( InterruptedException e) {
        	Log.i("Tour", "Chapter interrupted before end");
        } finally {
        	// Stop commands run in every case, still under the lock. An interrupt inside one is
        	// logged and the remaining ones still run.
        	for( i = 0; i < currentChapter.onStopCommands.size(); i++) {
        		try {
        			currentChapter.onStopCommands.get(i).run();
        		} catch( InterruptedException e) {
        			Log.e("Tour", "stop was interrupted!!");
        			e.printStackTrace();
        		}
        	}
        	tourLock.unlock();
        }
                
	}
	
	/**
	 * Only clears the field and interrupts; it does not wait, so stop commands may still be
	 * running when this returns.
	 */
	public void stop() {
	    Log.i("Tour", "Chapter asked to stop");

        if ( thread != null ) {
            Thread own = thread;
            thread = null;
            own.interrupt();
        }
    }
	
	
}
