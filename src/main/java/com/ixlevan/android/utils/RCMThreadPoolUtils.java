package com.ixlevan.android.utils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.faxout.FaxOutRunnable;
import com.ixlevan.android.messages.MsgRunnable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes each task to one of two separate executors by its runnable type, so fax-out work never
 * waits behind message work or the reverse.
 */
public class RCMThreadPoolUtils {

	private static final String LOG_TAG = "[RC]ThreadPoolUtils";
	private static final String FAXOUT_LOG_TAG = "[RC]ThreadPoolUtils,FAXOUT";
	private static final String MSG_LOG_TAG = "[RC]ThreadPoolUtils,MSG";

	// Sets the amount of time (in seconds) an idle thread waits before terminating
	private static int KEEP_ALIVE_TIME = 60 * 60 * 12;

	// Sets the initial threadpool size to 1
	private static int CORE_POOL_SIZE = 1;

	// 5 is the maximum thread pool size
	private static int MAXIMUM_POOL_SIZE = 5;

	// A queue of Runnables for FaxOut
	private static LinkedBlockingQueue<Runnable> FAXOUT_WORK_QUEUE = new LinkedBlockingQueue<Runnable>();

	// A queue of Runnables for Messages
	private static LinkedBlockingQueue<Runnable> MSG_WORK_QUEUE = new LinkedBlockingQueue<Runnable>();

	// Creates numbered threads for the FaxOut pool
	private static ThreadFactory FAXOUT_THREAD_FACTORY = new ThreadFactory() {
		// Counter for thread names only; numbering starts at 0 and is not reset when the pool is
		// recreated.
		private final AtomicInteger ai = new AtomicInteger();

		public Thread newThread(Runnable r) {
			return new Thread(r, FAXOUT_LOG_TAG + "-Pool-Thread-" + ai.getAndIncrement());
		}
	};
	
	// Creates numbered threads for the Messages pool
	private static ThreadFactory MSG_THREAD_FACTORY = new ThreadFactory() {
		private final AtomicInteger ai = new AtomicInteger();

		public Thread newThread(Runnable r) {
			return new Thread(r, MSG_LOG_TAG + "-Pool-Thread-" + ai.getAndIncrement());
		}
	};

	// A managed pool of FaxOut threads
	private static ThreadPoolExecutor FAXOUT_THREAD_POOL = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
			KEEP_ALIVE_TIME, TimeUnit.SECONDS, FAXOUT_WORK_QUEUE, FAXOUT_THREAD_FACTORY);

	// A managed pool of Messages threads
	private static ThreadPoolExecutor MSG_THREAD_POOL = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
			KEEP_ALIVE_TIME, TimeUnit.SECONDS, MSG_WORK_QUEUE, MSG_THREAD_FACTORY);

	/**
	 * Start Task, each task type has a corresponding thread pool
	 * 
	 * @param runnable: task
	 */
	public static void execute(Runnable runnable) {
		// Order matters if a task class is both types: the fax-out check wins.
		if (runnable instanceof FaxOutRunnable) {
			MktLog.i(LOG_TAG, "Fax Out, Execute Runnable...");

			// shutdown() nulls the field, so the pool is rebuilt lazily here; it reuses the same
			// static queue and thread factory.
			if (FAXOUT_THREAD_POOL == null || FAXOUT_THREAD_POOL.isShutdown()) {
				FAXOUT_THREAD_POOL = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
						TimeUnit.SECONDS, FAXOUT_WORK_QUEUE, FAXOUT_THREAD_FACTORY);
			}
			// After a rebuild, tasks left in the shared queue before shutdownNow() are run by the
			// new pool.
			FAXOUT_THREAD_POOL.execute(runnable);
			MktLog.i(LOG_TAG, "Fax Out: Task Count = " + FAXOUT_THREAD_POOL.getTaskCount() + "; Active Count = "
					+ FAXOUT_THREAD_POOL.getActiveCount());
		} else if (runnable instanceof MsgRunnable) {
			MktLog.i(LOG_TAG, "Messages, Execute Runnable...");

			if (MSG_THREAD_POOL == null || MSG_THREAD_POOL.isShutdown()) {
				MSG_THREAD_POOL = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
						TimeUnit.SECONDS, MSG_WORK_QUEUE, MSG_THREAD_FACTORY);
			}
			MSG_THREAD_POOL.execute(runnable);
			MktLog.i(LOG_TAG, "Messages: Task Count = " + MSG_THREAD_POOL.getTaskCount() + "; Active Count = "
					+ MSG_THREAD_POOL.getActiveCount());
		} else {
			// Any other runnable type, including null, is rejected rather than run on a default
			// pool.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Check the FaxOut thread pool is empty or not
	 */
	public static boolean isFaxOutPoolEmpty() {
		// Counts only threads that are running a task; queued tasks not yet started still report
		// empty.
		return FAXOUT_THREAD_POOL == null || FAXOUT_THREAD_POOL.getActiveCount() == 0;
	}

	/**
	 * Check the Messages thread pool is empty or not
	 */
	public static boolean isMsgPoolEmpty() {
		return MSG_THREAD_POOL == null || MSG_THREAD_POOL.getActiveCount() == 0;
	}

	/**
	 * Shutdown all Thread pool
	 */
	public static void shutdown() {
		// shutdownNow() interrupts running tasks, and the field is cleared so the next execute()
		// creates a fresh pool.
		if (MSG_THREAD_POOL != null && !MSG_THREAD_POOL.isShutdown()) {
			MSG_THREAD_POOL.shutdownNow();
			MSG_THREAD_POOL = null;
		}
		if (FAXOUT_THREAD_POOL != null && !FAXOUT_THREAD_POOL.isShutdown()) {
			FAXOUT_THREAD_POOL.shutdownNow();
			FAXOUT_THREAD_POOL = null;
		}
	}

	/**
	 * Private constructor
	 */
	private RCMThreadPoolUtils() {
	}
}
