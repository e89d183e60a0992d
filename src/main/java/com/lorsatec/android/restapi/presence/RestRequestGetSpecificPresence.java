/*
 * GET request for the presence of one or more extensions, whose results are written into the
 * PresenceDataStore. The constructor chooses a mode and URL: no ids give the current user's path,
 * one id gives a single path, and several ids give a comma-joined path. onResponse buffers the
 * body and parses either one PresenceInfo or a PresenceList with a status per record. onCompletion
 * then stores the parsed infos and deletes ids whose records failed; on an HTTP error other than
 * 408 or 429 it deletes all requested ids. In every case that reaches the end, it notifies
 * listeners.
 */
package com.lorsatec.android.restapi.presence;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.lorsatec.android.restapi.presence.parsers.PresenceList;
import com.lorsatec.android.restapi.presence.parsers.ResponseRecordStatus;
import com.ixlevan.android.presence.PresenceDataStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

public class RestRequestGetSpecificPresence extends RestRequest {

    private static final RestRequest.HttpMethod HTTP_METHOD = RestRequest.HttpMethod.GET;

    /**
     * Holds the ids that were sent. In multi mode ids equal to 0 are removed, so index i lines up
     * with the i-th response status.
     */
    private Long[] mExtensionIds;
    private String mRequestUrlPath;

    private ArrayList<ResponseRecordStatus> mResponseStatusList;
    private HashMap<Long, PresenceInfo> mResponsePresenceInfos;
    /**
     * Filled only in multi mode, with ids whose record status is 400 or above, excluding 404.
     */
    private ArrayList<Long> mDeletedPresenceIds;

    /**
     * Set by the constructor and read in onResponse to choose between the single-object parser and
     * the list parser.
     */
    private int mQueryMode = 0; // 0:single  1:mulity

    public RestRequestGetSpecificPresence() {
        super(HTTP_METHOD, "[RC]RestRequestGetSpecificPresence",
                RestRequest.LogHttp.ALL, RestRequest.LogHttp.ALL);
        initDefault();
    }

    public RestRequestGetSpecificPresence(Long[] extensionIds) {
        super(HTTP_METHOD, "[RC]RestRequestGetSpecificPresence",
                RestRequest.LogHttp.ALL, RestRequest.LogHttp.ALL);

        // Null or empty input leaves mExtensionIds null and requests the default path for the
        // current extension.
        if (extensionIds == null || extensionIds.length == 0) {
            initDefault();
        } else {

            mExtensionIds = extensionIds;

            if (extensionIds.length == 1) {
                initSingle(extensionIds[0]);
            } else {
                initMulty(extensionIds);
            }
        }

    }

    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public void onResponse(Reader in, InputStream inStream,
            String respContentType, String respCharset, long size, Header[] respHeaders)
            throws IOException {
        MktLog.d("[RC]RestRequestGetSpecificPresence", "onResponse()...");

        // The whole body is read into memory and replayed from a StringReader so it can be logged
        // before it is parsed. Each line is re-terminated with '\n'.
        StringBuilder bodyBuf = new StringBuilder();
        BufferedReader reader = new BufferedReader(in);
        try {
            for (String strLine; (strLine = reader.readLine()) != null;) {
                bodyBuf.append(strLine).append('\n');
            }
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }

        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d("[RC]RestRequestGetSpecificPresence", bodyBuf.toString());
        }

        Reader sReader = new StringReader(bodyBuf.toString());

