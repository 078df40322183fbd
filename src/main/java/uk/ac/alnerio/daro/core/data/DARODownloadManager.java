package uk.ac.alnerio.daro.core.data;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import uk.ac.alnerio.daro.core.data.DownloadTask.DownloadListener;

/**
 * The DARODownloadManager handles a number of download tasks from the web. How many tasks can be
 * processed in parallel is defined by the condigured maximal number of allowed parallel downloads.
 * Each downloadtask is set up with a priority. Downloads are processed in ascending order. Failed
 * tasks are rescheduled, until they failed a configured maximum number of times.
 */
public class DARODownloadManager implements DownloadListener {

	/**
	 * Smaller priority values are polled first. For example, with priorities 0 and 3 waiting, the
	 * task with 0 starts first.
	 */
	private class SortTasksByPriority implements Comparator<DownloadTask> {
		@Override
		public int compare(DownloadTask t1, DownloadTask t2) {
			// small values == high priorities
			return t1.priority - t2.priority;
		}
	}

	private PriorityQueue<DownloadTask> waitingTasks = null;
	private Vector<DownloadTask> runningTasks = null;
	private ReentrantLock queueLock = null;
	private DownloadListener listener = null;
	/**
	 * Once a task's failedAttempts reaches this value, it is reported to the listener instead of
	 * being queued again. With 2, a task gets at most two attempts.
	 */
	private static int MAX_FAILED_ATTEMPTS = 2;
	private int maxThreads = 0;

	/**
	 * Constructor.
	 * 
	 * @param maxThread maximum number of allowed parallel downloads
	 * @param l { DownloadListener}, gets notified of successfully and not so successfully
	 *        downloaded files
	 */

	public DARODownloadManager(final int maxThread, final int maxPriority, DownloadListener l) {
		maxThreads = maxThread;
		// The capacity of 10 only sets the initial heap size; the queue grows as needed.
		waitingTasks = new PriorityQueue<DownloadTask>(10, new SortTasksByPriority());
		runningTasks = new Vector<DownloadTask>(maxThread);
		queueLock = new ReentrantLock();
		listener = l;
	}

	@Override
	public void finalize() throws Throwable {
		stop();
		super.finalize();
	}

	/**
	 * @return true if there is at least one job running
	 */
	public boolean isBusy() {
		if (runningTasks.size() > 0) {
			return true;
		}
		return false;
	}
	/**
	 * @return number of running jobs
	 */
	public long getnJobs() {
	    return runningTasks.size();
	}

	/**
	 * stops all downloads and empties the job queue. You may still restart tasks, but normally
	 * this class is meant to be disposed and replaced with a new one w. new priorities.
	 */
	public void stop() {
		Log.d("DownloadManager", "stop(): stopping all downloads");
		Log.d("DownloadManager", "stop: try to obtain lock");
		queueLock.lock();
		Log.d("DownloadManager", "stop: lock obtained");
		Iterator<DownloadTask> iter = waitingTasks.iterator();
		// Waiting tasks never started, so they are reported failed here directly. Running tasks
		// report through their own callbacks once stopped.
		if (listener != null) {
			while (iter.hasNext()) {
				DownloadTask wt = iter.next();

				listener.downloadFailed(wt, new IOException("Download manager was killed before "
						+ "finishing all assigned tasks"));
			}
		}
		waitingTasks.clear();
		Log.d("DownloadManager", "waiting tasks removed");
			iter = runningTasks.iterator();
			while (iter.hasNext()) {
				DownloadTask rt = iter.next();
				// Raising failedAttempts to the maximum makes downloadFailed report the stopped
				// task to the listener instead of queueing it again.
				rt.failedAttempts = MAX_FAILED_ATTEMPTS;
				rt.stop();
			}
		queueLock.unlock();
		Log.d("DownloadManager", "stop: lock released");
	}

