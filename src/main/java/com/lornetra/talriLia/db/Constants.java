/*
 * Collects the fixed strings and numbers that the database code shares. These cover file names and
 * the database directory, version values, and the names for initialization broadcasts and their
 * extras. They also cover SQLite table and column names, grouped by one prefix per table, and
 * integer codes for sorting, carriers, search kinds and term categories. Nothing here holds state.
 * What matters is each value: changing a string changes the table, column or text it names, while
 * renaming a constant leaves that text unchanged.
 */
package com.lornetra.talriLia.db;

import android.content.Context;

/**
 * Fields declared in an interface are implicitly public, static and final, so the fields below
 * without modifiers are as visible as those marked public. Classes nested in an interface are
 * likewise implicitly public and static.
 */
public interface Constants {

	class database {
		/**
		 * A bare file name, not a path. The medical terms task appends it, plus ".tmp", to the
		 * directory from getDatabasePath.
		 */
		public static final String MEDICAL_TERMS_DATABASE_NAME = "medical_terms.db";
		public static final String MEDICAL_TERMS_DB_VERSION_KEY = "medical_terms_database_version";

		/**
		 * Besides naming the main database file, this name is what getDatabasePath passes to
		 * Context.getDatabasePath. That call only builds a File, so the directory can be found
		 * before this database exists.
		 */
		public static final String MAIN_DATABASE_NAME = "lornetra.talrilia.db";

		/**
		 * Held as a double rather than an int, so fractional versions such as 5.7 can be written,
		 * and any comparison against it is a floating-point comparison.
		 */
		public static final double DB_VERSION = 5.7;
		/**
		 * The app's private database directory (where openOrCreateDatabase and SQLiteOpenHelper
		 * put their files), with a trailing slash so a file name can be appended directly; a
		 * package "a.b" on the device's first user gives "/data/data/a.b/databases/".
		 */
		public static final String getDatabasePath(Context context) {
	        // getParent strips the file name and leaves only the directory. Because
	        // MAIN_DATABASE_NAME is used just to locate that directory, the medical terms temp
	        // file ends up beside the main database too.
	        return String.format("%s/", context.getDatabasePath(MAIN_DATABASE_NAME).getParent());
	    }
	}

	/**
	 * The three action strings pair with the three callbacks of DatabaseInitializationListener:
	 * progress update, completion and error.
	 */
	class action {
		public static final String DATABASE_INITIALIZATION_UPDATE = "database_initialization_update";
		public static final String DATABASE_INITIALIZATION_COMPLETE = "database_initialization_complete";
		public static final String DATABASE_INITIALIZATION_ERROR = "database_initialization_error";
	}

	/**
	 * The three extra keys match the arguments of onUpdateDatabaseInitializationProgress in order:
	 * database name, current count and total count. The class is final, so it can't be extended.
	 */
	final static class extra {
		public final static String DATABASE_NAME = "DATABASE_NAME";
		public final static String DATABASE_PROGRESS_COUNT = "DATABASE_PROGRESS_COUNT";
		public final static String DATABASE_PROGRESS_TOTAL = "DATABASE_PROGRESS_TOTAL";
	}

	public static final String DB_VERSION_COLUMN = "db_version";
	public static final String TALRILIA_VERSION_COLUMN = "talrilia_version";
	public static final String DB_JOINED = "database_joined";

	/**
	 * The sort codes are not contiguous: no constant here has the value 2. They therefore can't
	 * stand in for positions in a four-entry list.
	 */
	final static int SORT_BY_FEATURED = 0;
	final static int SORT_BY_DISTANCE = 1;
	final static int SORT_BY_ADVANCED = 3;
	final static int SORT_BY_NETWORK = 4;

	/**
	 * These are compile-time constants, so Java copies their values into every class that uses
	 * them, and changing one means recompiling those classes as well. The same holds for every
	 * string and int constant in this interface.
	 */
	final static int TALRILIA_CARRIER = 570;
	final static int INNOVATION_HEALTH_CARRIER = 785;
	final static int INNOVATION_HEALTH_FAIRFAX_CARRIER = 787;
	final static int AETNA_CARRIER = 33;
	final static int AETNA_DENTAL_CARRIER = 63;

