/*
 * Chooses between two call-log back ends when asked and declares the operations both must
 * implement. getInstance reads the call-log REST flag for the app context on every call, so a
 * change to that setting takes effect at the next lookup. Callers then work only through the
 * abstract methods, each of which returns a RestApiResult.
 */
package com.lorsatec.android.restapi;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.calllog.CallLogAPIRest;
import com.lorsatec.android.restapi.calllog.CallLogAPISync;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.UserInfo;

public abstract class CallLogAPI {

    /**
     * Logs which path was chosen, then returns that back end's own getInstance result; nothing is
     * cached at this level.
     */
    public static CallLogAPI getInstance() {
        CallLogAPI callLogAPI;
        if (UserInfo.isCallLogRestApiEnabled(IxleVanApp.getContextRC())) {
            MktLog.i("[RC]CallLogAPI", "Fetch Call Logs via REST ...");
            callLogAPI = CallLogAPIRest.getInstance();
        } else {
            MktLog.i("[RC]CallLogAPI", "Fetch Call Logs via JEDI ...");
            callLogAPI = CallLogAPISync.getInstance();
        }

        return callLogAPI;
    }

    public abstract RestApiResult refreshCallLogAutomatically(Context context, int baseCount, int historicalLimitTime);

    public abstract RestApiResult refreshHistoricalCallLog(Context context, int baseCount, int batchCount, int historicalLimitTime);

    public abstract RestApiResult refreshNewCallLog(Context context, int baseCount, int batchCount, int lastSyncedLogTime);

    public abstract RestApiResult getCallLogList(Context context, int batchCount, int typeMask);

    public abstract RestApiResult getAdminCallLogList(Context context, int batchCount, int offset);

    public abstract RestApiResult deleleCallLogByFilter(Context context, int callLogFilter);


}
