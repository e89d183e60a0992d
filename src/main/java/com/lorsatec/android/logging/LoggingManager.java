/*
 * Collects the in-memory runtime log, device and application details, the latest crash logs and a
 * logcat dump as timestamped files under the logs directory, then packs them into one zip and
 * returns its path. initializeWork must run first: it starts the runtime log, records in a shared
 * static field which side this process plays (service, application or monolithic) and installs a
 * default uncaught exception handler. The finalize methods dereference that field, so it must be
 * set before they run. Each finalize step writes or finds a file and adds its path to a list.
 * zipLogsAndCleanUp then archives that list and deletes the source files. The public entry points
 * are synchronized on the class, so only one finalization, cleanup or log snapshot runs at a time.
 */
package com.lorsatec.android.logging;

import android.text.TextUtils;
import android.util.Log;

import com.lorsatec.android.logging.utils.AppInfo;
import com.lorsatec.android.logging.utils.LogFilesUtils;
import com.lorsatec.android.logging.utils.LogcatDumper;
import com.lorsatec.android.logging.utils.LogsZipper;
import com.lorsatec.android.logging.utils.RCTimestamp;
import com.lorsatec.android.logging.utils.RCUncaughtExceptionHandler;
import com.lorsatec.android.logging.utils.SystemInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoggingManager
{
	/**
	 * Installed by initializeWork; the null check there keeps repeated calls from creating and
	 * installing another handler.
	 */
	private static RCUncaughtExceptionHandler myHandler = null;
	
	/**
	 * Section headings written between separator lines in the runtime log file; the text is the
	 * constant name itself, via toString.
	 */
	enum SectionName
    {
    	UNCAUGHT_EXCEPTION,
    	APPLICATION_LOG,
    	DEVICE_INFO,
    	APPLICATION_INFO
    }	
	
    /**
     * Side of the app this process logs for; it picks the zip name prefix, the runtime log
     * extension and whether logcat is dumped.
     */
    public enum LOGGING_TYPE
    {
    	SERVICE,
    	APPLICATION,
    	MONOLITHIC
    }
    
    /**
     * Why logs are being finalized. UNCAUGHT_EXCEPTION names the zip Crash and appends the stack
     * trace; the other reasons name it Runtime and attach the latest general crash log.
     */
    public enum LogsFinalizationReason
    {
    	UNCAUGHT_EXCEPTION,
    	USER_INITIATED,
    	REMOTE_INITIALIZED_LOG_COLLECTION
    }
    
	/**
	 * Read by every finalize path; stays null until setMySide or initializeWork sets it.
	 */
	private static LOGGING_TYPE iam = null;
	
	public static LOGGING_TYPE getMySide()
	{
		return iam; 
	}

	public static void setMySide(LOGGING_TYPE side)
	{
		iam = side;
	}
	
	/**
	 * Each call re-runs Logger.initRuntimeLog and replaces the side, but only the first call
	 * creates and installs the uncaught exception handler.
	 */
	public static synchronized void initializeWork(LOGGING_TYPE setMe)
	{
		Logger.initRuntimeLog();

		setMySide(setMe);
		
		if (myHandler == null)
		{
			myHandler = new RCUncaughtExceptionHandler();
			
			if (myHandler != null)
				Thread.setDefaultUncaughtExceptionHandler(myHandler);
		}
	}

	public static boolean isStorageAccessible()
	{
		return com.ixlevan.android.utils.FileUtils.isStorageAccessible();
	}
		
	final static Object syncObject = new Object();
	
    /**
     * Returns the zip's absolute path. It returns null when storage is unavailable, the logs
     * directory is missing, no file was collected, or a step throws (the error is logged, not
     * rethrown). objects is read only for UNCAUGHT_EXCEPTION, and its first element must then be
     * the Throwable.
     */
    public static synchronized String finalizeLogsCollection(LogsFinalizationReason reason, Object[] objects)
    {
    	String rslt = null;
    	
		if (!isStorageAccessible() && reason != null)
			return null;
    	    	
    	// Any side other than APPLICATION, including MONOLITHIC, is labelled Service. Example:
    	// APPLICATION with UNCAUGHT_EXCEPTION gives Application.Crash; MONOLITHIC with
    	// USER_INITIATED gives Service.Runtime.
    	String zipFileType = iam.equals(LOGGING_TYPE.APPLICATION) ? "Application" : "Service";
    	zipFileType += "." + (reason.equals(LogsFinalizationReason.UNCAUGHT_EXCEPTION) ? "Crash" : "Runtime");
    	
    	List<String> filesToBeZipped = new ArrayList<String>();
    	
    	try
    	{
    		String logsPath = getThePathToTheLogsDirectory();
    		
    		if (logsPath != null)
    		{
    			File logsDirFile = new File(logsPath);
    			
    			if (logsDirFile != null && logsDirFile.exists() && logsDirFile.isDirectory())
    			{
    				// 0. Get the service log if needed
    				LogItem[] serviceLog = null;
    				
    				// Only when the process type equals 1 is the service log snapshot taken
    				// (without clearing it) for merging into the runtime log, and the latest
    				// service log file is attached.
    				if (IxleVanApp.getProcessType() == 1)
    				{
    					serviceLog = getCurrentServiceLog();
    	    			
    	    			String latestSrvLg = getLatestServiceLog();
    	    			
    	    			if (latestSrvLg != null)
    	    				filesToBeZipped.add(latestSrvLg);
    				}
    				
	    			// 1. Generate app log file if needed
	    			String runtimeLogFile = provideAppLog(logsPath, reason, objects, serviceLog);
	    			
	    			// provideAppLog returns null if writing failed, so the zip can still be built
	    			// from the other files.
	    			if (runtimeLogFile != null)
	    				filesToBeZipped.add(runtimeLogFile);
	    			
	    			// 2. Get the latest RCCrashLog* if needed
	    			if (reason.equals(LogsFinalizationReason.USER_INITIATED) || reason.equals(LogsFinalizationReason.REMOTE_INITIALIZED_LOG_COLLECTION))
	    			{
	    			    // Attached for user and remote requests only; crash finalizations skip the
	    			    // older general crash log.
	    			    String latestGeneralCrashLogFile = LogFilesUtils.getTheLatestCrashLog();
	    			       
	    			    if (latestGeneralCrashLogFile != null)    			    	
	    			    	filesToBeZipped.add(latestGeneralCrashLogFile);
	    			}
	    			
	    			// 3. Get logcat logs if needed
	    			if (iam.equals(LOGGING_TYPE.APPLICATION) || iam.equals(LOGGING_TYPE.MONOLITHIC) || 
	    				(iam.equals(LOGGING_TYPE.SERVICE) && reason.equals(LogsFinalizationReason.UNCAUGHT_EXCEPTION)))
	    			{
		    			// Logcat is dumped for the application and monolithic sides on every
		    			// reason, but for the service side only on a crash.
		    			String logcatFile = LogcatDumper.dumpLogcatLogOnStorage(logsPath);
	    			
		    			if (logcatFile != null)
		    				filesToBeZipped.add(logcatFile);
	    			}
	    			
	    			// 4. Zip the logs
	    			rslt = zipLogsAndCleanUp(filesToBeZipped, logsPath, zipFileType);
    			}
    		}    		
    	} catch(Throwable th) {
    		// rslt stays null unless zipping had finished. Files written before the failure stay
    		// on disk, because only zipLogsAndCleanUp deletes them.
    		MktLog.e("[RC]LoggingManager", " exception during log finalization ",th);
    	}
    	
    	return rslt;
    }
    
    /**
     * Needs no side or reason. It always writes an .applog without the service merge, always tries
     * the latest crash log and a logcat dump, and names the zip
     * Application.Runtime.<timestamp>.zip. Null or empty paths are skipped via TextUtils.isEmpty.
     */
    public static synchronized String finalizeLogsCollectionAfterInternalError()
    {
    	String rslt = null;
    	
		if (!isStorageAccessible())
			return null;
		
    	List<String> filesToBeZipped = new ArrayList<String>();
    	
    	try
    	{
    		String logsPath = getThePathToTheLogsDirectory();
    		
    		if (logsPath != null)
    		{
    			File logsDirFile = new File(logsPath);
    			
    			if (logsDirFile != null && logsDirFile.exists() && logsDirFile.isDirectory())
    			{	    			
    				// 1. Generate app log file if needed
	    			String runtimeLogFile = provideAppLog(logsPath);
	    			
	    			if (!TextUtils.isEmpty(runtimeLogFile))
	    				filesToBeZipped.add(runtimeLogFile);
	    			
	    			// 2. Get the latest RCCrashLog* if needed
	    			String latestGeneralCrashLogFile = LogFilesUtils.getTheLatestCrashLog();
	    			       
	    			if (!TextUtils.isEmpty(latestGeneralCrashLogFile))
	    				filesToBeZipped.add(latestGeneralCrashLogFile);
	    			
	    			// 3. Get logcat logs if needed
		    		String logcatFile = LogcatDumper.dumpLogcatLogOnStorage(logsPath);
			
	    			if (!TextUtils.isEmpty(logcatFile))
	    				filesToBeZipped.add(logcatFile);
	    			
	    			// 4. Zip the logs
	    			rslt = zipLogsAndCleanUp(filesToBeZipped, logsPath, "Application.Runtime");
    			}
    		}    		
    	} catch(Throwable th) {
    		MktLog.e("[RC]LoggingManager", " exception during log finalization ",th);
    	}
    	
    	return rslt;
    }
    
    /**
     * True only for an exact, case-sensitive match with the fixed code string; null gives false.
     */
    public static boolean itIsLoggerCase(String key)
    {
    	return key != null && key.equals("*74647464#");
    }
    
    /**
     * Takes the current snapshot without clearing it. A failure is logged as a warning and yields
     * null, and storeRuntimeLog then writes the plain application section instead of the merged
     * one.
     */
    private static final LogItem[] getCurrentServiceLog()
    {
    	LogItem[] currentSrvLog = null;
		
		try
		{
			currentSrvLog = getCurrentLog(false);
		} catch (Throwable th) {
			MktLog.w("[RC]LoggingManager", "getCurrentServiceLog: error: " + th.toString());
		}
		
		return currentSrvLog;
    }

	static Object gettingServiceLogSyncObject = new Object();
    
    static String serviceLg = null;
    
    private static String getServiceLog()
    {
    	String serviceLg = null;
    	
		if (iam != null && iam.equals(LOGGING_TYPE.APPLICATION))
		{
		}
		
		return serviceLg;
    }
    
    /**
     * For APPLICATION it tries getServiceLog first and falls back to the latest service crash log.
     * SERVICE and MONOLITHIC go straight to the latest service crash log. Returns null when none
     * is found.
     */
    private static String getLatestServiceLog()
    {
    	String srlf = null;
    	
    	if (iam.equals(LOGGING_TYPE.APPLICATION))
    	{
    		srlf = getServiceLog();
    		
    		if (srlf == null)
    			srlf = LogFilesUtils.getTheLatestServiceCrashLog();
    	} 
    	else
    		if (iam.equals(LOGGING_TYPE.SERVICE) || iam.equals(LOGGING_TYPE.MONOLITHIC))
    			srlf = LogFilesUtils.getTheLatestServiceCrashLog();
  
   	
    	return srlf;
    }
    
    /**
     * Writes RuntimeLog.<timestamp> with .applog for the APPLICATION side or .srvlog for any other
     * side, and returns its absolute path. Returns null if logsP is null or creating the file
     * throws. Sections follow a fixed order: runtime log, application and device info, then the
     * crash stack trace. A failing section writes its own error block and the later sections still
     * run.
     */
    private static String provideAppLog(String logsP, LogsFinalizationReason mReason, Object[] objs, LogItem[] serviceLog)
    {
    	String rslt = null;
    	
		if (logsP != null)
		{
			String runtimeLogFile = logsP + "/" + "RuntimeLog" + "." + RCTimestamp.getCurrentTimestamp() + (iam.equals(LOGGING_TYPE.APPLICATION) ? ".applog" : ".srvlog");								
			BufferedWriter bufferedWriter = null;
			
			try
			{
				File runtimeLog = new File(runtimeLogFile);
		
				if (runtimeLog != null)
				{
					// A file already at the same timestamped name is removed so the new contents
					// start from an empty file.
					if (runtimeLog.exists())
						runtimeLog.delete();
					
					runtimeLog.createNewFile();

					FileWriter fw = new FileWriter(runtimeLog.getAbsolutePath());
					bufferedWriter = new BufferedWriter(fw);
					
					if (bufferedWriter != null)
					{
					    try
						{
					    	storeRuntimeLog(bufferedWriter, serviceLog);
					    } catch(Throwable th2) {
					    	bufferedWriter.write("\n=================================================\n");
					    	bufferedWriter.write("ERROR storing runtimelog:");
					    	bufferedWriter.write(Log.getStackTraceString(th2));
					    	bufferedWriter.write("\n=================================================\n");
					    }
					    
						try
						{
						    storeSystemDeviceApplicationInfo(mReason, bufferedWriter);
						} catch(Throwable th2) {
							bufferedWriter.write("\n=================================================\n");
							bufferedWriter.write("ERROR storing device/application information:");
							bufferedWriter.write(Log.getStackTraceString(th2));
							bufferedWriter.write("\n=================================================\n");
						}
						
						// Only a crash with a non-null objects array appends the stack trace, cast
						// from objects[0].
						if (mReason.equals(LogsFinalizationReason.UNCAUGHT_EXCEPTION) && objs != null)
						{
							storeUncaughtException((Throwable) objs[0], bufferedWriter);							
						}

						bufferedWriter.close();
					}	
					
					// Reached only if nothing above threw, so on any failure rslt stays null.
					rslt = runtimeLog.getAbsolutePath();
				}
				
			} catch (Exception ex) {
				// Closes the writer after a failure; an error while closing is ignored.
				if (bufferedWriter != null)
				{
					try
					{
						bufferedWriter.close();
					} catch (Exception ex1) {}
				}
			}
		}

    	return rslt;
    }
    
    /**
     * Writes the runtime log together with application and device information.
     */
    private static String provideAppLog(String logsP)
    {
    	String rslt = null;
    	
		if (logsP != null)
		{
			// Always uses .applog whatever the side. It passes no service log, so storeRuntimeLog
			// writes the plain application section, and it records the info section as
			// USER_INITIATED.
			String runtimeLogFile = logsP + "/" + "RuntimeLog" + "." + RCTimestamp.getCurrentTimestamp() + ".applog";								
			BufferedWriter bufferedWriter = null;
			
			try
			{
				File runtimeLog = new File(runtimeLogFile);
		
				if (runtimeLog != null)
				{
					if (runtimeLog.exists())
						runtimeLog.delete();
					
					runtimeLog.createNewFile();

					FileWriter fw = new FileWriter(runtimeLog.getAbsolutePath());
					bufferedWriter = new BufferedWriter(fw);
					
					if (bufferedWriter != null)
					{
					    try
						{
					    	storeRuntimeLog(bufferedWriter, null);
					    } catch(Throwable th2) {
					    	bufferedWriter.write("\n=================================================\n");
					    	bufferedWriter.write("ERROR storing runtimelog:");
					    	bufferedWriter.write(Log.getStackTraceString(th2));
					    	bufferedWriter.write("\n=================================================\n");
					    }
					    
						try
						{
						    storeSystemDeviceApplicationInfo(LogsFinalizationReason.USER_INITIATED, bufferedWriter);
						} catch(Throwable th2) {
							bufferedWriter.write("\n=================================================\n");
							bufferedWriter.write("ERROR storing device/application information:");
							bufferedWriter.write(Log.getStackTraceString(th2));
							bufferedWriter.write("\n=================================================\n");
						}
						
						bufferedWriter.close();
					}	
					
					rslt = runtimeLog.getAbsolutePath();
				}
				
			} catch (Exception ex) {
				if (bufferedWriter != null)
				{
					try
					{
						bufferedWriter.close();
					} catch (Exception ex1) {}
				}
			}
		}

    	return rslt;
    }
    
    /**
     * Builds <zipFileName>.<timestamp>.zip in the logs directory, deletes the zipped source files,
     * then lets LogFilesUtils maintain the directory. A null or empty list, or a null path,
     * touches nothing and returns null.
     */
    private static String zipLogsAndCleanUp(List<String> filesToBeZipped, String logsPathStr, String zipFileName)
    {
    	String zippedLogsFileFullPath = null;
    	
    	if (filesToBeZipped != null && filesToBeZipped.size() > 0 && logsPathStr != null)
    	{
    		// 0. generate file name
    		String zippedLogsFileName = zipFileName + "." + RCTimestamp.getCurrentTimestamp() + ".zip";
  
    		// 1. construct zip file
    		zippedLogsFileFullPath = logsPathStr + "/" + zippedLogsFileName;		
    		LogsZipper.zipLogs(zippedLogsFileFullPath, filesToBeZipped);
    		
    		// 2. clean up
    		LogFilesUtils.cleanUp(filesToBeZipped);
    		LogFilesUtils.maintainLogsDir();
    	}
    	
    	return zippedLogsFileFullPath;
    }
    
    /**
     * With a service snapshot in a process of type 1, application and service items are merged
     * into one section sorted by time. Otherwise Logger writes the application log directly under
     * the APPLICATION_LOG heading.
     */
    private static void storeRuntimeLog(BufferedWriter bufferedWriter, LogItem[] serviceLog) throws IOException
    {
    	if (bufferedWriter != null)
    	{
    		if (serviceLog != null && IxleVanApp.getProcessType() == 1)
    		{
    			// Unlike the service snapshot, which passes false, the application snapshot passes
    			// cleanup as true to Logger.
    			LogItem[] appLog = getCurrentLog(true);
    			
    			List<LogItem> log = new ArrayList<LogItem>();
    			
    			if (appLog != null)
    			{
    				for (LogItem l : appLog)
    					if (l != null)
    					{
    						// appproc marks each item's origin, application here and service
    						// below, before the two lists are mixed by the sort.
    						l.appproc = true;
        					log.add(l);
    					}
    			}
    			
    			for (LogItem l : serviceLog)
    				if (l != null)
    				{
    					l.appproc = false;
    					log.add(l);
    				}
    			
    			// Collections.sort is stable, so equal timestamps keep application items before
    			// service ones. Example: app at 100 and service at 100 stay in that order, while a
    			// service item at 90 moves ahead of both.
    			Collections.sort(log, new LogItemComparator());
    			
    			bufferedWriter.write("\n=================================================\n");
		    	bufferedWriter.write(">>> Application and SIP Service Log");
		    	bufferedWriter.write("\n=================================================\n");
		    	
    			for (LogItem tLogItem : log)
        		{
        			try
        			{
        			    // A failure on one item is swallowed so the remaining items are still
        			    // written.
        			    bufferedWriter.write(tLogItem.toString2());
        			} catch (Throwable th5){};
        		}
    			
    			bufferedWriter.write("\n=================================================\n");
		    	bufferedWriter.write("<<< Application and SIP Service Log");
		    	bufferedWriter.write("\n=================================================\n");
		    	
    		}
    		else
    		{
				bufferedWriter.write("\n=================================================\n");
		    	bufferedWriter.write(SectionName.APPLICATION_LOG.toString());
		    	bufferedWriter.write("\n=================================================\n");
		    	
		    	Logger.writeLogIntoBufferedWriter(bufferedWriter);
    		}
    	}
    }	
		
	/**
	 * Writes the UNCAUGHT_EXCEPTION heading and the full stack trace. A null throwable writes
	 * nothing, and write errors are swallowed.
	 */
	private static void storeUncaughtException(final Throwable object, BufferedWriter bufferedWriter)
	{
		if (object != null)
		{
			try
			{
		    	bufferedWriter.write("\n=================================================\n");
		    	bufferedWriter.write(SectionName.UNCAUGHT_EXCEPTION.toString());
		    	bufferedWriter.write("\n=================================================\n");
		    	bufferedWriter.write(Log.getStackTraceString(object));
			} catch(Throwable th) {
				
			}
		}			
	}
	
	/**
	 * Writes the APPLICATION_INFO section, then DEVICE_INFO. A failure inside either helper
	 * becomes an error line plus stack trace within its section, while an IOException from the
	 * writer ends the method silently.
	 */
	private static void storeSystemDeviceApplicationInfo(LogsFinalizationReason reason, BufferedWriter bufferedWriter)
	{
		if (bufferedWriter != null)
		{
			try
			{
		    	bufferedWriter.write("\n=================================================\n");
		    	bufferedWriter.write(SectionName.APPLICATION_INFO.toString());
		    	bufferedWriter.write("\n=================================================\n");
				
				try
				{
					AppInfo.writeAppInfoIntoBufferedWriter(IxleVanApp.getContextRC(),bufferedWriter);
				} catch(Throwable th) {
					bufferedWriter.write("ERROR storing application information:");
					bufferedWriter.write(Log.getStackTraceString(th));
				}
					
		    	bufferedWriter.write("\n=================================================\n");
		    	bufferedWriter.write(SectionName.DEVICE_INFO.toString());
		    	bufferedWriter.write("\n=================================================\n");
		    	
				try
				{
					SystemInfo.writeSystemeInformationIntoBufferedWriter(bufferedWriter, IxleVanApp.getContextRC());					
				} catch(Throwable th) {
					bufferedWriter.write("ERROR storing system information:");
					bufferedWriter.write(Log.getStackTraceString(th));
				}
				
				} catch(IOException ioe){}
		}
	}
	
	/**
	 * Built from the external root directory, whereas the finalize paths get the logs path from
	 * LogFilesUtils.
	 */
	private static File getLogsDirectory()
	{
		return new File(com.ixlevan.android.utils.FileUtils.getExternalRootDirectory(), "logs");
	}
		
	private static String getThePathToTheLogsDirectory()
	{
		return LogFilesUtils.getThePathToTheLogsDirectory();
	}
	
	/**
	 * Errors from Logger.cleanup are swallowed.
	 */
	public static synchronized void cleanup()
	{
		try
		{
			Logger.cleanup();
		} catch (Exception e) {}
	}
	
	/**
	 * Each step runs even if an earlier one failed: empty the logs directory, clear the runtime
	 * log, run logcat -c. The last recorded error is thrown at the end. Example: if both the
	 * directory clean and exec fail, the exec IOException is thrown.
	 */
	public static synchronized void cleanupAllLogs() throws Exception
	{
		Exception error = null;
		
		File logsDir = getLogsDirectory();
						
		if (logsDir.exists())
		{
			try
			{
				FileUtils.cleanDirectory(logsDir);
			} catch (IOException ex) {
				MktLog.e("[RC]LoggingManager", "unable to clean logs " + logsDir.getAbsolutePath(), ex);
				error = ex;
			}
		}
			
		cleanup();
		
		String cmd = "logcat -c";
		
		Runtime myRuntime = Runtime.getRuntime();

		if (myRuntime != null)
		{
			try
			{
				// exec starts the command and returns without waiting for it to finish.
				myRuntime.exec(cmd);
			} catch (IOException e) {
				MktLog.e("[RC]LoggingManager", "Unable to clean logcat logs", e);
				error = e;
			}
		}
		
		if (error != null)
			throw error;
	}

    /**
     * Passes cleanup through to Logger.getCurrentLog and returns null if that throws.
     */
    public static final synchronized LogItem[] getCurrentLog(boolean cleanup)
    {
    	LogItem[] currentLog = null;
    	
        try
        {
        	currentLog = Logger.getCurrentLog(cleanup);
        } catch(Exception ex) {}
        
        return currentLog;
    }
	
    /**
     * Orders items by ascending timestamp; explicit comparison avoids the overflow that
     * subtracting timestamps could give.
     */
    private static class LogItemComparator implements Comparator<LogItem>
    {
        @Override
        public int compare(LogItem l, LogItem r)
        {
            return l.timestamp == r.timestamp ? 0 : l.timestamp < r.timestamp ? -1 : 1;
        }
    }
}
