/*
 * Types text into a TextView one character at a time behind a block cursor, and scrolls it away
 * line by line on clear. push and clear each stop any running worker and then start a new thread.
 * That thread holds textLock for its whole run, writes currentText and posts this handler's run,
 * which applies the text on the handler's looper thread.
 */
package uk.ac.alnerio.daro.plugin.renderer;

import android.os.Handler;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.locks.ReentrantLock;

public class TextHandler extends Handler implements Runnable {
	
	TextView textView = null;
	private ReentrantLock textLock = null;
	private boolean interrupted = false;
	/**
	 * Full string of the current push; the clear worker appends one newline to it for each line it
	 * scrolls.
	 */
	String textBuffer = "";
	/**
	 * Exact text the next run shows; an empty string hides the view instead.
	 */
	String currentText = "";
	Thread currentThread = null;
	/**
	 * Pause in milliseconds between characters; clearing waits ten times as long per line.
	 */
	int animationSpeed;
	final Runnable textRunnable;
	
	public TextHandler(int animationSpeed) {
		super();
		this.textRunnable = this;
		textLock = new ReentrantLock();
		this.animationSpeed = animationSpeed; 
		post(textRunnable);
	}

	public void setTextView(TextView v) {
		textView = v;
		Log.i("TextHandler", "new TextView: " + v);
		post(textRunnable);
	}

	final Runnable pushRunnable = new Runnable() {

		@Override
		public void run() {
			textLock.lock();
			Log.i("TextHandler", "new pushThread: " + textBuffer);
			
			// reveal the buffered text one character at a time, followed by a block cursor
			for (int i = 0; i <= textBuffer.length(); i++) {
				if (interrupted) {break;}
					// With textBuffer "Hi" this posts "█", then "H█", then "Hi█", so the cursor
					// stays after the full text.
					currentText=textBuffer.subSequence(0, i) + "\u2588";
					post(textRunnable);
				synchronized (this) {
					try {
						// Thread.interrupt from push or clear ends this wait early with an
						// exception, and the next pass sees interrupted and breaks.
						this.wait(animationSpeed);
					} catch (InterruptedException e) {
					}
				}
			}
			if (interrupted) {
				android.util.Log.i("TextHandler", "pushThread was interrupted!");
			}
			currentThread = null;
			textLock.unlock();
			
		}
	};
	
	public void push(String text) {
		Thread running = currentThread;
		if (running != null) { 
			interrupted = true; 
			running.interrupt(); 
			
		}
		
		// A running worker holds textLock for its whole run, so this waits until it has stopped.
		textLock.lock();
		interrupted = false;
		textBuffer = text;
		currentThread = new Thread(pushRunnable);
		textLock.unlock();
		currentThread.start();
	}
	
	
	final Runnable clearRunnable = new Runnable() {

		@Override
		public void run() {
			textLock.lock();
			android.util.Log.i("TextHandler", "new clearThread");
			// without a view there are no lines to scroll away
			TextView view = textView;
			int lc = view != null ? view.getLineCount() : 0;
			Layout lay = view != null ? view.getLayout() : null;
			// scroll the text away line by line
			for (int i = 0; i < lc; i++) {
				if (interrupted) {break;}
					int lineEnd = lay.getLineEnd(i);
					textBuffer = textBuffer + "\n";
					
						if ((lineEnd+1) < textBuffer.length()) {
							
							currentText=textBuffer.subSequence(lineEnd + 1, textBuffer.length()) + "\u2588";
						}
						
						post(textRunnable);
						synchronized (this) {
							try {
								this.wait(animationSpeed * 10);
							} catch (InterruptedException e) {
							}
						}
			}
			
			// An empty currentText makes run hide the view once the lines are gone.
			currentText = "";
			post(textRunnable);
			textBuffer = "";
			currentThread = null;
			textLock.unlock();
		}
	};
	
	public void clear() {
		Thread running = currentThread;
		if (running != null) { 
			interrupted = true; 
			running.interrupt(); 
			
		}
		// Nothing is shown, so there is nothing to scroll; a worker interrupted above just stops.
		if (currentText.equals("")) {return;}
		textLock.lock();
		interrupted = false;
		currentThread = new Thread(clearRunnable);
		textLock.unlock();
		currentThread.start();
	}

	@Override
	public void run() {
		if (textView != null) {
			if (currentText.length() > 0) {
				textView.setText(currentText);
				textView.setVisibility(View.VISIBLE);
			} else {
				textView.setVisibility(View.INVISIBLE);
			}
			android.util.Log.i("TextHandler", "String posted: " + currentText);
		}
	}
}
