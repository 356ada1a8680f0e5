/*
 * Wraps the HealthVault Android service as a process-wide singleton and fetches the records of one
 * category. The constructor fills settings from HealthVaultConstants and initializes the service.
 * getThings re-initializes it with the same settings and sends a GetThings request filtered by the
 * category's type ids. It then streams the XML reply with a pull parser and attaches each parsed
 * Thing to the ThingType whose id matches. logout resets the service and clears the singleton, so
 * the next getInstance builds a new manager.
 */
package com.lornetra.talriLia.healthrecord.healthvault;

import android.app.Activity;

import com.lornetra.talriLia.healthrecord.healthvault.model.Category;
import com.lornetra.talriLia.healthrecord.healthvault.model.Thing;
import com.lornetra.talriLia.healthrecord.healthvault.model.ThingFieldData;
import com.lornetra.talriLia.healthrecord.healthvault.model.ThingType;
import com.microsoft.hsg.android.SharedPreferenceSettings;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.HealthVaultSettings;
import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.Connection;
import com.microsoft.hsg.HVAccessor;
import com.microsoft.hsg.HVException;
import com.microsoft.hsg.Request;
import com.microsoft.hsg.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HealthVaultManager {
	private static HealthVaultManager instance = null;
	private static HealthVaultService service;
	private HealthVaultSettings settings;

	/**
	 * Creates the manager only on the first call. Later activities are ignored until logout clears
	 * instance.
	 */
	public static HealthVaultManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new HealthVaultManager(activity);
		}
		return instance;
	}

	private HealthVaultManager(Activity activity) {
		// initialize settings
		settings = new SharedPreferenceSettings(activity);
		settings.setMasterAppId(HealthVaultConstants.MASTER_APP_ID);
		settings.setServiceUrl(HealthVaultConstants.SERVICE_URL);
		settings.setShellUrl(HealthVaultConstants.SHELL_URL);

		// initiate service
		HealthVaultService.initialize(this.getSettings());
		service = HealthVaultService.getInstance();

	}

	public HealthVaultService getService() {
		return service;
	}

	public HealthVaultSettings getSettings() {
		return settings;
	}

	// pull things in category
	public Category getThings(Category category, String userShellToken, String recordId) throws IOException,
			XmlPullParserException, HVException {
		// Clearing first means a type with no match in this reply ends with null things, not
		// results left from an earlier call. Callers must allow for null lists.
		ArrayList<ThingType> thingTypes = category.getThingTypes();

		// reset things
		for (int i = 0; i < thingTypes.size(); i++) {
			thingTypes.get(i).setThings(null);
		}
		// Same list object as thingTypes, so changes through either name are seen by both.
		ArrayList<ThingType> theThingTypes = category.getThingTypes();

		// set settings
		HealthVaultService.initialize(settings);
		// get connection
		Connection connection = HealthVaultService.getInstance().getConnection();

		// Builds one type-id element per ThingType in list order. For two types with ids A and B
		// it gives <info><group><filter><type-id>A</type-id><type-id>B</type-id></filter> followed
		// by the fixed format part.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("<info><group><filter>");
		for (int i = 0; i < theThingTypes.size(); i++) {
			sBuilder.append("<type-id>");
			sBuilder.append(theThingTypes.get(i).getTypeid());
			sBuilder.append("</type-id>");
		}
		sBuilder.append("</filter><format><section>core</section><xml>stt</xml></format></group></info>");
		// save data for request
		Request requestData = new Request();
		requestData.setMethodName("GetThings"); // method
		requestData.setMethodVersion("3"); // Method version
		requestData.setUserAuthToken(userShellToken); // userAuth token
		requestData.setRecordId(recordId); // record ID
		requestData.setInfo(sBuilder.toString());

		// initialize tranzaction
		HVAccessor transaction = new HVAccessor();
		// The reply is read from the same accessor after send, so a new HVAccessor per call keeps
		// responses from mixing.
		transaction.send(requestData, connection);
		// get request response
		Response soapResponse = transaction.getResponse();

		try {
			// create Pull instance and set input
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(soapResponse.getInputStream(), "utf8");

			// These calls follow the element order the reply must have: response, then status
			// (skipped whole), then wc:info, then group.
			XmlUtils.nextStartTag(parser, "response");
			XmlUtils.nextStartTag(parser, "status");
			XmlUtils.skipSubTree(parser);
			XmlUtils.nextStartTag(parser, "wc:info");
			// get things info
			String tempTypeId = null;
			String tempName = "";
			String tempDesctiption = "";
			String tempWhat = "";
			String tempWhen = "";
			ArrayList<ThingFieldData> thingData = new ArrayList<ThingFieldData>();

			XmlUtils.nextStartTag(parser, "group");
			// Every child of group that is not a thing element is skipped with its whole subtree.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if ("thing".equals(parser.getName())) {
					int startDepth = parser.getDepth();

					// The loop ends at the thing's end tag, because nextTag then returns END_TAG.
					while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > startDepth) {
						if ("data-xml".equals(parser.getName())) {
							int thingDepth = parser.getDepth();
							// The values are reset for each direct child of data-xml. If there are
							// several children, only the last one's name and fields survive, while
							// tempTypeId keeps any earlier value when the last child lacks
							// wc-typeid.
							while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > thingDepth) {

								tempName = "";
								tempDesctiption = "";
								tempWhat = "";
								tempWhen = "";
								thingData = new ArrayList<ThingFieldData>();

								int attrCount = parser.getAttributeCount();

								for (int i = 0; i < attrCount; i++) {
									if (parser.getAttributeName(i).equals("wc-typeid")) {
										tempTypeId = parser.getAttributeValue(i);
									}

									if (parser.getAttributeName(i).equals("name")) {
										tempName = parser.getAttributeValue(i);
									}

									if (parser.getAttributeName(i).equals("description")) {
										tempDesctiption = parser.getAttributeValue(i);
									}

									if (parser.getAttributeName(i).equals("what")) {
										tempWhat = parser.getAttributeValue(i);
									}

									if (parser.getAttributeName(i).equals("when")) {
										tempWhen = parser.getAttributeValue(i);
									}

									// "wc-" attributes are service metadata, not thing fields
									if (!parser.getAttributeName(i).trim().startsWith("wc-")) {
										// name, description, what and when are also kept as fields
										// here, so the data holds every attribute without the wc-
										// prefix, in document order.
										ThingFieldData data = new ThingFieldData(parser.getAttributeName(i), parser
												.getAttributeValue(i));
										thingData.add(data);
									}

								}

								// Skipping the subtree puts the next nextTag on a sibling or on
								// data-xml's end tag. A child named wc:info is not skipped.
								if (!"wc:info".equals(parser.getName())) {
									XmlUtils.skipSubTree(parser);
								}
							}

							// Label fallback is name, then description, then what, then when, then
							// a single space. For example, an empty name and description with
							// what="Flu shot" gives "Flu shot".
							if (tempName.trim().length() == 0) {
								tempName = tempDesctiption;
							}
							if (tempName.trim().length() == 0) {
								tempName = tempWhat;
							}
							if (tempName.trim().length() == 0) {
								tempName = tempWhen;
							}
							if (tempName.trim().length() == 0) {
								tempName = " ";
							}
							// A thing whose type id was not requested is dropped. A duplicated id
							// in the category adds a separate Thing, sharing the same data list,
							// to each matching type.
							for (int i = 0; i < theThingTypes.size(); i++) {
								if (tempTypeId.equals(theThingTypes.get(i).getTypeid())) {
									Thing thing = new Thing();
									thing.setName(tempName);
									thing.setData(thingData);
									thing.setTypeId(tempTypeId);

									ArrayList<Thing> things = theThingTypes.get(i).getThings();
									// Null after the reset at the start, so the first match for a
									// type creates its list.
									if (things == null) {
										things = new ArrayList<Thing>();
									}
									things.add(thing);
									theThingTypes.get(i).setThings(things);

								}
							}

						} else {
							XmlUtils.skipSubTree(parser);
						}
					}
				} else {
					XmlUtils.skipSubTree(parser);
				}
			}

			// The list was filled in place, so this stores the same list. The caller's own
			// category object is returned.
			category.setThingTypes(theThingTypes);
			return category;

			// catch exceptions
		} catch (XmlPullParserException e) {
			throw e;
		}
	}

	/**
	 * service is static, so a getService result read earlier becomes null after this. The next
	 * getInstance builds a manager with fresh settings.
	 */
	public void logout() {
		service.reset();
		service = null;
		instance = null;
	}

}