	/**
	 * used to download a file from a given url. A suitable task is constructed to cope with the
	 * given parameters.
	 * 
	 * @param url source location
	 * @param targetFile target file
	 * @param priority task priority
	 * @param forceRestart should the task be restarted if started already?
	 */
	public void download(final URL url, final File targetFile, final int priority,
			final boolean forceRestart) {
		Log.d("DownloadManager", "download: " + url + " " + targetFile + " " + priority + " "
				+ forceRestart);

		// Tasks are equal when url and destination match. Where a task is already known, this new
		// instance only serves as the key for the contains checks.
		DownloadTask task = new DownloadTask(url, targetFile, 2000, 2000, this);
		// The lock covers the checks and the add, so task callbacks cannot change the lists in
		// between and a task is queued only once.
		Log.d("DownloadManager", "download: try to obtain lock");
		queueLock.lock();
		Log.d("DownloadManager", "download: lock obtained");
		if (runningTasks.contains(task)) {
			if (forceRestart) {
				Iterator<DownloadTask> iter = runningTasks.iterator();
				while (iter.hasNext()) {
					DownloadTask rt = iter.next();
					if (rt.equals(task)) {
						queueLock.unlock();
						// This only sets a flag on the running task, so its thread copies again
						// rather than a second thread being started.
						rt.restart();
						return;
					}
				}
			} else {
				queueLock.unlock();
				return;
			}
		}
		if (waitingTasks.contains(task)) {
			Iterator<DownloadTask> iter = waitingTasks.iterator();
			while (iter.hasNext()) {
				DownloadTask qt = iter.next();
				if (qt.equals(task)) {
					// A repeated request keeps the smaller value, which is the higher of the two
					// priorities. The task is queued again so that the queue sorts it by that value.
					iter.remove();
					qt.priority = Math.min(qt.priority, priority);
					waitingTasks.add(qt);
					queueLock.unlock();
					return;
				}
			}
		}
		task.priority = priority;
		waitingTasks.add(task);
		queueLock.unlock();
		Log.d("DownloadManager", "download: lock released");
		// schedule starts waiting tasks only while fewer than maxThreads are running.
		schedule();
	}

	/**
	 * the given target will be downloaded immediately. If task is already in queue or running, role
	 * will be upgraded.
	 * 
	 * @param url source location
	 * @param target target file
	 * @param forceRestart currently unused
	 * @throws InterruptedException
	 */
	public void download(final URL url, final File target, final boolean forceRestart)
			throws InterruptedException {
		Log.d("DownloadManager", "force immediate download of " + url);
		// The instant task has its own listener, so a failed attempt is retried by the loop below
		// rather than requeued through downloadFailed. It also gets longer timeouts than queued
		// tasks.
		DownloadTask task = new DownloadTask(url, target, 5000, 5000,
				new DownloadListener() {

					@Override
					public void downloadFinished(DownloadTask task) {
						Log.d("DownloadManager", "download: try to obtain lock");
						queueLock.lock();
						Log.d("DownloadManager", "download: lock obtained");
						runningTasks.remove(task);
						queueLock.unlock();
					}

					@Override
					public void downloadFailed(DownloadTask task, Exception e) {
						Log.d("DownloadManager", "instant task failed");
						Log.d("DownloadManager", "download: try to obtain lock");
						queueLock.lock();
						Log.d("DownloadManager", "download: lock obtained");
						runningTasks.remove(task);
						queueLock.unlock();
					}
				});
		Log.d("DownloadManager", "download: try to obtain lock");
		queueLock.lock();
		Log.d("DownloadManager", "download: lock obtained");
		if (waitingTasks.contains(task)) {
			waitingTasks.remove(task);
		}
		boolean isAlreadyRunning = false;
		if (runningTasks.contains(task)) {
			Iterator<DownloadTask> iter = runningTasks.iterator();
			while (iter.hasNext()) {
				DownloadTask rt = iter.next();
				if (rt.equals(task)) {
					// An already running task is switched to this call's listener, and task now
					// refers to it, so join() waits on the thread that is actually downloading.
					rt.setListener(task.getListener());
					task = rt;
					isAlreadyRunning = true;
					Log.i("DownloadManager", "task already running");
				}
			}
		}
		if (!isAlreadyRunning) {
			runningTasks.add(task);
			Log.d("DownloadManager", "starting task"
					+ " (" + (MAX_FAILED_ATTEMPTS - task.failedAttempts) + " attempt(s) left)");
			task.start();
		}
		queueLock.unlock();
		Log.d("DownloadManager", "download: lock released");
		// join() returns at once if the task's thread has already ended.
		task.join();
		// Each failure increments failedAttempts inside the task. With a maximum of 2, this loop
		// allows one retry after the first attempt.
		while (task.failedAttempts < MAX_FAILED_ATTEMPTS && !task.success) {
			Log.d("DownloadManager", "download: try to obtain lock");
			queueLock.lock();
			Log.d("DownloadManager", "download: lock obtained");
			// The instant listener removes a task from runningTasks when it finishes or fails. A
			// task is only restarted once it is no longer listed.
			isAlreadyRunning = runningTasks.contains(task);
			if (!isAlreadyRunning) {
				Log.d("DownloadManager", "restarting task" + " ("
						+ (MAX_FAILED_ATTEMPTS - task.failedAttempts) + " attempt(s) left)");
				runningTasks.add(task);
				task.start();
			}
			queueLock.unlock();
			Log.d("DownloadManager", "download: lock released");
			task.join();
		}
		if (!task.success) {
			InterruptedException e = new InterruptedException(
					"Maximal number of tries reached without success!");
			// By now failedAttempts is at the maximum, so downloadFailed passes the task to the
			// outer listener instead of queueing it.
			downloadFailed(task, e);
			throw e;
		} else {
			// Routing through downloadFinished notifies the outer listener and lets schedule fill
			// the freed slot.
			downloadFinished(task);
		}
	}

