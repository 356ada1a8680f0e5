/*
 * Holds fixed values grouped into nested classes by the feature that reads them. Nothing here is
 * computed at runtime except the logo directory, which depends on the app's files directory. The
 * store is fixed at GOOGLE, so getTarget always yields 0.
 */
package com.lornetra.talriLia.common;

import android.content.Context;

/**
 * Settings that do not come from the content database: the service URLs, the store the build
 * targets, the device-check settings, intent extras, file locations and carrier types.
 */
public final class NonDbConstants {

	/**
	 * As a compile-time constant, this value is inlined into the classes that read it, so changing
	 * it means recompiling them; the same holds for the other static final primitives and strings
	 * here.
	 */
	public static final boolean APPBOY_AUTOMATE_QA_FLAG = false;

	public static final int AETNA_CARRIER_ID = 33;
	public static final String CARRIER_TYPE_AETNA = "aetna";
	public static final String CARRIER_TYPE_NARROW_NETWORK = "narrow_network";
	public static final String CARRIER_TYPE_NON_NARROW_NETWORK = "non_narrow_network";

	public static final class url {
		/**
		 * PROVIDER_SEARCH_URL and medicalproviders.MEDICAL_PROVIDERS_STR hold the same address;
		 * changing one does not change the other.
		 */
		public static final String PROVIDER_SEARCH_URL = "https://www.care-portal.example/medical_providers";
		public static final String SAVED_PROVIDERS_URL = "https://www.care-portal.example/saved_providers";
		public static final String PHYSICIAN_URL = "https://www.care-portal.example/physicians";
		public static final String FACILITY_URL = "https://www.care-portal.example/medical_facilities";
		/**
		 * Ends at "address=", so the address is appended as the query value and needs to be
		 * URL-encoded.
		 */
		public static final String ADDRESS_TO_LOCATION = "https://www.care-portal.example/api/geocode?address=";
		public static final String URL_PARTNERS = "https://www.carehub.example/partners";
		public static final String URL_GLOSSARY = "https://www.carehub.example/glossary";
		public static final String ADVICE_LINES_URL = "https://www.carehub.example/advice_lines";
		public static final String MEDIA_DATA_URL = "https://www.carehub.example/api/v1/media";
		public static final String COBRAND_DATA_URL = "https://www.carehub.example/api/v1/employer_solutions/family_members";
		public static final String EMPLOYERS_SOLUTIONS_URL = "https://www.carehub.example/api/v1/employer_solutions";
		public static final String INSURANCE_CARRIERS_URL = "https://www.carehub.example/api/v1/insurance_carriers";
		public static final String RESET_PASSWORD_URL = "https://www.carehub.example/users/password/new";
	}

	public static final class webservice {
		public static final String MEDICATIONS_UPDATE_CHECK_SERVICE_URL = "https://www.carehub.example/api/v1/medications/updates_count.json";
		public static final String MEDICATIONS_UPDATE_SERVICE_URL = "https://www.carehub.example/api/v1/medications/updates.json";
	}

	public static final class navigator {
		public static final String NAVIGATOR_LOGINURL = "https://www.insurer.example/navigator/login";
	}

	public static final class carematch {
		public static final String CAREMATCH_OPTIONS_URI = "https://www.care-portal.example/api/v1/carematch/options.json";
	}

	public static final class medicalproviders {
		public static final String MEDICAL_PROVIDERS_STR = "https://www.care-portal.example/medical_providers";
	}

	public static final class intelihealth {
		/**
		 * The trailing slash lets a path segment be appended directly.
		 */
		public static final String INTELIHEALTH_URL = "https://www.carehub.example/api/v1/intelihealth/";
		/** The array key, then each entry's key, title, subtitle and content. */
		public static final String[] INTELIHEALTH_JSON_COLUMNS = { "additions", "key", "title", "subtitle", "content" };
		/** The section keys, in the order the screen shows them (InteliHealth: duration, prevention, prognosis, when to call, more). */
		public static final String[] INTELIHEALTH_JSON_KEYS = { "expected_duration", "prevention", "prognosis", "when_to_call_a_professional", "additional_info" };
	}

	public static final class extra {
		/**
		 * Prefixed with the package name, so this extra key does not clash with extras from other
		 * apps.
		 */
		public static final String APPOINTMENT_ID = "com.lornetra.talriLia.extra.APPOINTMENT_ID";
	}

	public static final class file {
		/** The directory the co-brand logo is kept in, with a trailing slash. */
		public static String getLogoPath(Context context) {
			// Built fresh on each call from the app's private files directory; this method does
			// not create the directory.
			return context.getFilesDir().getAbsolutePath() + "/logo/";
		}
	}

	public static final class InAuth {
		public static String getInAuthUrl() {
			// The InAuth values are literals returned from methods rather than constants, so they
			// are not inlined into callers.
			return "https://device-check.example/api/v1/registrations";
		}

		public static String getAccountKey() {
			return "talrilia-android";
		}
	}

	public static final class TargetHelper {
		/**
		 * getTarget returns the ordinal: GOOGLE 0, AMAZON 1, OTHER 2. Reordering these constants
		 * changes those numbers.
		 */
		public enum TARGET_STORE { GOOGLE, AMAZON, OTHER }

		/** The store this build is made for. */
		public static TARGET_STORE getTargetStore() {
			return TARGET_STORE.GOOGLE;
		}

		public static int getTarget() {
			return getTargetStore().ordinal();
		}
	}
}