        if(mQueryMode == 0) {
            onResponseSingleMode(sReader);
        } else if(mQueryMode == 1) {
            onResponseMultyMode(sReader);
        }

    }

    @Override
    public void onCompletion() {
        MktLog.d("[RC]RestRequestGetSpecificPresence", "onCompletion()");

        int result = getResult();

        PresenceDataStore dataStore = PresenceDataStore.getInstance();

        if (dataStore == null) {
            return;
        }

        // Result 0 stores every parsed info. This branch relies on onResponse having filled
        // mResponsePresenceInfos.
        if (result == 0) {
            dataStore.setPresenceDatas(mResponsePresenceInfos.values());
            if (mDeletedPresenceIds != null && mDeletedPresenceIds.size() > 0) {

                dataStore.deletePresenceDatas(mDeletedPresenceIds
                        .toArray(new Long[mDeletedPresenceIds.size()]));
            }
        } else if (result == RestApiErrorCodes.HTTP_ERROR) {
            // request timeout or too many requests: keep the stored data
            if (getHttpCode() == 408 || getHttpCode() == 429) {
                return;
            }
            // Any other HTTP error removes every requested id from the store.
            dataStore.deletePresenceDatas(mExtensionIds);
        }

        // Reached on success, on HTTP errors other than 408 and 429, and on any other non-zero
        // result. That last case changes no data but still notifies.
        dataStore.notifyChange();

    }

    private void initDefault() {
        mQueryMode = 0;
        mRequestUrlPath = "/restapi/v1.0/account/~/extension/~/presence";
    }

    private void initSingle(long extensionId) {
        mQueryMode = 0;
        // Formatting a long with %s gives its decimal digits, so id 101 yields
        // .../extension/101/presence.
        mRequestUrlPath = String.format("/restapi/v1.0/account/~/extension/%s/presence",
                extensionId);
    }

    private void initMulty(Long[] extensionIds) {
        mQueryMode = 1;
        StringBuilder extIds = new StringBuilder();
        ArrayList<Long> requestedIds = new ArrayList<Long>();

        // Ids equal to 0 are skipped. mExtensionIds keeps only the requested ids, so the response
        // statuses match it by index.
        for (int i = 0; i < extensionIds.length; i++) {
            if (extensionIds[i] == 0) {
                continue;
            }
            extIds.append(extensionIds[i]).append(",");
            requestedIds.add(extensionIds[i]);
        }
        mExtensionIds = requestedIds.toArray(new Long[requestedIds.size()]);

        // Drops the trailing comma. For example, ids 101, 0, 102 give "101,102" and mExtensionIds
        // [101, 102]. If every id is 0 the builder stays empty and the path gets an empty id
        // segment.
        int lastcom = extIds.length() - 1;
        if (lastcom >= 0) {
            extIds.deleteCharAt(lastcom);
        } else {
            MktLog.e("[RC]RestRequestGetSpecificPresence", "initMulty --extenstionIds is nul");
        }

        mRequestUrlPath = String.format("/restapi/v1.0/account/~/extension/%s/presence",
                extIds.toString());
    }

    private void onResponseSingleMode(Reader in) throws IOException {

        JsonReader
                reader = new JsonReader(in);

        PresenceInfo mPresenceInfo = new PresenceInfo().parse(reader);

        mResponsePresenceInfos = new HashMap<Long, PresenceInfo>();
        // The map is keyed by the mailbox_id parsed from the response, not by the requested id.
        mResponsePresenceInfos.put(mPresenceInfo.mailbox_id, mPresenceInfo);

        try {
            reader.close();
        } catch (Throwable ignored) {
        }
    }


    private void onResponseMultyMode(Reader in) throws IOException {
        PresenceList mPresenceList = new PresenceList().parse(in);

        mResponseStatusList = mPresenceList.mResponseStatusList;
        mResponsePresenceInfos = new HashMap<Long, PresenceInfo>();
        mDeletedPresenceIds = new ArrayList<Long>();

        for (PresenceInfo presenceInfo : mPresenceList.mPresenceList) {
            mResponsePresenceInfos.put(presenceInfo.mailbox_id, presenceInfo);
        }

        // Statuses are matched to mExtensionIds by position. A 404 becomes a synthetic Offline
        // entry for that id, and any other status of 400 or above queues the id for deletion.
        for (int i = 0; i < mResponseStatusList.size(); i++) {
            ResponseRecordStatus status = mResponseStatusList.get(i);
            if (status.status == 404) { // not found
                PresenceInfo presenceInfo = new PresenceInfo();
                presenceInfo.mailbox_id = mExtensionIds[i];
                presenceInfo.presenceStatus = "Offline";
                mResponsePresenceInfos.put(presenceInfo.mailbox_id, presenceInfo);
            } else if (status.status >= 400) {
                mDeletedPresenceIds.add(mExtensionIds[i]);
            }
        }
    }

}
