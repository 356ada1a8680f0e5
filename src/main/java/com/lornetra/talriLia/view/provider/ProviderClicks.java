/*
 * Click event names that screens in the provider section pass when logging a click, for example
 * SUB_SPECIALTY when a subspecialty row is tapped. Each value is the lowercase form of its name,
 * except APPOINTMENT_REQUEST_NORA, which keeps the last part upper case.
 */
package com.lornetra.talriLia.view.provider;

/**
 * Constants used for click events in the "find a provider" section.
 */
public class ProviderClicks {
    public static String GOTO_FIND_A_PROVIDER = "goto_find_a_provider";
    public static String GOTO_FIND_A_PHYSICIAN = "goto_find_a_physician";
    public static String SUB_FACILITY = "sub_facility";
    public static String HOME_HEALTH_CARE = "home_health_care";
    public static String SUB_SPECIALTY = "sub_specialty";
    public static String PHYSICIAN_LIST = "physician_list";
    public static String FACILITY_LIST = "facility_list";
    public static String PHYSICIAN_DEEP_VIEW = "physician_deep_view";
    public static String FACILITY_EDIT_LISTING = "facility_edit_listing";
    public static String PHYSICIAN_EDIT_LISTING = "physician_edit_listing";
    public static String FACILITY_DEEP_VIEW = "facility_deep_view";
    public static String ED_POP_UP = "ed_pop_up";
    public static String CHECK_IN = "check_in";
    public static String APPOINTMENT_REQUEST_NORA = "appointment_request_NORA";
}
