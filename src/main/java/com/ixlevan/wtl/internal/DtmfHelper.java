/*
 * Sends DTMF strings by wrapping them in a DtmfActionCommand intent and running it through the
 * service helper taken from WtlInstance when the class loads. Each constructor call refills the
 * shared static DTMF_CODES map, overwriting the same twelve keys, so the map stays empty until the
 * first instance exists.
 */
package com.ixlevan.wtl.internal;

import android.content.Intent;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;
import com.ixlevan.wtl.service.command.DtmfActionCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * Used for RFC2833 DTMF sending.
 *
 *
 */
public class DtmfHelper {

    public static int DTMF_PAYLOAD_TYPE = 101;

    public static final int TIMEOUT = 160;
    final static String DTMF_RECORD = "*9";

    private static RcTelephonyServiceHelper serviceHelper = WtlInstance.getServiceHelper();

    public static final Map<Integer, Integer> DTMF_CODES = new HashMap<Integer, Integer>();

    DtmfHelper() {

        initDtmfCodes();
    }

    public void record() {

        return;
    }

    public void park() {

        return;
    }

    public void sendDtmf(String dtmf) {

	int requestId = serviceHelper.createId();
	Intent intent = serviceHelper.createIntent(WtlInstance.getContext(),
		new DtmfActionCommand(dtmf), requestId);
	serviceHelper.runRequest(requestId, intent);
    }

    private void initDtmfCodes() {

	// Keys are character codes, so '*' (42) maps to event 10 and '#' (35) maps to 11. Each digit
	// maps to its own value.
	DTMF_CODES.put((int) '0', 0);
	DTMF_CODES.put((int) '1', 1);
	DTMF_CODES.put((int) '2', 2);
	DTMF_CODES.put((int) '3', 3);
	DTMF_CODES.put((int) '4', 4);
	DTMF_CODES.put((int) '5', 5);
	DTMF_CODES.put((int) '6', 6);
	DTMF_CODES.put((int) '7', 7);
	DTMF_CODES.put((int) '8', 8);
	DTMF_CODES.put((int) '9', 9);
	DTMF_CODES.put((int) '*', 10);
	DTMF_CODES.put((int) '#', 11);
    }

}
