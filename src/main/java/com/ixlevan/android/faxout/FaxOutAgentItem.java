/*
 * Plain mutable holder for one fax recipient, whose five fields FaxOutAgent copies one to one into
 * the fax screen's intent extras.
 */
package com.ixlevan.android.faxout;

public class FaxOutAgentItem {

	public long contact_id;
	public String lookup_key;
	public long phone_id;
	public String to_number;
	public String name;
}
