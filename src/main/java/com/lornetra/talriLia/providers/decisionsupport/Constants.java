/*
 * Groups the fixed values the decision-support code shares: integer decision types and the bundle
 * keys that carry them, an action string, the path segments DecisionSupportWorker joins into a
 * request URL, and facility type and category strings. The worker's URL switch has no case for
 * DECISION_TYPE_CONDITION_MEDICATION, so that type gets a URL with no type segment.
 */
package com.lornetra.talriLia.providers.decisionsupport;

public class Constants {
	public static class bundle {
		public static final int DECISION_TYPE_CONDITION = 1;
		public static final int DECISION_TYPE_CONDITION_MEDICATION = 2;
		public static final int DECISION_TYPE_PROCEDURE = 3;
		public static final int DECISION_TYPE_MEDICATION = 4;
		public static final String DECISION_TYPE = "com.lornetra.talriLia.decisionSupport.decisionType";
		public static final String ITEM_ID = "com.lornetra.talriLia.decisionSupport.conditionId";
		public static final String ITEM_ID_SECONDARY = "com.lornetra.talriLia.decisionSupport.conditionIdSecondary";
		public static final String DECISION_ID = "com.lornetra.talriLia.decisionSupport.decisionId";
	}

	public static class action {
		public static final String DECISION_MADE = "com.lornetra.talriLia.decisionSupport.DecisionMade";
	}

	public static class url {
		/**
		 * Each url value is one path segment added with appendEncodedPath, so it is used exactly
		 * as written and not percent-encoded again.
		 */
		public static final String CONDITIONS = "conditions";
		public static final String COBRANDS = "co_brands";
		public static final String DECISION_SUPPORT_JSON = "decision_support.json";
		public static final String MEDICATIONS = "medications";
		public static final String PROCEDURES = "procedures";
	}

	public static class type {
		public static final String MEDICAL_FACILITY_CATEGORY = "MedicalFacilityCategory";
		public static final String MEDICAL_FACILITY_SUB_CATEGORY = "MedicalFacilitySubCategory";
	}

	public static class category {
		public static final String PHYSICIANS = "Physicians";
	}

}
