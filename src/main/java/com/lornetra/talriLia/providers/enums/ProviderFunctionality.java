package com.lornetra.talriLia.providers.enums;

/**
 * Levels of premier functionality a provider can have.
 */
public enum ProviderFunctionality {
    /** Provider has no premier functionality */
    NonPremier,
    /** Provider has premier functionality */
    Premier,
    /** Provider has premier functionality and a request form */
    PremierWithRequest,
    /** Provider has premier functionality and appointment booking. */
    PremierWithBook,
    /** Provider has premier functionality with NORA */
    PremierWithNORA,
    /** Provider has premier functionality with integrated booking */
    PremierWithIntegrated,
    /** Provider pre-registration service is enabled */
    PremierWithPrereg,
    /** Provider has both a pre-registration service and a separate way to book appointments. */
    PremierWithPreregAndBook
}
