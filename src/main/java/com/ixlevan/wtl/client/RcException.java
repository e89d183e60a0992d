/*
 * Checked exception declared by PhoneManager.createCall, with an optional detail message.
 */
package com.ixlevan.wtl.client;

public class RcException extends Exception {

	private static final long serialVersionUID = -6856248938320490944L;
	
	public RcException() {
		super();
	}
	
	public RcException(String msg) {
		super(msg);
	}

}
