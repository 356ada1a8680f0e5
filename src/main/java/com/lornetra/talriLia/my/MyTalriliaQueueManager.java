/*
 * Runs background tasks one after another through a static queue. enqueue appends a task and
 * starts the head if nothing is running. reportDone frees the running slot and starts the next
 * task, and reportActivity refreshes the timestamp that manageQueue checks to give up on a stalled
 * task. All state is static and every public method is synchronized on the class, so manageQueue,
 * which only they call, always runs under that lock.
 */
package com.lornetra.talriLia.my;

import java.util.LinkedList;

/**
 * Runs the document store's tasks one at a time, in the order they were enqueued. A task tells the
 * queue it is finished with reportDone, and a long task keeps its place with reportActivity; a task
 * that shows no activity for QUEUE_TIMEOUT is dropped so the queue moves on.
 */
public class MyTalriliaQueueManager {

	/**
	 * Two minutes in milliseconds, compared against differences of System.currentTimeMillis.
	 */
	private static final long QUEUE_TIMEOUT = 2 * 60 * 1000;

	/**
	 * Holds only waiting tasks; the running one has been polled out and sits in sRunningTask.
	 */
	private static final LinkedList<ExecutorAsyncTask> sQueue = new LinkedList<ExecutorAsyncTask>();
	private static ExecutorAsyncTask sRunningTask;
	private static long sLastActivity;

	/**
	 * A queued database write; listener hears when it completed or failed.
	 */
	public static abstract class QueueableTask extends ExecutorAsyncTask<Void, Void, Void> {
		protected DocumentDatabase.DatabaseChangeListener listener;

		public QueueableTask(DocumentDatabase.DatabaseChangeListener listener) {
			this.listener = listener;
		}
	}

	public static synchronized void enqueue(ExecutorAsyncTask task) {
		sQueue.add(task);
		manageQueue();
	}

	/**
	 * Removing from the queue lets a task that never started withdraw itself. A task that reports
	 * after timing out no longer matches sRunningTask, so its call only advances the queue.
	 */
	public static synchronized void reportDone(ExecutorAsyncTask task) {
		sQueue.remove(task);
		if (sRunningTask == task) {
			sRunningTask = null;
		}
		manageQueue();
	}

	public static synchronized void reportActivity(ExecutorAsyncTask task) {
		if (sRunningTask == task) {
			sLastActivity = System.currentTimeMillis();
		}
	}

	/**
	 * True while a sync task is running or waiting in the queue.
	 */
	public static synchronized boolean isSyncRunning() {
		if (sRunningTask instanceof MyTalriliaDocumentService.SyncTask) {
			return true;
		}
		for (ExecutorAsyncTask task : sQueue) {
			if (task instanceof MyTalriliaDocumentService.SyncTask) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static void manageQueue() {
		// The timeout is checked only here, so a stalled task is let go on the next enqueue or
		// reportDone. The task is not cancelled; only its slot is freed for the next one.
		if (sRunningTask != null && System.currentTimeMillis() - sLastActivity > QUEUE_TIMEOUT) {
			sRunningTask = null;
		}
		if (sRunningTask == null && !sQueue.isEmpty()) {
			sRunningTask = sQueue.poll();
			sLastActivity = System.currentTimeMillis();
			sRunningTask.executeOnExecutor(ExecutorAsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new Void[0]);
		}
	}
}