	/**
	 * The search kinds run from 0 to 5 with no gaps, unlike the sort codes above.
	 */
	final static int SEARCH_PHYSICIANS = 0;
	final static int SEARCH_FACILITIES = 1;
	final static int SEARCH_PROVIDERS_SYMPTOMS = 2;
	final static int SEARCH_PHYSICIANS_SUBSPECIALTY = 3;
	final static int SEARCH_PHYSICIANS_SYMPTOMS = 4;
	final static int SEARCH_ADVICE_LINES = 5;

	/**
	 * The categories start at 1, so none of them equals 0, the default value of an uninitialized
	 * int field.
	 */
	final static int CATEGORY_SYMPTOM = 1;
	final static int CATEGORY_DISEASE = 2;
	final static int CATEGORY_PROCEDURE = 3;
	final static int CATEGORY_MEDICATION = 4;
	final static int CATEGORY_SPECIALTY = 5;

	final static String MEMBER_ID = "insurance_carrier_member_id";
	/**
	 * "_id" is the row-id column name that Android's CursorAdapter requires. Many per-table *_ID
	 * constants below reuse the same string.
	 */
	final static String ID = "_id";
	final static String NAME = "name";
	final static String GROUP_PLAN = "insurance_carrier_group_number";
	final static String PLAN_ID = "insurance_carrier_plan_id";
	final static String CARRIER_ID = "insurance_carrier_id";
	final static String EMPLOYER_ID = "employer_id";
	final static String DEVICE_ID = "device_id";

	/**
	 * From here on, each block starts with a *_TABLE name followed by that table's columns under
	 * the same prefix. One column string can appear in several tables; for example,
	 * "chief_complaint_id" is the value of BAS_CC_ID, DD_CC_ID and SYM_CC_ID.
	 */
	final static String BAS_TABLE = "body_areas_symptoms";
	final static String BAS_BA_ID = "body_area_id";
	final static String BAS_CC_ID = "chief_complaint_id";
	final static String BAS_COMMON = "is_common";
	final static String BAS_FEMALE = "is_female";
	final static String BAS_MALE = "is_male";

	final static String DD_TABLE = "differential_diagnoses";
	final static String DD_ID = "_id";
	final static String DD_CC_ID = "chief_complaint_id";
	final static String DD_DID = "diagnosis_id";
	final static String DD_COMMON = "most_common";
	final static String DD_PEDIATRIC = "common_peds";
	/**
	 * This differs from DT_LIFE and SYM_LIFE, which are both "life_threatening"; this table's
	 * column is "life_or_limb_threatening".
	 */
	final static String DD_LIFE = "life_or_limb_threatening";

	final static String DMS_TABLE = "diagnoses_medical_specialties";
	final static String DMS_ID = "_id";
	final static String DMS_SPID = "medical_specialty_id";
	final static String DMS_DID = "diagnosis_id";

	final static String DMT_TABLE = "diagnoses_medical_tests";
	final static String DMT_ID = "_id";
	final static String DMT_DID = "diagnosis_id";
	final static String DMT_MT_ID = "medical_test_id";

	final static String DT_TABLE = "diagnosis_translations";
	final static String DT_ID = "_id";
	final static String DT_NAME = "name";
	final static String DT_DESC = "description";
	final static String DT_SYMPTOMS = "symptoms";
	final static String DT_WORKUP = "workup";
	final static String DT_OTHER_TESTS = "other_specific_tests";
	final static String DT_TREATMENT = "treatment";
	final static String DT_INTELIHEALTH = "has_inteli_health_additions";
	final static String DT_LIFE = "life_threatening";

	final static String IC_TABLE = "insurance_carriers";
	/**
	 * The value is "specialty_type", so the constant's name doesn't match the column it names.
	 */
	final static String IC_TYPE = "specialty_type";
	final static String IC_APPROVED = "approved";
	final static String IC_PREMIER = "premier";

