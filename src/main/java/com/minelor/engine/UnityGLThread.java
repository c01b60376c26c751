package com.minelor.engine;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game thread's work queue. Any thread may queue an event; run() is called once per Unity
 * frame (through GameActivity.CallThreadOnGLThread) and runs, on the calling thread, every event
 * queued before it started, in order.
 */
public class UnityGLThread implements Runnable {

	private final ConcurrentLinkedQueue<Runnable> mEventQueue = new ConcurrentLinkedQueue<Runnable>();

	public void queueEvent(Runnable r) {
		mEventQueue.add(r);
	}

	@Override
	public void run() {
		// Events queued while these run wait for the next frame.
		for (int pending = mEventQueue.size(); pending > 0; pending--) {
			mEventQueue.poll().run();
		}
	}
}
