/*
 * Runs subclass hooks on a background thread. The pre-hook runs once, then the loop body repeats
 * while onLoopCondition holds and the thread is not interrupted, then the post-hook runs. The
 * constructor starts the worker. Every instance shares the static worker reference, so starting
 * one instance interrupts the worker most recently started by any instance, and isRunning reports
 * on that shared worker.
 */
package com.welsaza.app;

import android.util.Log;

public abstract class SICForeverThread {

	/**
	 * Holds the worker most recently started by any instance. start() interrupts it, and the
	 * worker clears it when it exits.
	 */
	private static volatile Thread mForeverThread;
	/** This instance's own worker: stop(), also called from inside it, ends only this one. */
	private Thread mThread;

	public SICForeverThread() {
		start();
	}

	protected abstract boolean onLoopCondition();

	protected abstract void onPreForeverThread();

	protected abstract void onPostForeverThread();

	protected abstract void onForeverThread();

	public synchronized void start() {

		if (mForeverThread != null)
			mForeverThread.interrupt();
		mThread = mForeverThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("onPreForeverThread", "Pre Loop");
				onPreForeverThread();
				while (onLoopCondition() && !Thread.currentThread().isInterrupted())
					onForeverThread();
				Log.i("onPreForeverThread", "Post Loop");
				onPostForeverThread();
				// An older worker that finishes late must not clear the reference to a newer
				// worker.
				if (mForeverThread == Thread.currentThread())
					mForeverThread = null;
			}
		});
		Log.i("onPreForeverThread", "Start Thread");
		mForeverThread.start();
	}

	public synchronized void stop() {
		Log.i("onPreForeverThread", "Stop Thread");
		if (mThread != null)
			mThread.interrupt();
	}

	public synchronized boolean isRunning() {
		// The worker clears the reference when it finishes
		Thread thread = mForeverThread;
		return thread != null && thread.isAlive();
	}

}
