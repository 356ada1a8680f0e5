package com.lornetra.talriLia.healthrecord.healthvault;

import android.app.Activity;

import com.lornetra.talriLia.healthrecord.healthvault.model.Category;
import com.lornetra.talriLia.healthrecord.healthvault.model.Thing;
import com.lornetra.talriLia.healthrecord.healthvault.model.ThingFieldData;
import com.lornetra.talriLia.healthrecord.healthvault.model.ThingType;
import com.microsoft.hsg.android.c;
import com.microsoft.hsg.android.d;
import com.microsoft.hsg.android.e;
import com.microsoft.hsg.android.j;
import com.microsoft.hsg.b;
import com.microsoft.hsg.g;
import com.microsoft.hsg.o;
import com.microsoft.hsg.r;
import com.microsoft.hsg.s;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Process-wide singleton; the activity passed on first use configures settings, and later
 * activities are ignored until logout clears the instance.
 */
public class HealthVaultManager {
	private static HealthVaultManager instance = null;
	private static d service;
	private e settings;

	/**
	 * Not synchronized, so two threads calling this first could each create a manager.
	 */
	public static HealthVaultManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new HealthVaultManager(activity);
		}
		return instance;
	}

	private HealthVaultManager(Activity activity) {
		// initialize settings
		settings = new c(activity);
		settings.a(HealthVaultConstants.MASTER_APP_ID);
		settings.b(HealthVaultConstants.SERVICE_URL);
		settings.c(HealthVaultConstants.SHELL_URL);

		// initiate service
		d.a(this.getSettings());
		service = d.a();

	}

	public d getService() {
		return service;
	}

	public e getSettings() {
		return settings;
	}

	// pull things in category
	public Category getThings(Category category, String userShellToken, String recordId) throws IOException,
			XmlPullParserException, o {
		ArrayList<ThingType> thingTypes = category.getThingTypes();

		// reset things
		for (int i = 0; i < thingTypes.size(); i++) {
			thingTypes.get(i).setThings(null);
		}
		ArrayList<ThingType> theThingTypes = category.getThingTypes();

		// set settings
		d.a(settings);
		// get connection
		b connection = d.a().e();

		StringBuilder sBuilder = new StringBuilder();
		// One type-id per type in the category; for example Conditions yields two filters, Allergy
		// and Condition.
		sBuilder.append("<info><group><filter>");
		for (int i = 0; i < theThingTypes.size(); i++) {
			sBuilder.append("<type-id>");
			sBuilder.append(theThingTypes.get(i).getTypeid());
			sBuilder.append("</type-id>");
		}
		sBuilder.append("</filter><format><section>core</section><xml>stt</xml></format></group></info>");
		// save data for request
		r requestData = new r();
		requestData.b("GetThings"); // method
		requestData.c("3"); // Method version
		requestData.e(userShellToken); // userAuth token
		requestData.d(recordId); // record ID
		requestData.a(sBuilder.toString());

		// initialize tranzaction
		g transaction = new g();
		transaction.a(requestData, connection);
		// get request response
		s soapResponse = transaction.a();

		try {
			// create Pull instance and set input
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(soapResponse.a(), "utf8");

			// Walks the envelope down to the info element, where the group of returned things
			// starts.
			j.a(parser, "response");
			j.a(parser, "status");
			j.a(parser);
			j.a(parser, "wc:info");
			// get things info
			String tempTypeId = null;
			String tempName = "";
			String tempDesctiption = "";
			String tempWhat = "";
			String tempWhen = "";
			ArrayList<ThingFieldData> thingData = new ArrayList<ThingFieldData>();

			j.a(parser, "group");
			// Loops over group children; anything other than thing is skipped whole.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if ("thing".equals(parser.getName())) {
					int startDepth = parser.getDepth();

					// The depth check stops at the end of the current thing so the next sibling is
					// handled by the outer loop.
					while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > startDepth) {
						if ("data-xml".equals(parser.getName())) {
							int thingDepth = parser.getDepth();
							while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > thingDepth) {

								// Fields are reset for each child of data-xml, so only the last
								// child's attributes survive to build the thing.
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
										ThingFieldData data = new ThingFieldData(parser.getAttributeName(i), parser
												.getAttributeValue(i));
										thingData.add(data);
									}

								}

								if (!"wc:info".equals(parser.getName())) {
									j.a(parser);
								}
							}

							// Display name falls back name, description, what, when, then a single
							// space so it is never empty.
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
							for (int i = 0; i < theThingTypes.size(); i++) {
								// Throws NullPointerException if no child carried a wc-typeid
								// attribute; a type id not in this category adds nothing.
								if (tempTypeId.equals(theThingTypes.get(i).getTypeid())) {
									Thing thing = new Thing();
									thing.setName(tempName);
									thing.setData(thingData);
									thing.setTypeId(tempTypeId);

									ArrayList<Thing> things = theThingTypes.get(i).getThings();
									if (things == null) {
										things = new ArrayList<Thing>();
									}
									things.add(thing);
									theThingTypes.get(i).setThings(things);

								}
							}

						} else {
							j.a(parser);
						}
					}
				} else {
					j.a(parser);
				}
			}

			category.setThingTypes(theThingTypes);
			return category;

			// catch exceptions
		} catch (XmlPullParserException e) {
			throw e;
		}
	}

	/**
	 * Drops both the service and the singleton, so the next getInstance rebuilds everything from a
	 * fresh activity.
	 */
	public void logout() {
		service.c();
		service = null;
		instance = null;
	}

}
