/*
 * Checked exception whose four constructors pass their message and cause straight to Exception, so
 * it carries no data of its own.
 */
package com.lorsatec.api.xml;

public class WrongXmlSource extends Exception {

	public WrongXmlSource() {
		super();
	}
	
	public WrongXmlSource(String message) {
		super(message);
	}
	
	public WrongXmlSource(Throwable cause) {
		super(cause);
	}

	
	public WrongXmlSource(String message, Throwable cause) {
		super(message, cause);
	}
}
