package uk.ac.alnerio.daro.core.data;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * DownloadTask is used to wrap a single downloadjob from the web. If a file is downloaded from the
 * web, a suitable DownloadTask is constructed with the source location and the target location and
 * some additional information. This class can be started and stopped on its own.
 * 
 */
public class DownloadTask implements Runnable {
	public URL url;
	public File destination;
	private int connectionTimeout;
	private int readTimeout;
	/**
	 * Stays -1 until finished() reads the content length, and is reset to -1 on failure.
	 */
	public long size = -1;
	private DownloadListener listener;
	public int failedAttempts;
	public boolean success;
	public int priority = 0;
	private boolean restart = false;
	private boolean interrupted = false;
	private Thread currentThread = null;

	public  File tmp_file;
	public  long timestamp = 0;

	public interface DownloadListener {

		/**
		 * 
		 * @param task Downloadtask which was finished
		 */
		void downloadFinished(DownloadTask task);

		/**
		 * 
		 * @param task Downloadtask which failed. You might want to check for the cause of
		 *        throwable
		 * @param exception
		 */
		void downloadFailed(DownloadTask task, Exception exception);

		class TimeoutException extends Exception {
		}
	}

    /*
    Constructor
     */
    public DownloadTask(URL url, File targetFile, File tmp_file, int connectionTimeout, int readTimeout, DownloadListener listener){
        this.url = url;
        destination = targetFile;
        this.tmp_file = tmp_file;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.listener = listener;
        failedAttempts = 0;
        success = false;
        interrupted = false;
        Log.i("DownloadTask", "new Task " + this + " to download from " + url + " "
                + "to " + "file " + destination);
    }

    public DownloadTask(URL url, File targetFile, int connectionTimeout, int readTimeout,
            DownloadListener listener){
        this(url, targetFile, null, connectionTimeout, readTimeout, listener);
    }


    @Override
    public void finalize(){
        // Removes the temporary file if it still exists when the task is collected.
        if (tmp_file != null)
            tmp_file.delete();
    }

	/**
	 * DownloadTasks are equal if they share the same url and the same desination file path.
	 */
	@Override
	public boolean equals(Object e) {
		// Both url and destination must be non-null here.
		if (e instanceof DownloadTask) {
			DownloadTask dt = (DownloadTask) e;
			if (dt.destination.equals(destination) && dt.url.equals(url)) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public void run() {
		Log.d("DownloadTask", "run " + this + " " + url);
		// Set to true to enter the loop. A restart() call during a copy requests one more pass,
		// and an exception while that request is pending leads to a retry instead of failed().
		restart = true;
		while (restart) {
			restart = false;
			try {
				// With a temporary file the download goes there, and finished() moves it into place.
				FileUtils.copyURLToFile(url, tmp_file != null ? tmp_file : destination,
						connectionTimeout, readTimeout);
			} catch (Exception e) {
				Log.e("DownloadTask", "error: " + e + " message:" + e.getMessage());
				if (!restart) {
					failed(e);
					return;
				}
			}
		}
		finished();
	}

	public synchronized void start() {
		Log.d("DownloadTask", "start " + this + " " + url);
		// Only one thread runs per task. finished() and failed() clear currentThread, so the same
		// task can be started again for a retry.
		if (currentThread == null) {
			currentThread = new Thread(this);
			success = false;
			interrupted = false;
			currentThread.start();
		} else
			Log.w("DownloadTask", "Task already running. Do nothing.");
		return;
	}

	private synchronized void finished() {
		Log.d("DownloadTask", "finished " + this + " " + url);
		try {
			// Each call opens a separate connection just to read metadata. An IOException gives 0,
			// and getContentLength gives -1 when the length is unknown.
			timestamp = url.openConnection().getLastModified();
		} catch (IOException e1) {
			timestamp = 0;
		}
		try {
			size = url.openConnection().getContentLength();
		} catch (IOException e1) {
			size = 0;
		}

		Log.i("DownloadTask", "lastModified: " + timestamp + " size: " + size);

		if (tmp_file != null) {
			try {
				// copy temp content into cache fil
				if (destination.isDirectory())
					FileUtils.deleteDirectory(destination);
				else
					destination.delete();
				// renameTo reports failure by returning false rather than throwing. An empty
				// placeholder is then created so destination still exists.
				if (!tmp_file.renameTo(destination)) {
					Log.w("DownloadTask", "Could not copy tmp buffer into file. "
							+ "Trying to restore cache file placeholder.");
					if (!destination.createNewFile())
						throw new IOException();
				}
			} catch (IOException e) {
				Log.e("DownloadTask",
						"Something went wrong while updating cached files. Cache could be "
								+ "inconsistent now!!!");
			}
		}
		// success is set and the thread cleared before the listener runs, so the listener sees the
		// task as finished and may start it again.
		currentThread = null;
		success = true;
		listener.downloadFinished(this);
	}

	/**
	 * sets the listener notified when this task finishes or fails.
	 * 
	 * @param l
	 */
	public synchronized void setListener(final DownloadListener l) {
		listener = l;
	}

	public synchronized DownloadListener getListener() {
		return listener;
	}

	private synchronized void failed(Exception e) {
		Log.d("DownloadTask", "failed " + this + " " + url);
		timestamp = 0;
		size = -1;
		currentThread = null;
		// failedAttempts counts failures over the task's whole life; start() never resets it.
		failedAttempts++;
		listener.downloadFailed(this, e);
	}

	public synchronized void stop() {
		Log.d("DownloadTask", "stop " + this + " " + url);
		// The flag stays true until the next start().
		interrupted = true;
		if (currentThread != null) {
			currentThread.interrupt();
		}
	}

	public synchronized void restart() {
		Log.d("DownloadTask", "restart " + this + " " + url);
		restart = true;
	}

	public void join() throws InterruptedException {
		Log.d("DownloadTask", "join " + this + " " + url);
		// if thread is not running do nothing (read once: the task's thread clears the field)
		Thread t = currentThread;
		if (t != null) {
			t.join();
		}
	}

	public synchronized boolean interrupted() {
		return interrupted;
	}
}
