/*
 * Declares one operation that returns the tag name string an implementing serializable object
 * reports.
 */
package com.lorsatec.api.xml;

public interface IXmlSerializableObject {
	public String getTagName();
}
