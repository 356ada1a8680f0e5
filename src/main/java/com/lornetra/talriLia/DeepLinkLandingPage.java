/*
 * Holds only the enum of landing screens; the order of its constants also fixes their ordinal
 * values.
 */
package com.lornetra.talriLia;

/**
 * Landing pages a deep link can name; MyTalrilia reads its mode from the MY_TALRILIA_MODE extra and opens that row.
 */
public class DeepLinkLandingPage {

    public enum MY_TALRILIA_MODE {
        PROFILE, HEALTH_CARE_PROVIDERS, APPOINTMENTS, CONDITIONS, PROCEDURES, MEDICATIONS, ALLERGIES, INSURANCE
    }
}
