/*
 * Reads one page of call-log search results from a streaming JSON reader into a record list plus
 * paging and navigation metadata, then checks that metadata. parse consumes one JSON object. It
 * hands each record to CallLogInfo.parse, and the paging and navigation objects to their own
 * static readers. validation inspects whichever response is passed in, not necessarily this
 * instance.
 */
package com.lorsatec.android.restapi.calllog.parses;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestRequestNavigation;
import com.lorsatec.android.restapi.RestRequestPaging;

import java.io.IOException;
import java.util.ArrayList;

public class CallLogFilterResponse {

    private static final String TAG = "[RC]CallLogFilterResponse";

    public RestRequestPaging paging;
    public RestRequestNavigation navigation;
    /**
     * Created in the constructor and only appended to by parse, so calling parse twice on one
     * instance accumulates the records of both pages.
     */
    public ArrayList<CallLogInfo> mCallLogList; //result call log list

    public CallLogFilterResponse() {
        mCallLogList = new ArrayList<CallLogInfo>();
    }

    public CallLogFilterResponse parse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("records")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    mCallLogList.add(new CallLogInfo().parse(reader));
                }
                reader.endArray();

            }else if (name.equals("paging")) {
                paging =  RestRequestPaging.onPagingElementResponse(reader);
            }else if (name.equals("navigation")) {
                navigation = RestRequestNavigation.onNavigationElementResponse(reader);
            }else{
                // Unknown keys must have their value consumed, otherwise the next nextName call
                // would hit the unread value instead of a name.
                reader.skipValue();
                MktLog.i(TAG, "Unknown/unprocessed item " + name);
            }
        }
        reader.endObject();
        return this;
    }

    /**
     * Returns true only when paging shows page 1, perPage is positive, the page holds at least
     * perPage records, and navigation carries a non-empty nextPage. Every failing case logs under
     * the caller-supplied function name and returns false.
     */
    public boolean validation(CallLogFilterResponse response, String function){
        boolean isValid = true;
        if(response == null){
            isValid = false;
            MktLog.e(TAG,function + ".validation: page info is null");
        }else{
            if(response.paging == null){
                isValid = false;
                MktLog.e(TAG,function + ".validation: paging info is null");
            }else{
                if(response.paging.page == 1 && response.paging.page > 0) {
                    if(response.paging.perPage > 0) {
                        // Inclusive range size: pageStart 0 and pageEnd 99 give 100, which passes
                        // for perPage 100, while pageEnd 49 gives 50 and fails.
                        int leftSize = (response.paging.pageEnd - response.paging.pageStart) + 1;
                        if(leftSize < response.paging.perPage){
                            isValid = false;
                            MktLog.e(TAG,function + ".validation: total elements less than "+response.paging.perPage);
                        }else if(response.navigation == null || TextUtils.isEmpty(response.navigation.nextPage)){
                            isValid = false;
                            MktLog.e(TAG,function + ".onCompletion: navigation is null or nextPage is null/empty.");
                        }
                    }else{
                        MktLog.e(TAG,function + ".validation: perPage is negative or zero ");
                        isValid = false;
                    }
                }else{
                    isValid = false;
                    MktLog.e(TAG,function + ".validation: invalid page " + response.paging.page);
                }
            }
        }
        return isValid;
    }
}