	final static String ICP_TABLE = "insurance_carrier_plans";
	final static String ICP_CARRIER_ID = "insurance_carrier_id";

	/**
	 * Table of app usage and status values; TALRILIA_STATUS_KEY and TALRILIA_STATUS_VALUE name its
	 * key/value columns.
	 */
	final static String TALRILIA_TABLE = "talrilia";
	final static String INITIAL_APP_USE_DATE = "initial_use_date";
	final static String IS_MEMBERID_VALID = "memberId_valid";
	final static String TOTAL_LOGS = "total_logs";
	final static String TOTAL_LOGS_SENT = "total_logs_sent";
	final static String APP_RECENT_UPDATE_DATE = "recent_update_date";

	final static String MSPEC_TABLE = "medical_specialties";
	final static String MSPEC_ID = "_id";
	final static String MSPEC_DELETED_AT = "deleted_at";

	final static String MST_TABLE = "medical_specialty_translations";
	final static String MST_ID = "_id";
	final static String MST_NAME = "name";
	final static String MST_DESC = "description";

	final static String MTT_TABLE = "medical_test_translations";
	final static String MTT_ID = "_id";
	final static String MTT_NAME = "name";
	final static String MTT_DESC = "description";

	final static String MSP_TABLE = "medical_specialties_procedures";
	final static String MSP_ID = "_id";
	final static String MSP_MS_ID = "medical_specialty_id";
	final static String MSP_PID = "procedure_id";

	final static String PT_TABLE = "procedure_translations";
	final static String PT_ID = "_id";
	final static String PT_NAME = "name";
	final static String PT_DESC = "description";
	final static String PT_COMPS = "common_complications";

	final static String SYM_TABLE = "symptoms";
	final static String SYM_ID = "_id";
	final static String SYM_NAME = "name";
	final static String SYM_CC_ID = "chief_complaint_id";
	final static String SYM_CC_NAME_ID = "chief_complaint_name_id";
	final static String SYM_PRIMARY = "primary_complaint";
	final static String SYM_LIFE = "life_threatening";
	final static String SYM_MSP_ENABLED = "msp_enabled";
	final static String SYM_REASON_CODE = "reason_code";
	/**
	 * The column is "diagnosis_count" even though the constant says DISEASE.
	 */
	final static String SYM_DISEASE_COUNT = "diagnosis_count";

	/**
	 * D_MED_CREATED_AT and MED_CREATED_AT hold the same text, "created_at". Only the table a query
	 * uses tells them apart.
	 */
	final static String D_MED_TABLE = "diagnosis_medications";
	final static String D_MED_DID = "diagnosis_id";
	final static String D_MED_MID = "medication_id";
	final static String D_MED_CREATED_AT = "created_at";
	final static String D_MED_UPDATED_AT = "updated_at";

	/**
	 * Besides deleted_at and updated_at, medications has separate last_deleted_at and
	 * last_updated_at columns. Each pair is two distinct column names.
	 */
	final static String MED_TABLE = "medications";
	final static String MED_PRINT_CLASS = "print_class";
	final static String MED_IS_COMBINATION = "combination";
	final static String MED_GENERIC_MED_ID = "generic_medication_id";
	final static String MED_SIDE_EFFECTS = "side_effects";
	final static String MED_PRECAUTIONS = "precautions";
	final static String MED_OVERDOSE = "overdose";
	final static String MED_HOW = "how";
	final static String MED_WHY = "why";
	final static String MED_IF_I_FORGET = "if_i_forget";
	final static String MED_OTHER_INFO = "other_information";
	final static String MED_STORAGE_COND = "storage_conditions";
	final static String MED_SPECIAL_DIET = "special_dietary";
	final static String MED_META_TITLE = "meta_title";
	final static String MED_META_DESC = "meta_description";
	final static String MED_CREATED_AT = "created_at";
	final static String MED_DELETED_AT = "deleted_at";
	final static String MED_LAST_DELETED_AT = "last_deleted_at";
	final static String MED_UPDATED_AT = "updated_at";
	final static String MED_LAST_UPDATED_AT = "last_updated_at";
	final static String MED_IMPORT_FILE = "import_file_name";
	final static String MED_GROUP_NAME = "group_name";
	final static String MED_PRESCRIPTION = "prescription";

