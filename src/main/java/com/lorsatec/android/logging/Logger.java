package com.lorsatec.android.logging;

import android.util.Log;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.LogItem.LogLevel;
import com.lorsatec.android.logging.LogItem.LogType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/*
 * Logger keeps its state in static fields.
 * 
 * The Log is stored into runtimeLog Vector
 */
class Logger {

	/*
	 * 
	 * Log clean-up limits.
	 * 
	 * Limit for light clean up (cleanUpLog): about 2/3 of 256kb (The max size)
	 * There is log items left within logger-object AFTER clean up
	 * 
	 * Limit for hard clean up (cleanUpLog): about 2/3 of 256kb (The max size)
	 * There is log items left within logger-object AFTER clean up
	 */
	private static final long LIMIT_FOR_LIGHT_CLEAN_UP = 174762L;
	/**
	 * Both limits are the same value, so the hard pass is judged against the same target as the
	 * light pass. 174762 is 2/3 of 262144, the 256 KB cap that receiveNewItem checks, leaving room
	 * for new items after a cleanup.
	 */
	private static final long LIMIT_FOR_HARD_CLEAN_UP = 174762L;

	/*
	 * Current size of data which is kept in runtimeLog -vector.
	 */
	private static long current_size_of_runtime_log = 0;

	/*
	 * 
	 * Thread locking object.
	 */
	private static final Object sLock = new Object();

	/*
	 * Contains current log.
	 */
	private static Vector<LogItem> runtimeLog;

	/*
	 * This must be called always before any logging attempt
	 * 
	 * runtimeLog-Vector is initialized. if it is null.
	 */
	public static void initRuntimeLog() {
		synchronized (sLock) {
			// Running this more than once is harmless; it only creates the log when there is none
			// yet. Until it runs, receiveNewItem drops every item because runtimeLog is null.
			if (runtimeLog == null) {
				runtimeLog = new Vector<LogItem>();
				current_size_of_runtime_log = 0;
			}
		}
	}

	/*
	 * Create new logitem and dispatch it to runtimeLogger-vector. This method
	 * also prints additional raw logcat information if flag is enabled.
	 * 
	 * @param lType
	 * 
	 * @param lLevel
	 * 
	 * @param tag
	 * 
	 * @param msg
	 */

	public static void newItem(LogType lType, LogLevel lLevel, String tag,
			String msg) {
		// Abort for sure if one of required parameters is null (shouldn't be
		// ever)
		if (lType == null || lLevel == null || msg == null || tag == null)
			return;

		// Send information shortly to raw logcat
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			// If the level matches none of these, nothing goes to logcat, but the item is still
			// stored.
			if (lLevel.equals(LogLevel.VERBOSE))
				Log.v(tag, msg);
			else if (lLevel.equals(LogLevel.INFORMATION))
				Log.i(tag, msg);
			else if (lLevel.equals(LogLevel.DEBUG))
				Log.d(tag, msg);
			else if (lLevel.equals(LogLevel.WARNING))
				Log.w(tag, msg);
			else if (lLevel.equals(LogLevel.ERROR))
				Log.e(tag, msg);
		}

