/*
 * The byte array stream returns its internal buffer without copying, so the array can be longer
 * than the data; callers must use size() to know how many bytes are valid.
 */
package com.lorsatec.android.restapi.messaging;

import com.lorsatec.android.logging.MktLog;

import java.io.ByteArrayOutputStream;

public class RCMByteArrayOutputStream extends ByteArrayOutputStream {
	public RCMByteArrayOutputStream(int initialCapacity) {
		super(initialCapacity);
		
		MktLog.i("[RC]ByteArrayOutputStream", "Initialize RCMByteArrayOutputStream...");
	}
	
	/**
	 * Return the contents buffer directly instead of a copy.
	 */
	@Override
	public synchronized byte[] toByteArray() {
		return buf;
	}
}