	final static String MS_TABLE = "medical_societies";
	final static String MS_ID = "_id";
	final static String MS_IF = "icon_file";

	final static String WC_TABLE = "wise_contents";
	final static String WC_ID = "_id";
	final static String WC_AT = "attribution_text";
	final static String WC_C = "content";
	final static String WC_T = "wiseable_type";
	final static String WC_WID = "wiseable_id";
	final static String WC_SID = "medical_society_id";
	final static String WC_PU = "pdf_url";

	/**
	 * Several action values differ from their constant names; for example, ACTION_SYMPTOM_CAUSES
	 * is "symptom_show" and ACTION_DISEASE is "disease_show". Stored or sent values must be looked
	 * for by the string, not the name.
	 */
	final static String ACTION_FIRST_LAUNCH = "first_launch";
	final static String ACTION_APP_LAUNCH = "app_launch";
	final static String ACTION_SYMPTOMS_LIST_SEARCH = "symptoms_list_search";
	final static String ACTION_SYMPTOMS_LIST = "symptoms_list";
	final static String ACTION_SYMPTOM_CAUSES = "symptom_show";
	final static String ACTION_DISEASES_LIST_SEARCH = "diseases_list_search";
	final static String ACTION_DISEASES_LIST = "diseases_list";
	final static String ACTION_DISEASE = "disease_show";
	final static String ACTION_BASIC_SORT = "basic_sort";
	final static String ACTION_NETWORK_SORT = "network_sort";
	final static String ACTION_PROCEDURES_LIST_SEARCH = "procedures_list_search";
	final static String ACTION_PROCEDURES_LIST = "procedures_list";
	final static String ACTION_PROCEDURE = "procedure_show";
	final static String ACTION_MY_INSURANCE = "my_insurance";
	final static String ACTION_ANDROID_MARKET = "android_market";
	final static String ACTION_GLOBAL_SEARCH = "global_search";

	/**
	 * SUB_ACT_D_SYMPTOMS has the same text as SYM_TABLE, and SUB_ACT_D_DESCRIPTION the same as
	 * DT_DESC, so a value alone doesn't show which constant produced it.
	 */
	final static String SUB_ACT_D_SYMPTOMS = "symptoms";
	final static String SUB_ACT_D_DESCRIPTION = "description";
	final static String SUB_ACT_D_TREATMENT = "treatment";
	final static String SUB_ACT_D_TESTS = "tests";
	final static String SUB_ACT_D_ADVICE_LINES = "advice_lines";
	final static String SUB_ACT_D_IMAGES = "images";
	final static String SUB_ACT_D_VIDEOS = "videos";
	final static String SUB_ACT_D_MED_WEBSITES = "medical_web_sites";
	final static String SUB_ACT_D_FIND_MED_HELP = "find_medical_help";
	final static String SUB_ACT_D_WEB_SEARCH = "search_web";

	/**
	 * SUB_ACT_FILTER_LIFE_THREAT's value spells out "filter_life_threatening" in full.
	 */
	final static String SUB_ACT_FILTER_DEFAULT = "filter_default";
	final static String SUB_ACT_FILTER_ALL = "filter_all";
	final static String SUB_ACT_FILTER_COMMON = "filter_common";
	final static String SUB_ACT_FILTER_LIFE_THREAT = "filter_life_threatening";
	final static String SUB_ACT_FILTER_PEDIATRIC = "filter_pediatric";

	final static String TALRILIA_STATUS_KEY = "key";
	final static String TALRILIA_STATUS_VALUE = "value";

}
