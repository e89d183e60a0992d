/*
 * Declares one operation that returns the tag name string an implementing parse handler reports.
 */
package com.lorsatec.api.xml;

public interface IXmlParsingObject {
	public String getTagName();
}
