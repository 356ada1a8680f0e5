/*
 * Shared base for the clinical inbox screens, holding the extra keys and request codes they pass
 * through intents and results. Each key is namespaced with the full class name. An automatic
 * logout is handled here for every subclass: the parent's logout handling runs, then a logout
 * message dialog appears that finishes the screen.
 */
package com.lornetra.talriLia.view.inbox;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.TalriliaUser;

public class ClinicalInboxBaseActivity extends TalriliaBaseActivity
{
	public static final String BUNDLE_MESSAGE_ID = "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE_ID";	
	public static final String BUNDLE_REPLY_ID = "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_REPLY_ID";
	public static final String BUNDLE_MESSAGE_READ =  "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE_READ";
	public static final String BUNDLE_FORWARD_ID =  "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_FORWARD_ID";
	public static final String BUNDLE_MESSAGE_DELETED =  "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE_DELETED";
	public static final String BUNDLE_MESSAGE = "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE";
	
	public static final String BUNDLE_TO = "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_TO";
	public static final String BUNDLE_SUBJECT = "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_SUBJECT";
		
	public static final String BUNDLE_CANCELED_LOGIN = "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_CANCELED_LOGIN";
	
	/**
	 * These request codes tell which child screen a returned result belongs to, and each of the
	 * four values is distinct.
	 */
	public static final int REQUEST_CODE_ATTACHMENT = 4;
	public static final int REQUEST_CODE_MESSAGE_DETAIL = 1;
	public static final int REQUEST_CODE_DIRECT_ADDRESS_SHOW = 2;
	public static final int REQUEST_CODE_COMPOSE = 3;

	@Override
	public void onAutoAccountLogout(TalriliaUser user) 
	{
		super.onAutoAccountLogout(user);
		showSimpleMessageDialogAndFinish(R.string.logout, R.string.auto_logout_message);
	}
	
}
