/*
 * Holds shared string constants in two nested groups: action, with names for inbox-enabled and
 * message-count events, and url, with short path names such as "messages" and "summary".
 */
package com.lornetra.talriLia.connect;

public class Constants {
	/**
	 * The nested classes are not static, but they hold only compile-time constants, so the values
	 * are read as Constants.action.X without an instance.
	 */
	public class action {
		public static final String CLINICAL_INBOX_ENABLED_CHANGED = "ClinicalInboxEnabledChanged";
		public static final String CLINICAL_INBOX_MESSAGE_COUNT = "ClinicalInboxMessageCount";
	};
	public class url {
		public static final String TALRILIA_CLINICAL_INBOX_URL_FLAG = "flag";
		public static final String TALRILIA_CLINICAL_INBOX_URL_SUMMARY = "summary";
		public static final String TALRILIA_CLINICAL_INBOX_URL_MESSAGES = "messages";
		public static final String TALRILIA_CLINICAL_INBOX_URL_ADDRESS_BOOK = "address_book";
		public static final String TALRILIA_CLINICAL_INBOX_URL_CARRIERS = "carriers";
		public static final String TALRILIA_CLINICAL_INBOX_URL_DIRECT_ADDRESS = "direct_address";
		public static final String TALRILIA_CLINICAL_INBOX_URL_DIRECT_ADDRESSES = "direct_addresses";
		public static final String TALRILIA_CLINICAL_INBOX_URL_FAMILY_MEMBERS = "family_members";
	};
}
