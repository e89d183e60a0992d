/*
 * A singleton CallLogAPI in which every operation logs its own name under one tag and returns a
 * RestApiResult with code -1, without using the context or any argument. All six overrides go
 * through the private helper unsupported, so they behave alike, nothing is thrown, and no state is
 * kept between calls.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.RestApiResult;

/**
 * The call log backend of the legacy (JEDI) service, which CallLogAPI picks when the REST call log
 * is off for the user. The app turns it on for everyone (UserInfo.isCallLogRestApiEnabled), and the
 * legacy call log protocol is not part of this project, so every call fails at once with -1, as
 * MsgApiMsgSync does for the operations it lacks.
 */
public class CallLogAPISync extends CallLogAPI {

    private static final String TAG = "[RC]CallLogAPISync";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this one object.
     */
    private static final CallLogAPISync sInstance = new CallLogAPISync();

    private CallLogAPISync() {
    }

    public static CallLogAPISync getInstance() {
        return sInstance;
    }

    /**
     * Builds a new result on each call; callers see the failure only through its code of -1.
     */
    private RestApiResult unsupported(String operation) {
        MktLog.e(TAG, operation + "(): the legacy call log is not supported");
        return new RestApiResult(-1);
    }

    @Override
    public RestApiResult refreshCallLogAutomatically(Context context, int baseCount, int historicalLimitTime) {
        return unsupported("refreshCallLogAutomatically");
    }

    @Override
    public RestApiResult refreshHistoricalCallLog(Context context, int baseCount, int batchCount, int historicalLimitTime) {
        return unsupported("refreshHistoricalCallLog");
    }

    @Override
    public RestApiResult refreshNewCallLog(Context context, int baseCount, int batchCount, int lastSyncedLogTime) {
        return unsupported("refreshNewCallLog");
    }

    @Override
    public RestApiResult getCallLogList(Context context, int batchCount, int typeMask) {
        return unsupported("getCallLogList");
    }

    @Override
    public RestApiResult getAdminCallLogList(Context context, int batchCount, int offset) {
        return unsupported("getAdminCallLogList");
    }

    @Override
    public RestApiResult deleleCallLogByFilter(Context context, int callLogFilter) {
        return unsupported("deleleCallLogByFilter");
    }
}