		// Create new logitem
		LogItem _it = new LogItem(tag, msg, lLevel,
				lType);
		// !!!| sycnrhonized |!!!
		synchronized (sLock) {
			// Any failure while storing, cleanup included, throws away the whole log and replaces
			// it with one ERROR item that names the Throwable. Logging therefore never throws out
			// to the caller.
			try {
				receiveNewItem(_it);
			} catch (Throwable th) {
				// Must not be possible
				runtimeLog = new Vector<LogItem>();
				LogItem _socketLayerItem = new LogItem("[RC]Logger",
						"!!! ATTENTION: THERE IS SOMETHING WRONG WITH LOGGER : "
								+ th.toString(), LogLevel.ERROR,
								LogType.MARKET);
				runtimeLog.add(_socketLayerItem);
				// The size counter is not reset here, so it keeps the old total plus this item.
				current_size_of_runtime_log += _socketLayerItem.size;
			}
		}
	}

	/*
	 * Cleanup Logger (Don't store log items)
	 */
	static void cleanup() {
		synchronized (sLock) {
			if (runtimeLog != null)
				runtimeLog.removeAllElements();
			current_size_of_runtime_log = 0;
		}
	}

	/*
	 * returns current log and optionally cleans it
	 */
	static LogItem[] getCurrentLog(boolean cleanup) {
		synchronized (sLock) {
			LogItem[] ret = null;
			// Returns null when the log was never initialized, and an empty array when it is
			// empty. The array holds the same LogItem objects as the log.
			if (runtimeLog != null) {
				ret = new LogItem[runtimeLog.size()];
				ret = runtimeLog.toArray(ret);
				if (cleanup) {
					runtimeLog.removeAllElements();
					current_size_of_runtime_log = 0;
				}
			}
			else current_size_of_runtime_log = 0;
			return ret;
		}
	}

	/**
	 * Called only from receiveNewItem while sLock is held. It tries three passes in turn and stops
	 * at the first that brings the size under the limit: light keeps MARKET items by level age,
	 * hard keeps them with shorter ages, aggressive keeps the newer half. Then it adds one
	 * INFORMATION item that records the pass.
	 */
	private static void cleanUpLog() {
		// Save prv state of logs
		Vector<LogItem> _prv = runtimeLog;
		int size_prv = _prv.size();
		// Re-initialize
		runtimeLog = new Vector<LogItem>();
		current_size_of_runtime_log = 0;
		// Save current timestamp into variable
		long time = System.currentTimeMillis();
		// Calculate timelimits
		final long ONE_DAY_AGO = time - 86400000;
		// These are milliseconds: 86400000 is 24 h, 21600000 is 6 h, 7200000 is 2 h, 600000 is 10
		// min and 1800000 is 30 min before now.
		final long SIX_HOURS_AGO = time - 21600000;
		final long TWO_HOURS_AGO = time - 7200000;
		final long TEN_MINUTES_AGO = time - 600000;
		final long THIRTY_MINUTES_AGO = time - 1800000;
		// Go through previous log-items.
		// Move them back to fresh runtimeLog, if given conditions occur!
		for (LogItem item : _prv) {
			// Do this only for MARKET-items
			if (item.type.i == LogType.MARKET.i) {
				// VERBOSE items and any other unlisted level never set add, so every cleanup pass
				// drops them.
				boolean add = false;
				// Add ERROR-items newer than 1 days
				if (item.level.i == LogLevel.ERROR.i) {
					if (item.timestamp > ONE_DAY_AGO) {
						add = true;
					}
				}
				// Add WARNING-items newer than 6 hours
				else if (item.level.i == LogLevel.WARNING.i) {
					if (item.timestamp > SIX_HOURS_AGO) {
						add = true;
					}
				}
				// Add INFORMATION-items newer than 2 hours
				else if (item.level.i == LogLevel.INFORMATION.i) {
					if (item.timestamp > TWO_HOURS_AGO) {
						add = true;
					}
				}
				// Add DEBUG-items newer than 10 minutes
				else if (item.level.i == LogLevel.DEBUG.i) {
					if (item.timestamp > TEN_MINUTES_AGO) {
						add = true;
					}
				}
				if (add) {
					runtimeLog.add(item);
					current_size_of_runtime_log += item.size;
				}
			}
		}
		// Handle situation where no items were stored
		if (runtimeLog.isEmpty())
			current_size_of_runtime_log = 0;
		// Check did clean up work fine
		if (current_size_of_runtime_log < LIMIT_FOR_LIGHT_CLEAN_UP) {
			// Trace first line of log:
			LogItem first_item = new LogItem("[RC]Logger",
					"LOG CLEAN-UP (LIGHT) " + size_prv + "/"
							+ runtimeLog.size() + " s="
							+ current_size_of_runtime_log,
							LogLevel.INFORMATION, LogType.MARKET);
			// This marker item is added after the size check, so the final size can go slightly
			// over the limit.
			runtimeLog.add(first_item);
			current_size_of_runtime_log += first_item.size;
		} else {
			// More clean up
			// Save prv state of logs
			_prv = runtimeLog;
			size_prv = _prv.size();
			// Re-initialize
			runtimeLog = new Vector<LogItem>();
			current_size_of_runtime_log = 0;
			// Go through previous log-items.
			// Move them back to fresh runtimeLog, if given conditions occur!
			for (LogItem item : _prv) {
				// Do this only for MARKET-items
				if (item.type.i == LogType.MARKET.i) {
					boolean add = false;
					// Add ERROR-items newer than 6 hours
					if (item.level.i == LogLevel.ERROR.i) {
						if (item.timestamp > SIX_HOURS_AGO) {
							add = true;
						}
					}
					// Add WARNING-items newer than 2 hours
					else if (item.level.i == LogLevel.WARNING.i) {
						if (item.timestamp > TWO_HOURS_AGO) {
							add = true;
						}
					}
					// Add INFORMATION-items newer than 30 minutes
					else if (item.level.i == LogLevel.INFORMATION.i) {
						if (item.timestamp > THIRTY_MINUTES_AGO) {
							add = true;
						}
					}
					if (add) {
						runtimeLog.add(item);
						current_size_of_runtime_log += item.size;
					}
				}
			}
			// Handle situation where no items were stored
			if (runtimeLog.isEmpty())
				current_size_of_runtime_log = 0;
			// Check did clean up work fine
			if (current_size_of_runtime_log < LIMIT_FOR_HARD_CLEAN_UP) {
				// Trace first line of log:
				LogItem first_item = new LogItem("[RC]Logger",
						"LOG CLEAN-UP (HARD) " + size_prv + "/"
								+ runtimeLog.size() + " s="
								+ current_size_of_runtime_log,
								LogLevel.INFORMATION, LogType.MARKET);
				runtimeLog.add(first_item);
				current_size_of_runtime_log += first_item.size;
			} else {
				// More clean up (aggressive, and insecure);
				int cropSize = runtimeLog.size() / 2;
				int index = 0;
				// Save prv state of logs
				_prv = runtimeLog;
				// Re-initialize
				runtimeLog = new Vector<LogItem>();
				current_size_of_runtime_log = 0;
				// Move latest half of the log to new one
				for (LogItem item : _prv) {
					if (index++ < cropSize)
						continue;
					else {
						runtimeLog.add(item);
						current_size_of_runtime_log += item.size;
					}
				}
				// Handle situation where no items were stored
				if (runtimeLog.isEmpty())
					current_size_of_runtime_log = 0;
				// Check did clean up work fine
				if (current_size_of_runtime_log < LIMIT_FOR_HARD_CLEAN_UP) {
					// Trace first line of log:
					LogItem first_item = new LogItem("[RC]Logger",
							"LOG CLEAN-UP (AGGRESSIVE) " + size_prv + "/"
									+ runtimeLog.size() + " s="
									+ current_size_of_runtime_log,
									LogLevel.INFORMATION, LogType.MARKET);
					runtimeLog.add(first_item);
					current_size_of_runtime_log += first_item.size;
				} else {
					// Last resort: wipe out all.
					LogItem last_resort_item = new LogItem("[RC]Logger",
							"LOG CLEAN-UP (FULL) "
									+ "s="
									+ current_size_of_runtime_log,
									LogLevel.INFORMATION, LogType.MARKET);
					// Create fresh Runtime Log-Vector
					runtimeLog = new Vector<LogItem>();
					current_size_of_runtime_log = 0;
					// Write last resolt item into log
					runtimeLog.add(last_resort_item);
					current_size_of_runtime_log += last_resort_item.size;
				}
			}
		}

	}

	/*
	 * Receives new log item from newItem()-method.
	 */
	private static void receiveNewItem(LogItem logItem) {
		// Only accept non-null items that fit into the log
		if (logItem != null && runtimeLog != null
				&& isItCompatibleSizeOfIncomingItem(logItem)) {
			// Clear some spaces if necessary
			if ((current_size_of_runtime_log + logItem.size) > 1024 * 256)
				cleanUpLog();
			// Write to runtime log
			runtimeLog.add(logItem);
			current_size_of_runtime_log += logItem.size;
		}
	}

	/**
	 * Hands the whole log to the writer and starts an empty one, so writing runs outside sLock and
	 * new items can keep arriving meanwhile. Items are written exactly once; a failed write drops
	 * that item and the loop goes on with the next.
	 */
	public static void writeLogIntoBufferedWriter(BufferedWriter bufferedWriter) {
		if (bufferedWriter != null) {
			Vector<LogItem> tempVect = null;
			synchronized (sLock) {
				if (runtimeLog == null)
					return;
				tempVect = runtimeLog;
				// Re-initialize
				runtimeLog = new Vector<LogItem>();
				current_size_of_runtime_log = 0;
			}
			for (LogItem logitem : tempVect) {
				try {
					bufferedWriter.write(logitem.toString());
				} catch (IOException e) {
				}
			}
		}
	}

	/*
	 * Small test to verify compatibility of file size
	 */
	private static boolean isItCompatibleSizeOfIncomingItem(LogItem itemToBeSaved) {
		// An item larger than 256 KB is refused outright. Cleanup could never make room for it.
		return itemToBeSaved != null && 1024 * 256 >= itemToBeSaved.size;
	}
}
