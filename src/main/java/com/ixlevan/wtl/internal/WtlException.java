package com.ixlevan.wtl.internal;

/**
 * Exception type used by the WTL internal classes.
 * 
 */
public class WtlException extends Exception {

	/** Serial version. */
	private static final long serialVersionUID = -8814156628676112252L;

	/**
	 * Default constructor.
	 */
	WtlException() {
		// Constructors are package-private, so only classes in this package can create this
		// exception.
		super();
	}

	/**
	 * Constructor to initialize with description.
	 * 
	 * @param descr
	 *            the exception description.
	 */
	WtlException(String descr) {
		super(descr);
	}
}
