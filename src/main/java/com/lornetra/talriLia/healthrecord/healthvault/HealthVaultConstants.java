/*
 * Holds the fixed values that the HealthVault client reads: the app id and the two service
 * endpoints, a few string keys, and a builder for the category tree that the record screens walk.
 * getCategories builds new Category, ThingType and list objects on every call. A caller such as
 * HealthVaultManager.getThings can therefore fill in things on one result without touching
 * another.
 */
package com.lornetra.talriLia.healthrecord.healthvault;

import com.lornetra.talriLia.healthrecord.healthvault.model.Category;
import com.lornetra.talriLia.healthrecord.healthvault.model.ThingType;

import java.util.ArrayList;

public class HealthVaultConstants {
	/**
	 * HealthVaultManager's constructor copies these three values into its settings before it
	 * initializes the service.
	 */
	public static final String MASTER_APP_ID = "YOUR_HEALTHVAULT_APP_ID";
	public static final String SHELL_URL = "https://account.healthvault.com";
	public static final String SERVICE_URL = "https://platform.healthvault.com/platform/wildcat.ashx";

	public static final String APP_NAME = "MyHealthRecord";
	public static final String APP_LOG = "MyHealthRecordLog";

	public static final String EULA = "Conditions_Accept";

	// hv categories
	public static ArrayList<Category> getCategories() {
		ArrayList<Category> categories = new ArrayList<Category>();
		// These two locals are reassigned in every block. The new ArrayList made each time keeps
		// the categories from sharing one type list.
		Category category;
		ArrayList<ThingType> thingTypes;

		// Conditions
		category = new Category("Conditions", "conditions");
		thingTypes = new ArrayList<ThingType>();
		thingTypes.add(new ThingType("52bf9104-2c5e-4f1f-a66d-552ebcc53df7", "Allergy"));
		thingTypes.add(new ThingType("7ea7a1f9-880b-4bd4-b593-f5660f20eda8", "Condition"));
		category.setThingTypes(thingTypes);
		categories.add(category);

		// Health History
		category = new Category("Health History", "health_history");
		thingTypes = new ArrayList<ThingType>();
		thingTypes.add(new ThingType("4a04fcc8-19c1-4d59-a8c7-2031a03f21de", "Family History"));
		thingTypes.add(new ThingType("cd3587b5-b6e1-4565-ab3b-1c3ad45eb04f", "Immunization"));
		thingTypes.add(new ThingType("df4db479-a1ba-42a2-8714-2b083b88150f", "Procedure"));
		category.setThingTypes(thingTypes);
		categories.add(category);

		// Measurements
		category = new Category("Measurements", "measurements");
		thingTypes = new ArrayList<ThingType>();
		thingTypes.add(new ThingType("879e7c04-4e8a-4707-9ad3-b054df467ce4", "Blood Glucose Measurement"));
		thingTypes.add(new ThingType("ca3c57f4-f4c1-4e15-be67-0a3caf5414ed", "Blood Pressure Measurement"));
		thingTypes.add(new ThingType("40750a6a-89b2-455c-bd8d-b420a4cb500b", "Height Measurement"));
		thingTypes.add(new ThingType("5800eab5-a8c2-482a-a4d6-f1db25ae08c3", "Lab Test Results"));
		thingTypes.add(new ThingType("5d8419af-90f0-4875-a370-0f881c18f6b3", "Peak Flow Measurement"));
		thingTypes.add(new ThingType("3d34d87e-7fc1-4153-800f-f56592cb0d17", "Weight Measurement"));
		category.setThingTypes(thingTypes);
		categories.add(category);

		// Medications
		category = new Category("Medications", "medications");
		thingTypes = new ArrayList<ThingType>();
		thingTypes.add(new ThingType("30cafccc-047d-4288-94ef-643571f7919d", "Medication"));
		category.setThingTypes(thingTypes);
		categories.add(category);

		// Personal Profile
		category = new Category("Personal Profile", "profile");
		thingTypes = new ArrayList<ThingType>();
		thingTypes.add(new ThingType("822a5e5a-14f1-4d06-b92f-8f3f1b05218f", "Advance Directive"));
		thingTypes.add(new ThingType("3b3e6b16-eb69-483c-8d7e-dfe116ae6092", "Basic Demographic Information"));
		thingTypes.add(new ThingType("25c94a9f-9d3d-4576-96dc-6791178a8143", "Emergency or Provider Contact"));
		thingTypes.add(new ThingType("162dd12d-9859-4a66-b75f-96760d67072b", "Personal Contact Information"));
		thingTypes.add(new ThingType("92ba621e-66b3-4a01-bd73-74844aed4f5b", "Personal Demographic Information"));
		category.setThingTypes(thingTypes);
		categories.add(category);

		// Custom Data
		category = new Category("Custom Data", "custom");
		thingTypes = new ArrayList<ThingType>();
		thingTypes.add(new ThingType("e75fa095-31ed-4b30-b5f7-463963b5e734", "Group Membership Activity"));
		category.setThingTypes(thingTypes);
		categories.add(category);

		// Things on each type are left unset here; they stay unset until getThings assigns them.
		return categories;
	}
}