	/**
	 * private method that distributes the waiting tasks among the available threads. Scheduled
	 * tasks are removed from the waiting jobs queue and added to the watchlist
	 */
	private void schedule() {
		Log.d("DownloadManager", "schedule()");
		while (runningTasks.size() < maxThreads) {
			Log.d("DownloadManager", "schedule: try to obtain lock");
			queueLock.lock();
			Log.d("DownloadManager", "schedule: lock obtained");
			// The count is checked again under the lock, where other callbacks may have filled
			// the free slots meanwhile.
			DownloadTask task = runningTasks.size() < maxThreads ? waitingTasks.poll() : null;
			if (task == null) {
				queueLock.unlock();
				Log.d("DownloadManager", "schedule: lock released");
				break;
			}
			// The task is listed as running before its thread starts, so its callbacks always find
			// and remove it.
			runningTasks.add(task);
			queueLock.unlock();
			Log.d("DownloadManager", "schedule: lock released");
			task.start();
		}
		Log.i("DownloadManager", "current schedule: running:" + runningTasks.size() + " waiting:"
				+ waitingTasks.size());
	}

	@Override
	public void downloadFinished(DownloadTask task) {
		// A task stopped by stop() may still finish copying; it is reported as a failure
		// regardless.
		if (task.interrupted()) {
			downloadFailed(task, new Exception("downloads stopped"));
			return;
		}
		Log.d("DownloadManager", "downloadFinished: " + task.url);
		Log.d("DownloadManager", "downloadFinished: try to obtain lock");
		queueLock.lock();
		Log.d("DownloadManager", "downloadFinished: lock obtained");
		runningTasks.remove(task);
		queueLock.unlock();
		Log.d("DownloadManager", "downloadFinished: lock released");
		if (listener != null) {
			listener.downloadFinished(task);
		}
		schedule();
	}

	@Override
	public void downloadFailed(DownloadTask task, Exception e) {
		Log.d("DownloadManager", "downloadFailed: " + task.url + " " + e.getMessage());
		Log.d("DownloadManager", "downloadFailed: try to obtain lock");
		queueLock.lock();
		Log.d("DownloadManager", "downloadFailed: lock obtained");
		runningTasks.remove(task);
		// For example, priority 3 becomes 4 after a failure, so the retry sorts behind tasks that
		// had 3.
		task.priority++; // decrease task's priority after failed attempt
		// Stopped tasks are never requeued, even when attempts remain.
		if (task.failedAttempts < MAX_FAILED_ATTEMPTS && !task.interrupted()) {
			waitingTasks.add(task);
			queueLock.unlock();
			Log.d("DownloadManager", "downloadFailed: lock released");
			// try again
			schedule();
		} else {
			queueLock.unlock();
			Log.d("DownloadManager", "downloadFailed: lock released");
			// The listener is called after the lock has been released.
			if (listener != null) {
				listener.downloadFailed(task, e);
			}
		}
	}
}
