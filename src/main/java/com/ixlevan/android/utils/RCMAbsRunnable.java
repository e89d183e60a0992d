/*
 * Base for runnables that keep result state for other threads to read: a latch, a success flag, an
 * error code and a lock.
 */
package com.ixlevan.android.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is the super class of runnables.
 */
public abstract class RCMAbsRunnable implements Runnable {

	/**
	 * Keeps track of any running operation on the current runnable.
	 */
	protected CountDownLatch latch = null;

	/**
	 * Used by the runnable to store the success of running it.
	 */
	protected AtomicBoolean mSuccess = new AtomicBoolean(false);
	/**
	 * Starts at 0 until a subclass sets it.
	 */
	protected AtomicInteger mErrorCode = new AtomicInteger(0);
	
	protected ReentrantLock lock = new ReentrantLock();
	
}
