/*
 * Stores log lines through Logger under the fixed [RC]Native tag, and only when
 * BUILD.TRACES_TO_LOGCAT_ENABLED is set.
 */
package com.lorsatec.android.logging;

import com.lorsatec.android.config.BUILD;

public class NtvLog
{
	static final String TAG = "[RC]Native"; 
		
	@SuppressWarnings("unused")
	public static void postLog(int type, int level, String MSG)
	{
		if (BUILD.TRACES_TO_LOGCAT_ENABLED)
		{

			// Type 0 stores a MARKET item and type 1 a QA item; any other type is dropped. level
			// is converted through LogItem.LogLevel.getLevel.
			switch(type)
			{
				case 0:
					Logger.newItem(LogItem.LogType.MARKET, LogItem.LogLevel.getLevel(level), TAG, MSG);
					break;
					
				case 1:
					Logger.newItem(LogItem.LogType.QA, LogItem.LogLevel.getLevel(level), TAG, MSG);
					break;
			}
		}
	}
}
