/*
 * Column lists for outbox queries: outbox row summaries, attachment-to-outbox links, recipient
 * rows joined with contact data, and a short list for display.
 */
package com.ixlevan.android.faxout;

public class OutBoxProjection
{
	/**
	 * 获取所有mail的，只含必要信息
	 */
	public static final String[] SUMMARY_PROJECTION =
	{
		"_id", "OUTBOX_ID", "SEND_STATUS", "CREATED", "COVER_PAGE_ID", "RESOLUTION", "QUEUE_SEQUENCE", "ERROR_CODE"
	};

	/**
	 * 和附件关联的摘要用
	 */
	public static final String[] ATT_OUTBOX_SUMMARY_PROJECTION =
	{
		"_id", "FK_ATT_ID", "FK_OUTBOX_ID", "ATT_SEQUENCE"
	};

	/**
	 * join to_phone和contacts用的projection
	 */
	public static final String[] TO_PHONE_SUMMARY_PROJECTION =
	{
		"_id", "FK_OUTBOX_ID", "CONTACT_ID", "LOOKUP_KEY", "DISPLAY_NAME", "NUMBER", "PHONE_DATA_ID", "FIRST_NAME", "LAST_NAME", "BIND_HAS_CONTACT", "BIND_IS_PERSONAL_CONTACT", "RCM_NUMBER_IS_VALID"
	};

	/**
	 * A subset of SUMMARY_PROJECTION's columns, in a different order.
	 */
	public static final String[] SHOW_OUTBOX_PROJECTION =
	{
		"_id", "OUTBOX_ID", "CREATED", "SEND_STATUS"
	};
}
