/*
 * Records app analytics events with the AWS Mobile Analytics event client from a background
 * IntentService. Callers use the static show, track and set helpers. Each helper checks identifier
 * arguments on the caller's thread, puts an action, a name and an optional serializable property
 * map into an Intent, and starts the service. onHandleIntent dispatches on the action to one of
 * four builders. Each builder creates the event, stamps it with a random id and the current
 * location, copies the properties as string attributes and submits it. The manager, event client
 * and location helper are static fields that onCreate fills once per process, picking a
 * production, staging or development key from the app environment and signing certificate; until
 * that succeeds incoming intents are dropped, and onDestroy flushes events still pending.
 */
package com.ralvanix.tpi.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsConfig;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.regions.Regions;
import com.ralvanix.tpi.location.LocationHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AnalyticsService extends IntentService {
    /**
     * Static, so every service instance created in this process reuses one helper. It is built
     * lazily by the first onCreate and never cleared afterwards.
     */
    private static LocationHelper locationHelper;
    /**
     * Assigned only when getOrCreateInstance returns without throwing. While it is null, each
     * onCreate repeats the whole initialization, including key selection and building the
     * credentials provider.
     */
    private static MobileAnalyticsManager analyticsManager;
    /**
     * Null until initialization succeeds. onHandleIntent tests it before dispatching. submitEvent
     * and the four event builders dereference it without a check, so they must only be reached
     * through that guard.
     */
    private static EventClient eventClient;

    /**
     * Shared by formatDate so every timestamp property is written in UTC whatever the device's
     * default zone is.
     */
    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    /**
     * The name given to super labels the IntentService worker thread. The platform creates the
     * service through this no-argument constructor when a helper calls startService.
     */
    public AnalyticsService() {
        super("AnalyticsService");
    }

    /**
     * Runs before any intent is handled, so the static fields are either ready or knowingly left
     * null by the time onHandleIntent runs on the worker thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // initialize the location helper
        if (locationHelper == null) {
            // The first service instance is passed as the context. Because the field is static,
            // later service instances reuse the helper built with that first context.
            locationHelper = new LocationHelper(this);
        }

        // initialize Analytics only if not initialized.
        if (analyticsManager == null) {
            // getTpiApplication casts the Application object. If it does not implement
            // AppEnvironment, a ClassCastException is thrown here, before any key is chosen.
            AppEnvironment appEnvironment = getTpiApplication();
            String baseUrl = appEnvironment.getBaseUrl();
            String analyticsEnv = appEnvironment.getAnalyticsEnvironment();
            // Set by exactly one branch below. The choice depends on three inputs: the analytics
            // environment name, the environment token derived from the base URL, and the signing
            // certificate check.
            String apiKey;

            // the production key is used only for production URLs in a build signed with the expected certificate
            String environment = environmentFor(baseUrl);
            // && short-circuits, so the certificate hash is computed only when the first two tests
            // pass. Example: analytics environment "Production" with a base URL containing the
            // staging token gets the staging token from environmentFor. It then fails the second
            // test and lands on the staging key below.
            if (analyticsEnv.equals("Production") &&
                    environment.equals(getString(R.string.env_prd_token)) && isSigningCertValid(appEnvironment.getApplicationContext())) {
                apiKey = getString(R.string.awsma_prd_api_id);
            } else {
                // Also reached when a production URL fails the analytics environment or
                // certificate test. environmentFor then returned the production token, which is
                // not the staging token, so that build falls through to the development key rather
                // than the production one.
                if (environment.equals(getString(R.string.env_stg_token))) {
                    apiKey = getString(R.string.awsma_stg_api_id);
                } else {
                    // Covers the development token and any production-classified URL that failed
                    // the production checks. Example: a non-"Production" analytics environment
                    // with a URL that matches no dev, local or staging token ends up here.
                    apiKey  = getString(R.string.awsma_dev_app_id);
                }
            }

            // Initialize the Amazon Cognito credentials provider.
            CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "YOUR_AWS_ACCOUNT_ID",
                    "YOUR_COGNITO_IDENTITY_POOL_ID",
                    "YOUR_UNAUTH_ROLE_ARN",
                    "YOUR_AUTH_ROLE_ARN",
                    Regions.US_EAST_1
            );

            // Application metadata handed to getOrCreateInstance, with the service instance as its
            // context.
            AnalyticsAppInfo config = new AnalyticsAppInfo(
                    this,
                    "1.15.6",
                    "0.0.3"
            );

            // Enables delivery over mobile data connections as well as Wi-Fi.
            AnalyticsConfig awsConfig = new AnalyticsConfig()
                    .withAllowsWANDelivery(true);
            // Both static fields are assigned only if getOrCreateInstance returns normally. After
            // a failure analyticsManager stays null, onHandleIntent drops intents, and the next
            // onCreate tries again.
            try {
                // Initialize the AWS Mobile Analytics Manager
                analyticsManager = MobileAnalyticsManager.getOrCreateInstance(
                    this.getApplicationContext(),
                    apiKey,
                    Regions.US_EAST_1,
                    cognitoProvider, awsConfig, config);

                // Get an Analytics event client from the MobileAnalyticsManager
                eventClient = analyticsManager.getEventClient();
            } catch (InitializationException ie) {
                // fails silently.
            }
        }
    }

    /**
     * IntentService stops itself once its queue is empty, so this runs after the last pending
     * intent. submitEvents pushes anything recorded but not yet delivered. The null check covers a
     * service whose initialization failed.
     */
    @Override
    public void onDestroy() {
        if (eventClient != null) {
            eventClient.submitEvents();
        }
        super.onDestroy();
    }

    /**
     * The only place the Application is cast to AppEnvironment. It is protected so a subclass can
     * supply the environment differently.
     */
    protected AppEnvironment getTpiApplication() {
        return  (AppEnvironment) getApplication();
    }

    /**
     * Records the event and submits at once, so every event is pushed as soon as it is built
     * rather than waiting for onDestroy. The caller must already know eventClient is non-null, as
     * onHandleIntent ensures.
     */
    protected void submitEvent(AnalyticsEvent event) {
        eventClient.recordEvent(event);
        eventClient.submitEvents();
    }

    /**
     * Hashes this package's first signing certificate with MD5 and compares the hex form with a
     * string resource; it returns true only on an exact match. Any exception is caught and yields
     * false, for example a missing package entry or an empty signature array, and onCreate treats
     * false as not the production build. Only signatures[0] is examined.
     */
    public boolean isSigningCertValid(Context context) {
        try {
            // GET_SIGNATURES asks the package manager to fill packageInfo.signatures. Without that
            // flag the array would not be populated.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signature = packageInfo.signatures[0];
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(signature.toByteArray());
            // Signum 1 makes the digest a non-negative number, and toString(16) gives lower-case
            // hex without leading zeros. A digest whose first byte is 0x0a renders starting with
            // "a", not "0a", so the stored resource must use the same form to match.
            final String currentSignature = new BigInteger(1,md.digest()).toString(16);
            if(currentSignature.equals(getString(R.string.app_sig_md5))) {
                return true;
            }
        } catch (Exception e) {
            // fails silently
        }
        // Reached both on a hash mismatch and after a caught exception.
        return false;
    }

    /**
     * Classifies a URL by substring tests against string resources and returns one of three
     * tokens: dev, staging or production. Order matters: the dev and local tokens are tested
     * first, so a URL containing both the local token and a staging token is classed as dev. The
     * local token folds into dev and the alternate staging token into staging. A null url throws
     * NullPointerException from contains.
     */
    public String environmentFor(String url) {
        String environment;
        if (url.contains(getString(R.string.env_dev_token)) || url.contains(getString(R.string.env_local_token))) {
            environment =  getString(R.string.env_dev_token);
        } else {
            if(url.contains(getString(R.string.env_stg_token)) || url.contains(getString(R.string.env_staging_token))) {
                environment = getString(R.string.env_stg_token);
            } else {
                // Default branch: any URL containing none of the four tokens is treated as
                // production.
                environment = getString(R.string.env_prd_token);
            }
         }

        return environment;
    }

    /**
     * Produces minute-precision UTC timestamps with a literal Z suffix. An instant at 14:05:59 UTC
     * gives a time part of "14:05Z", so seconds and milliseconds are dropped. A new formatter per
     * call means no formatter state is shared among the threads that call the static helpers, and
     * Locale.US keeps the digits independent of the device locale.
     */
    private static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        sdf.setTimeZone(UTC_ZONE);
        return sdf.format(date);
    }

    /**
     * Gives "true" or "false". These are the strings stored under checked by the two question
     * helpers.
     */
    private static String booleanToString(boolean value) {
        return String.valueOf(value);
    }

    /**
     * Uses Float.toString: 12.5f becomes "12.5", and a very small value switches to exponent form,
     * such as "1.0E-4". A null Float throws NullPointerException on the caller's thread before any
     * intent is sent.
     */
    private static String floatToString(Float value) {
        return value.toString();
    }

    /**
     * Accepts only letters, digits and '-', tested with Character.isLetter and isDigit, so
     * non-ASCII letters and digits also pass while spaces, underscores and dots are rejected.
     * Example: "ab-12" passes and "ab_12" throws at the underscore. An empty string passes because
     * the loop never runs, and null throws NullPointerException from length(). Helpers call this
     * before startService, so a rejected value stops the helper and nothing is queued.
     */
    private static void requireAlphanumeric(String value) {
        for(int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if (! (Character.isDigit(ch) || Character.isLetter(ch) || ch == '-')) {
                // The message embeds the whole rejected value, not just the offending character.
                throw new IllegalArgumentException("Expecting Alphanumeric Value got " + value);
            }
        }
    }

    /**
     * The four actions onHandleIntent accepts. Each selects one event builder, and any other
     * action string makes the service throw.
     */
    private static final String ACTION_TRACK =
            "com.ralvanix.tpi.analytics.action.TRACK";
    private static final String ACTION_GROUP =
            "com.ralvanix.tpi.analytics.action.GROUP";
    private static final String ACTION_IDENTIFY =
            "com.ralvanix.tpi.analytics.action.IDENTIFY";
    private static final String ACTION_SCREEN =
            "com.ralvanix.tpi.analytics.action.SCREEN";

    /**
     * For track intents this extra becomes the event name itself rather than an attribute.
     */
    private static final String EXTRA_EVENT_NAME =
            "com.ralvanix.tpi.analytics.extra.EVENT_NAME";
    /**
     * HashMap of attribute names to values, read for track and screen intents. Values must be
     * Serializable to travel inside the Intent.
     */
    private static final String EXTRA_PROPERTIES =
            "com.ralvanix.tpi.analytics.extra.PROPERTIES";
    /**
     * Plays the role of the properties map for identify and group intents. None of the helpers
     * here set it, so those events carry only their fixed attributes.
     */
    private static final String EXTRA_TRAITS =
            "com.ralvanix.tpi.analytics.extra.TRAITS";
    /**
     * Read for screen intents. None of the helpers here set it, so trackScreenEvent receives null
     * as the category.
     */
    private static final String EXTRA_CATEGORY =
            "com.ralvanix.tpi.analytics.extra.CATEGORY";
    /**
     * For screen intents this string becomes the event name, exactly as the helper wrote it.
     */
    private static final String EXTRA_SCREEN_NAME =
            "com.ralvanix.tpi.analytics.extra.SCREEN_NAME";
    /**
     * Read only for identify intents. trackUserLoggedIn is the sole helper here that sets it.
     */
    private static final String EXTRA_USER_ID =
            "com.ralvanix.tpi.analytics.extra.USER_ID";
    /**
     * Read only for group intents. The three set-insurance helpers put the carrier, employer or
     * plan id here.
     */
    private static final String EXTRA_GROUP_ID =
            "com.ralvanix.tpi.analytics.extra.GROUP_ID";
    /**
     * Read only for group intents and stored as the group_type attribute.
     */
    private static final String EXTRA_GROUP_TYPE =
            "com.ralvanix.tpi.analytics.extra.GROUP_TYPE";

    /**
     * Runs on the IntentService worker thread, one intent at a time in the order startService was
     * called. Events from a single caller are therefore recorded in call order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("Intent may not be null");
        }

        // Analytics could not be initialized, so there is no client to record the event.
        if (eventClient == null) {
            // The intent is consumed and discarded. Nothing is kept for a later retry, so events
            // sent while initialization has failed are lost.
            return;
        }

        String action = intent.getAction();
        // A String switch compares with equals. An action other than the four constants reaches
        // the default branch and throws IllegalArgumentException on the worker thread.
        switch (action) {
            case ACTION_TRACK:
                final String eventName =
                        intent.getStringExtra(EXTRA_EVENT_NAME);
                // Unchecked cast of the HashMap the helper stored with putExtra. A missing extra
                // gives null, which trackEvent skips.
                Map<String, Object> eventProperties = (Map<String, Object>) intent.getSerializableExtra(EXTRA_PROPERTIES);
                trackEvent(eventName, eventProperties);
                break;

            case ACTION_IDENTIFY:
                final String userId =
                        intent.getStringExtra(EXTRA_USER_ID);
                // Always null for intents built by trackUserLoggedIn, which sets only the user id.
                Map<String, Object> userTraits = (Map<String, Object>) intent.getSerializableExtra(EXTRA_TRAITS);
                identifyUser(userId, userTraits);
                break;

            case ACTION_SCREEN:
                final String screenName =
                        intent.getStringExtra(EXTRA_SCREEN_NAME);
                final String category =
                        intent.getStringExtra(EXTRA_CATEGORY);
                Map<String, Object> screenProperties = (Map<String, Object>) intent.getSerializableExtra(EXTRA_PROPERTIES);
                // Category is passed first and screen name second, matching trackScreenEvent's
                // parameter order rather than the order the extras are read.
                trackScreenEvent(category, screenName, screenProperties);
                break;

            case ACTION_GROUP:
                final String groupId =
                        intent.getStringExtra(EXTRA_GROUP_ID);
                final String groupType =
                        intent.getStringExtra(EXTRA_GROUP_TYPE);
                Map<String, Object> groupTraits = (Map<String, Object>) intent.getSerializableExtra(EXTRA_TRAITS);
                // The group type extra goes to trackGroup's second parameter, named category
                // there, where it is stored as group_type.
                trackGroup(groupId, groupType, groupTraits);
                break;
            default:
                throw new IllegalArgumentException("Unsupported Action Type");
        }
    }

    /**
     * Handle action Track in the provided background thread with the provided
     * parameters.
     */
    protected void trackEvent(String eventName, Map<String, Object> eventProperties) {
        // The event name is whatever the helper stored in EXTRA_EVENT_NAME. A fresh random UUID is
        // added as event_id, so two identical calls still give two distinguishable events.
        AnalyticsEvent event = eventClient.createEvent(eventName);
        event.addAttribute("event_id", UUID.randomUUID().toString());
        event.addAttribute("event_class", "track");
        // Location is read when the worker handles the intent, not when the helper was called, so
        // it reflects LocationHelper's state at processing time.
        event.addAttribute("postal_code", locationHelper.getPostalCode(this));
        event.addAttribute("latitude", locationHelper.getLatitude());
        event.addAttribute("longitude", locationHelper.getLongitude());
        // The map is optional; helpers without arguments send none. Each value is stringified with
        // toString, so a Long of 12345 becomes "12345". Property keys are added after the fixed
        // attributes above.
        if (eventProperties != null) {
            for (Map.Entry<String, Object> property: eventProperties.entrySet()) {
                event.addAttribute(
                    property.getKey(),
                    property.getValue().toString()
                );
            }
        }
        // Sends immediately; see submitEvent.
        submitEvent(event);
    }

    /**
     * Handle action Screen in the provided background thread with the provided
     * parameters.
     */
    protected void trackScreenEvent(String category, String screenName, Map<String, Object> eventProperties) {
        // Screen events are named by the screen name itself. They carry event_class "screen" and a
        // screen flag of "true", which separates them from track events that may share similar
        // names.
        AnalyticsEvent event = eventClient.createEvent(screenName);
        event.addAttribute("event_id", UUID.randomUUID().toString());
        // The category comes from EXTRA_CATEGORY, which none of the helpers in this class set.
        event.addAttribute("category", category);
        event.addAttribute("event_class", "screen");
        event.addAttribute("screen", "true");
        event.addAttribute("postal_code", locationHelper.getPostalCode(this));
        event.addAttribute("latitude", locationHelper.getLatitude());
        event.addAttribute("longitude", locationHelper.getLongitude());
        // Same copying rule as trackEvent: each property value's toString becomes the attribute
        // value.
        if (eventProperties != null) {
            for (Map.Entry<String, Object> property: eventProperties.entrySet()) {
                event.addAttribute(
                        property.getKey(),
                        property.getValue().toString()
                );
            }
        }
        submitEvent(event);
    }

    /**
     * Handle action Identify User in the provided background thread with the provided
     * parameters.
     */
    protected void identifyUser(String userId, Map<String, Object> userTraits) {
        // Uses the fixed event name "identify", with the user id as an attribute rather than the
        // name. trackUserLoggedIn is the only helper here that sends this action, right after its
        // "User Logged In" track intent.
        AnalyticsEvent event = eventClient.createEvent("identify");
        event.addAttribute("event_id", UUID.randomUUID().toString());
        event.addAttribute("user_id", userId);
        event.addAttribute("postal_code", locationHelper.getPostalCode(this));
        event.addAttribute("latitude", locationHelper.getLatitude());
        event.addAttribute("longitude", locationHelper.getLongitude());

        // Traits are never supplied by the helpers in this class, so for their intents this block
        // is skipped.
        if (userTraits != null) {
            for (Map.Entry<String, Object> property: userTraits.entrySet()) {
                event.addAttribute(
                        property.getKey(),
                        property.getValue().toString()
                );
            }
        }
        submitEvent(event);
    }

    /**
     * Handle action Group in the provided background thread with the provided
     * parameters.
     */
    protected void trackGroup(String groupId, String category, Map<String, Object> eventProperties) {
        // Uses the fixed event name "group". The id is stored as object_id and the type as
        // group_type. The set-insurance helpers send type "carrier", "employer" or "plan".
        AnalyticsEvent event = eventClient.createEvent("group");
        event.addAttribute("event_id", UUID.randomUUID().toString());
        event.addAttribute("group_type", category);
        event.addAttribute("object_id", groupId);
        event.addAttribute("postal_code", locationHelper.getPostalCode(this));
        event.addAttribute("latitude", locationHelper.getLatitude());
        event.addAttribute("longitude", locationHelper.getLongitude());
        // Runs only when traits are supplied. The insurance helpers send none, so their group
        // events hold only the fixed attributes.
        if (eventProperties != null) {
            for (Map.Entry<String, Object> property: eventProperties.entrySet()) {
                event.addAttribute(
                        property.getKey(),
                        property.getValue().toString()
                );
            }
        }
        submitEvent(event);
    }

    /**********************************
     * Miscellaneous Screens Helpers
     **********************************/
    public static void showAboutScreen(Context context) {
        // Queues a screen intent whose screen name becomes the event name; with no property map,
        // only the fixed screen attributes are sent. startService returns at once, and the event
        // is built later on the worker thread.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "About Screen View");
        context.startService(intent);
    }

    public static void showContactUsScreen(Context context) {
        // Same pattern as the About helper: a screen event with no properties, so there is nothing
        // to check on the caller's thread.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Contact Us Screen View");
        context.startService(intent);
    }

    public static void showGlossaryScreen(Context context) {
        // No caller-supplied value, so this helper cannot throw from requireAlphanumeric.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Glossary Screen View");
        context.startService(intent);
    }

    public static void showLegalScreen(Context context) {
        // The screen name is a fixed literal, so analytics queries must match its spacing and
        // capitalization exactly.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Legal Screen View");
        context.startService(intent);
    }

    public static void showPartnersScreen(Context context) {
        // Property-less screen event. Its location attributes come from LocationHelper when the
        // service handles the intent.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Partners Screen View");
        context.startService(intent);
    }

    public static void showAboutHealthguideScreen(Context context) {
        // Property-less screen event recorded under the literal screen name below.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "About Healthguide Screen View");
        context.startService(intent);
    }

    public static void showAboutTourHealthguideScreen(Context context) {
        // Property-less screen event. Like every screen event, it gets its own random event_id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "About Tour Healthguide Screen View");
        context.startService(intent);
    }

    public static void showAboutSendFeedbackScreen(Context context) {
        // Property-less screen event queued for the worker thread.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "About Send Feedback Screen View");
        context.startService(intent);
    }

    public static void trackAboutRateAppClicked(Context context) {
        // Uses the track action instead of the screen action, so the name travels in
        // EXTRA_EVENT_NAME and the event gets event_class "track".
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "About Rate App Clicked");
        context.startService(intent);
    }

    /*****************************
     * Appointment Section
     *****************************/
    public static void trackAppointmentIntegratedSaved(Context context, String appointmentId) {
        // The appointment id is checked before the intent is sent. "A1-2" passes, while "A1 2"
        // throws IllegalArgumentException here and nothing is queued. The id then becomes the
        // appointment_id attribute.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(appointmentId);
        eventProperties.put("appointment_id", appointmentId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Integrated Saved");
        context.startService(intent);
    }

    public static void showAppointmentIntegratedScreen(Context context) {
        // Property-less screen event for the integrated appointment screen.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Integrated Screen View");
        context.startService(intent);
    }

    public static void showAppointmentDetailsScreen(Context context) {
        // Property-less screen event; no appointment id is attached at this step.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Details Screen View");
        context.startService(intent);
    }

    public static void trackAppointmentDetailsSubmitted(Context context, String patientStatus, String appointmentReason) {
        // Neither value is checked, so free text with spaces or punctuation is allowed. Both are
        // stored as given and turned into strings on the service side.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("patient_status", patientStatus);
        eventProperties.put("appointment_reason", appointmentReason);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Details Submitted");
        context.startService(intent);
    }

    public static void showAppointmentDateTimeScreen(Context context) {
        // Property-less screen event for the date and time picker.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Date And Time Screen View");
        context.startService(intent);
    }

    public static void trackAppointmentChooseAnotherDate(Context context, Date date) {
        // The date is formatted on the caller's thread with formatDate. The property therefore
        // holds a minute-precision UTC string rather than a Date object.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("date_selected", formatDate(date));
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Choose Another Date");
        context.startService(intent);
    }

    public static void trackAppointmentChooseDay(Context context, Date date) {
        // Formats the same way as the another-date helper but stores the result under
        // day_selected. The whole timestamp is kept, not just the day.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("day_selected", formatDate(date));
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Choose Day");
        context.startService(intent);
    }

    public static void trackAppointmentAddFamilyMember(Context context) {
        // Track event with no properties, so trackEvent skips its property loop.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Add Family Member");
        context.startService(intent);
    }

    public static void showAppointmentCreateFamilyMemberScreen(Context context) {
        // Property-less screen event for the create-family-member form.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Create Family Member Screen View");
        context.startService(intent);
    }

    public static void trackAppointmentCreateFamilyMemberSubmit(Context context, String familyMemberId) {
        // The family member id must pass requireAlphanumeric before anything is queued.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(familyMemberId);
        eventProperties.put("family_member_id", familyMemberId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Create Family Member Submit");
        context.startService(intent);
    }

    public static void showAppointmentChooseFamilyMemberScreen(Context context) {
        // Property-less screen event for the family member chooser.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Choose Family Member Screen View");
        context.startService(intent);
    }

    public static void trackAppointmentChooseFamilyMemberSubmit(Context context, String familyMemberId) {
        // Same check and property as the create-submit helper, but under a different event name,
        // so the two flows stay apart in the data.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(familyMemberId);
        eventProperties.put("family_member_id", familyMemberId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Choose Family Member Submit");
        context.startService(intent);
    }

    public static void showAppointmentPatientInfoScreen(Context context, String familyMemberId) {
        // A screen event that also carries properties. The checked family member id rides in
        // EXTRA_PROPERTIES and becomes an attribute beside the fixed screen attributes.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(familyMemberId);
        eventProperties.put("family_member_id", familyMemberId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Patient Information Screen View");
        context.startService(intent);
    }

    public static void trackAppointmentPatientSubmitted(Context context, String familyMemberId) {
        // The id is checked before sending. An id that fails throws here, and the submission is
        // not recorded.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(familyMemberId);
        eventProperties.put("family_member_id", familyMemberId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Patient Submitted");
        context.startService(intent);
    }

    public static void trackAppointmentPatientRejected(Context context, String familyMemberId, String userErrorMessage) {
        // Only the family member id is checked. The error message is free text and is sent as
        // given.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(familyMemberId);
        eventProperties.put("family_member_id", familyMemberId);
        eventProperties.put("user_error_message", userErrorMessage);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Patient Rejected");
        context.startService(intent);
    }

    public static void showAppointmentConfirmScreen(Context context) {
        // Property-less screen event for the confirmation step.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Confirm Screen View");
        context.startService(intent);
    }

    public static void trackAppointmentConfirmed(Context context, String appointmentId) {
        // Same appointment id rule as the other appointment helpers: letters, digits and hyphens
        // only.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(appointmentId);
        eventProperties.put("appointment_id", appointmentId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Confirmed");
        context.startService(intent);
    }

    public static void showAppointmentDetailScreen(Context context, String appointmentId) {
        // Screen event carrying the checked appointment id as an attribute.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(appointmentId);
        eventProperties.put("appointment_id", appointmentId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Detail Screen View");
        context.startService(intent);
    }

    public static void showAppointmentCancelScreen(Context context, String appointmentId) {
        // Screen event with the appointment id. A rejected id aborts the call before startService.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(appointmentId);
        eventProperties.put("appointment_id", appointmentId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Cancel Screen View");
        context.startService(intent);
    }

    public static void trackAppointmentCancelSubmitted(Context context, String appointmentId, String cancelReason ) {
        // The appointment id is checked, but the cancel reason is free text and passes unchanged.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(appointmentId);
        eventProperties.put("appointment_id", appointmentId);
        eventProperties.put("cancel_reason", cancelReason);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Cancel Submitted");
        context.startService(intent);
    }

    public static void showAppointmentRescheduleScreen(Context context, String appointmentId) {
        // Screen event carrying the checked appointment id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(appointmentId);
        eventProperties.put("appointment_id", appointmentId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Reschedule Screen View");
        context.startService(intent);
    }

    public static void trackAppointmentRescheduleSubmitted(Context context, String appointmentId ) {
        // Track event with the checked appointment id as its only property.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(appointmentId);
        eventProperties.put("appointment_id", appointmentId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Appointment Reschedule Submitted");
        context.startService(intent);
    }

    public static void showAppointmentAddReminderScreen(Context context, String appointmentId) {
        // Screen event carrying the appointment id. Validation happens on the caller's thread, so
        // a bad id throws to the caller.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(appointmentId);
        eventProperties.put("appointment_id", appointmentId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Add Reminder Screen View");
        context.startService(intent);
    }

    public static void showAppointmentChooseCalendarScreen(Context context, String appointmentId) {
        // Screen event with the appointment id attached as a property.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(appointmentId);
        eventProperties.put("appointment_id", appointmentId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Appointment Choose Calendar Screen View");
        context.startService(intent);
    }

    /*****************************
     * Avatar Screens
     ****************************/
    public static void showAvatarScreen(Context context) {
        // Property-less screen event for the avatar view.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Avatar Screen View");
        context.startService(intent);
    }

    public static void trackAvatarChangeGender(Context context, String gender) {
        // The gender string must be letters, digits or hyphens. A value containing a space, such
        // as "non binary", throws, while "non-binary" passes.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(gender);
        eventProperties.put("gender", gender);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Avatar Change Gender");
        context.startService(intent);
    }

    public static void trackAvatarRotate(Context context, String view) {
        // The view label goes through the same character check before it is stored under view.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(view);
        eventProperties.put("view", view);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Avatar Rotate");
        context.startService(intent);
    }


    /*****************************
     * Condition Sections
     ****************************/
    public static void showConditionsListScreen(Context context) {
        // Property-less screen event for the conditions list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Conditions List Screen View");
        context.startService(intent);
    }

    public static void showConditionDetailScreen(Context context, String conditionId) {
        // Screen event carrying the checked condition id. The same check and property recur in
        // every condition helper below.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Detail Screen View");
        context.startService(intent);
    }

    public static void showConditionSaveDetailScreen(Context context, String conditionId) {
        // Screen event with the condition id. A rejected id stops the helper before startService.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Save Detail Screen View");
        context.startService(intent);
    }

    public static void showConditionAdviceLinesScreen(Context context, String conditionId) {
        // Screen event with the condition id attached as a property.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Advice Lines Screen View");
        context.startService(intent);
    }

    public static void showConditionDescriptionScreen(Context context, String conditionId) {
        // Condition id screen event. The id is stored as a string attribute on the service side.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Description Screen View");
        context.startService(intent);
    }

    public static void showConditionSymptomsListScreen(Context context, String conditionId) {
        // Screen event with the checked condition id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Symptoms List Screen View");
        context.startService(intent);
    }

    public static void showConditionTestsScreen(Context context, String conditionId) {
        // Condition id screen event, recorded under the literal screen name below.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Tests Screen View");
        context.startService(intent);
    }

    public static void showConditionTreatmentsScreen(Context context, String conditionId) {
        // Screen event carrying the condition id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Treatments Screen View");
        context.startService(intent);
    }

    public static void showConditionMedicationsListScreen(Context context, String conditionId, String medicationCategory) {
        // Both values are checked in turn. If the condition id fails, the medication category is
        // never examined and nothing is sent.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        requireAlphanumeric(medicationCategory);
        eventProperties.put("medication_category", medicationCategory);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Medications List Screen View");
        context.startService(intent);
    }

    public static void showConditionImagesListScreen(Context context, String conditionId) {
        // Screen event with the checked condition id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Images List Screen View");
        context.startService(intent);
    }

    public static void showConditionVideosListScreen(Context context, String conditionId) {
        // Condition id screen event for the videos list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Videos List Screen View");
        context.startService(intent);
    }

    public static void showConditionShareScreen(Context context, String conditionId) {
        // Screen event with the condition id. The matching track event for a completed share is
        // trackConditionShared.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Share Screen View");
        context.startService(intent);
    }

    public static void trackConditionShared(Context context, String conditionId, String socialNetworkName) {
        // The social network name must also be letters, digits or hyphens. A name containing a dot
        // or a space is rejected.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        requireAlphanumeric(socialNetworkName);
        eventProperties.put("social_network_name", socialNetworkName);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Condition Shared");
        context.startService(intent);
    }

    public static void trackConditionSaved(Context context, String conditionId) {
        // Track event with the condition id. It is paired with trackConditionUnsaved, which uses
        // the same property key.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Condition Saved");
        context.startService(intent);
    }

    public static void trackConditionUnsaved(Context context, String conditionId) {
        // Same property key as the saved event, so both can be joined on condition_id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Condition Unsaved");
        context.startService(intent);
    }

    public static void showConditionFurtherReadingScreen(Context context, String conditionId) {
        // Screen event with the checked condition id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Further Reading Screen View");
        context.startService(intent);
    }

    public static void showConditionAdditionalInfoScreen(Context context, String conditionId) {
        // Condition id screen event for the additional info section.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Additional Info Screen View");
        context.startService(intent);
    }

    public static void showConditionFindMedicalHelpScreen(Context context, String conditionId) {
        // Screen event carrying the condition id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Find Medical Help Screen View");
        context.startService(intent);
    }

    public static void showConditionDurationScreen(Context context, String conditionId) {
        // Condition id screen event; the id is checked before sending.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Duration Screen View");
        context.startService(intent);
    }

    public static void showConditionPreventionScreen(Context context, String conditionId) {
        // Screen event with the condition id attached.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Prevention Screen View");
        context.startService(intent);
    }

    public static void showConditionPrognosisScreen(Context context, String conditionId) {
        // Condition id screen event for the prognosis section.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition Prognosis Screen View");
        context.startService(intent);
    }

    public static void showConditionWhenToCallScreen(Context context, String conditionId) {
        // Screen event carrying the checked condition id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition When To Call Screen View");
        context.startService(intent);
    }

    public static void showConditionAboutContentScreen(Context context, String conditionId) {
        // Condition id screen event, the last of the condition section helpers.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Condition About Content Screen View");
        context.startService(intent);
    }

    /*****************************
     * Er Divert Sections
     ****************************/
    public static void showErDivertScreen(Context context, String facilityCategoryId, String conditionId) {
        // Both ids are checked, facility category first. A bad category id throws before the
        // condition id is examined.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityCategoryId);
        eventProperties.put("facility_category_id", facilityCategoryId);
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Er Divert Screen View");
        context.startService(intent);
    }

    public static void trackErDivertGoBack(Context context, String facilityCategoryId, String conditionId) {
        // Same two checked properties as the Er divert screen, sent as a track event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityCategoryId);
        eventProperties.put("facility_category_id", facilityCategoryId);
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Er Divert Go Back");
        context.startService(intent);
    }

    public static void trackErDivertContinue(Context context, String facilityCategoryId, String conditionId) {
        // Carries the same two ids as the go-back event, so both choices can be compared per
        // condition.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityCategoryId);
        eventProperties.put("facility_category_id", facilityCategoryId);
        requireAlphanumeric(conditionId);
        eventProperties.put("condition_id", conditionId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Er Divert Continue");
        context.startService(intent);
    }

    /*****************************
     * Facility Divert Screens
     ****************************/
    public static void showFacilityDivertScreen(Context context, String facilityId) {
        // Screen event carrying the checked facility id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Facility Divert Screen View");
        context.startService(intent);
    }

    public static void trackFacilityDivertGoBack(Context context, String facilityId) {
        // Track event with the facility id. It pairs with the continue event below.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Facility Divert Go Back");
        context.startService(intent);
    }

    public static void trackFacilityDivertContinue(Context context, String facilityId) {
        // Same property as the go-back event under a different event name.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Facility Divert Continue");
        context.startService(intent);
    }

    /*********************************
     * Hotlines Screens
     *********************************/
    public static void showHotlinesScreen(Context context) {
        // Property-less screen event for the hotlines list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Hotlines Screen View");
        context.startService(intent);
    }

    public static void showAdviceLinesScreen(Context context) {
        // Property-less screen event for the advice lines list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Advice Lines Screen View");
        context.startService(intent);
    }

    public static void trackCall911(Context context) {
        // Track event with no properties. No number is attached, unlike the other call helpers.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Call 911");
        context.startService(intent);
    }

    public static void trackCallPoliceNonEmergency(Context context, Long phoneNumber) {
        // The phone number is stored as a Long with no check. The service turns it into its
        // decimal string, so 12345 becomes "12345".
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("phonenumber", phoneNumber);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Call Police Non Emergency");
        context.startService(intent);
    }

    public static void trackCallPoisonControl(Context context, Long phoneNumber) {
        // Same Long phone number property as the police helper, under a different event name.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("phonenumber", phoneNumber);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Call Poison Control");
        context.startService(intent);
    }

    public static void trackCallSuicideHotline(Context context, Long phoneNumber) {
        // Phone number stored as a Long and converted to a string when the event is built.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("phonenumber", phoneNumber);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Call Suicide Hotline");
        context.startService(intent);
    }

    public static void trackCallDomesticAbuseHotline(Context context, Long phoneNumber) {
        // Same phone number handling as the other hotline call helpers.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("phonenumber", phoneNumber);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Call Domestic Abuse Hotline");
        context.startService(intent);
    }

    /*********************************
     * Insurance Screens
     ********************************/
    public static void showInsuranceCarrierSelectScreen(Context context) {
        // Property-less screen event for choosing an insurance carrier.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Insurance Carrier Select Screen View");
        context.startService(intent);
    }

    public static void setInsuranceCarrier(Context context, String carrierId) {
        // Sends two intents for one carrier id. The id is checked before the first startService,
        // so a bad id sends neither intent.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(carrierId);
        eventProperties.put("carrier_id", carrierId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Insurance Carrier Set");
        context.startService(intent);

        // The second intent for the same id is queued after the track intent, so the worker
        // handles it second. It carries no traits, so the group event holds only its fixed
        // attributes plus object_id and group_type.
        intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_GROUP);
        intent.putExtra(EXTRA_GROUP_ID, carrierId);
        intent.putExtra(EXTRA_GROUP_TYPE, "carrier");
        context.startService(intent);
    }

    public static void setInsuranceEmployer(Context context, String employerId) {
        // Same two-intent pattern as setInsuranceCarrier: a track event, then a group event with
        // type "employer".
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(employerId);
        eventProperties.put("employer_id", employerId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Insurance Employer Set");
        context.startService(intent);

        // The group intent goes out only after the employer id has passed the check above.
        intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_GROUP);
        intent.putExtra(EXTRA_GROUP_ID, employerId);
        intent.putExtra(EXTRA_GROUP_TYPE, "employer");
        context.startService(intent);
    }

    public static void setInsurancePlan(Context context, String planId) {
        // Two-intent pattern again, ending in a group event of type "plan".
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(planId);
        eventProperties.put("plan_id", planId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Insurance Plan Set");
        context.startService(intent);

        // Group intent for the checked plan id, handled after the plan track event.
        intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_GROUP);
        intent.putExtra(EXTRA_GROUP_ID, planId);
        intent.putExtra(EXTRA_GROUP_TYPE, "plan");
        context.startService(intent);
    }

    public static void showInsuranceSaveDetailScreen(Context context, String insuranceId) {
        // Screen event carrying the checked insurance id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(insuranceId);
        eventProperties.put("insurance_id", insuranceId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Insurance Save Detail Screen View");
        context.startService(intent);
    }

    /*********************************
     * Location Screens/Actions
     ********************************/
    public static void showChooseLocationScreen(Context context) {
        // Property-less screen event for the location picker.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Choose Location Screen View");
        context.startService(intent);
    }

    public static void trackLocationSetByUser(
            Context context,
            String searchString,
            String postalCode,
            Float latitude,
            Float longitude
    ) {
        // The search string and postal code are not checked and are sent as given. Only the
        // coordinates are converted before sending.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("search_string", searchString);
        eventProperties.put("selected_postal_code", postalCode);
        // Each coordinate is turned into a string on the caller's thread, so 47.6f is stored as
        // "47.6". A null coordinate throws NullPointerException here and the intent is never sent.
        eventProperties.put("selected_latitude", floatToString(latitude));
        eventProperties.put("selected_longitude", floatToString(longitude));
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Location Set By User");
        context.startService(intent);
    }

    public static void trackCurrentLocationSetByUser(
            Context context,
            String postalCode,
            Float latitude,
            Float longitude
    ) {
        // Same as trackLocationSetByUser without the search string. Latitude and longitude go
        // through floatToString before the intent is sent.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("selected_postal_code", postalCode);
        eventProperties.put("selected_latitude", floatToString(latitude));
        eventProperties.put("selected_longitude", floatToString(longitude));
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Current Location Set By User");
        context.startService(intent);
    }

    /*********************************
     * Medication Screens
     ********************************/
    public static void showMedicationsListScreen(Context context) {
        // Property-less screen event for the medications list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medications List Screen View");
        context.startService(intent);
    }

    public static void showMedicationDetailScreen(Context context, String medicationId) {
        // Screen event carrying the checked medication id. Every medication helper below uses the
        // same check and key.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Detail Screen View");
        context.startService(intent);
    }

    public static void showMedicationSaveDetailScreen(Context context, String medicationId) {
        // Screen event with the medication id attached.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Save Detail Screen View");
        context.startService(intent);
    }

    public static void showMedicationAdditionalInformationScreen(Context context, String medicationId) {
        // Medication id screen event; a rejected id aborts the call.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Additional Information Screen View");
        context.startService(intent);
    }

    public static void showMedicationAshpDisclaimerScreen(Context context, String medicationId) {
        // Screen event carrying the checked medication id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Ashp Disclaimer Screen View");
        context.startService(intent);
    }

    public static void showMedicationBrandNamesScreen(Context context, String medicationId) {
        // Medication id screen event for the brand names section.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Brand Names Screen View");
        context.startService(intent);
    }

    public static void showMedicationConditionsTreatedScreen(Context context, String medicationId) {
        // Screen event with the checked medication id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Conditions Treated Screen View");
        context.startService(intent);
    }

    public static void showMedicationForgottenDosesScreen(Context context, String medicationId) {
        // The literal screen name below is recorded exactly as spelled, so queries must use the
        // same spelling.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Forgotton Doses Screen View");
        context.startService(intent);
    }

    public static void showMedicationGetThisScreen(Context context, String medicationId) {
        // Medication id screen event; the event name differs from the method name.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Get This Medication Screen View");
        context.startService(intent);
    }

    public static void showMedicationOverdoseInstructionsScreen(Context context, String medicationId) {
        // Screen event carrying the checked medication id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Overdose Instructions Screen View");
        context.startService(intent);
    }

    public static void showMedicationPossibleSideEffectsScreen(Context context, String medicationId) {
        // Medication id screen event for the side effects section.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Possible Side Effects Screen View");
        context.startService(intent);
    }

    public static void showMedicationShareScreen(Context context, String medicationId) {
        // Screen event with the medication id. The completed share is tracked by
        // trackMedicationShared.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Share Screen View");
        context.startService(intent);
    }

    public static void showMedicationUsageInstructionsScreen(Context context, String medicationId) {
        // Medication id screen event for the usage instructions.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Medication Usage Instructions Screen View");
        context.startService(intent);
    }

    public static void trackMedicationShared(Context context, String medicationId, String socialNetworkName) {
        // Both the medication id and the social network name must be letters, digits or hyphens,
        // checked in that order.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        requireAlphanumeric(socialNetworkName);
        eventProperties.put("social_network_name", socialNetworkName);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Medication Shared");
        context.startService(intent);
    }

    public static void trackMedicationSaved(Context context, String medicationId) {
        // Track event with the medication id. It shares its key with the unsaved event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Medication Saved");
        context.startService(intent);
    }

    public static void trackMedicationUnsaved(Context context, String medicationId) {
        // Same medication_id property as the saved event, so both can be matched per medication.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Medication Unsaved");
        context.startService(intent);
    }

    public static void trackMedicationDateSelected(Context context, String medicationId, Date date) {
        // The id is checked and the date is formatted to a minute-precision UTC string before
        // sending. The property is stored under date.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(medicationId);
        eventProperties.put("medication_id", medicationId);
        eventProperties.put("date", formatDate(date));
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Medication Date Selected");
        context.startService(intent);
    }

    /**************************************
     * Personal Record Screens
     **************************************/
    public static void showMyHealthguideScreen(Context context) {
        // Property-less screen event for the personal record home.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Screen View");
        context.startService(intent);
    }

    public static void showMyHealthguideConditionsSelectScreen(Context context) {
        // Property-less screen event. No identifier is attached to any of the personal record
        // screens.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Conditions Select Screen View");
        context.startService(intent);
    }

    public static void showMyHealthguideConditionsListScreen(Context context) {
        // Property-less screen event for the personal conditions list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Conditions List Screen View");
        context.startService(intent);
    }

    public static void showMyHealthguideHealthRecordsScreen(Context context) {
        // Property-less screen event for health records.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Health Records Screen View");
        context.startService(intent);
    }

    public static void showMyHealthguideMedicationsListScreen(Context context) {
        // Property-less screen event for the personal medications list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Medications List Screen View");
        context.startService(intent);
    }

    public static void showMyHealthguideAllergiesListScreen(Context context) {
        // Property-less screen event for the allergies list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Allergies List Screen View");
        context.startService(intent);
    }

    public static void showMyHealthguideAllergyDetailScreen(Context context) {
        // Property-less screen event. Unlike the other detail screens, no allergy id is attached.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Allergy Detail Screen View");
        context.startService(intent);
    }

    public static void trackMyHealthguideAllergySaved(Context context) {
        // Track event without properties, so the record gives no way to tell which allergy was
        // saved.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Myhealthguide Allergy Saved");
        context.startService(intent);
    }

    public static void trackMyHealthguideAllergyUnsaved(Context context) {
        // Property-less track event paired with the allergy saved event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Myhealthguide Allergy Unsaved");
        context.startService(intent);
    }

    public static void showMyHealthguideAppointmentsListScreen(Context context) {
        // Property-less screen event for the personal appointments list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Appointments List Screen View");
        context.startService(intent);
    }

    public static void showMyHealthguideAppointmentsCustomDetailScreen(Context context) {
        // Property-less screen event for a custom appointment detail.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Appointments Custom Detail Screen View");
        context.startService(intent);
    }

    public static void trackMyHealthguideAppointmentsCustomSaved(Context context) {
        // Track event with no properties for saving a custom appointment.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Myhealthguide Appointments Custom Saved");
        context.startService(intent);
    }

    public static void trackMyHealthguideAppointmentsCustomUnsaved(Context context) {
        // Property-less track event paired with the custom appointment saved event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Myhealthguide Appointments Custom Unsaved");
        context.startService(intent);
    }

    public static void showMyHealthguideInsuranceDetailScreen(Context context) {
        // Property-less screen event for insurance details.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Insurance Detail Screen View");
        context.startService(intent);
    }

    public static void showMyHealthguideProceduresListScreen(Context context) {
        // Property-less screen event for the personal procedures list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Procedures List Screen View");
        context.startService(intent);
    }

    public static void showMyHealthguideProceduresSelectScreen(Context context) {
        // Property-less screen event for selecting procedures.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Procedures Select Screen View");
        context.startService(intent);
    }

    public static void showMyHealthguideProvidersListScreen(Context context) {
        // Property-less screen event for the personal providers list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Myhealthguide Providers List Screen View");
        context.startService(intent);
    }

    /****************************************
     * News Screens
     ****************************************/
    public static void showNewsArticleScreen(Context context, String articleId) {
        // Screen event carrying the checked article id. The same key is used by all the news
        // article helpers.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(articleId);
        eventProperties.put("article_id", articleId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "News Article Screen View");
        context.startService(intent);
    }

    public static void trackNewsTicker(Context context, String articleId) {
        // Track event with the article id. A rejected id throws before anything is queued.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(articleId);
        eventProperties.put("article_id", articleId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Ticker");
        context.startService(intent);
    }

    public static void showNewsPreferencesScreen(Context context) {
        // Property-less screen event for news preferences.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "News Preferences Screen View");
        context.startService(intent);
    }

    public static void showNewsRecentStoriesScreen(Context context) {
        // Property-less screen event for recent stories.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "News Recent Stories Screen View");
        context.startService(intent);
    }

    public static void showNewsSavedStoriesScreen(Context context) {
        // Property-less screen event for saved stories.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "News Saved Stories Screen View");
        context.startService(intent);
    }

    public static void trackNewsArticleSaved(Context context, String articleId) {
        // Track event with the article id, paired with the unsaved event below.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(articleId);
        eventProperties.put("article_id", articleId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Article Saved");
        context.startService(intent);
    }

    public static void trackNewsArticleUnsaved(Context context, String articleId) {
        // Same article_id property as the saved event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(articleId);
        eventProperties.put("article_id", articleId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Article Unsaved");
        context.startService(intent);
    }

    public static void showNewsArticleShareScreen(Context context, String articleId) {
        // Screen event with the checked article id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(articleId);
        eventProperties.put("article_id", articleId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "News Article Share Screen View");
        context.startService(intent);
    }

    public static void trackNewsArticleShared(Context context, String articleId, String socialNetworkName) {
        // Checks the article id, then the social network name. Both must be letters, digits or
        // hyphens.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(articleId);
        eventProperties.put("article_id", articleId);
        requireAlphanumeric(socialNetworkName);
        eventProperties.put("social_network_name", socialNetworkName);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Article Shared");
        context.startService(intent);
    }

    public static void trackNewsChildHealthSetting(Context context, String value) {
        // The setting value must pass requireAlphanumeric, so "on", "off" or "true" pass, but a
        // value with a space does not.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(value);
        eventProperties.put("value", value);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Child Health Setting");
        context.startService(intent);
    }

    public static void trackNewsGeneralHealthSetting(Context context, String value) {
        // Same value check and key as the other news setting helpers; only the event name differs.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(value);
        eventProperties.put("value", value);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News General Health Setting");
        context.startService(intent);
    }

    public static void trackNewsInfantHealthSetting(Context context, String value) {
        // The setting value is checked before sending and stored under value.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(value);
        eventProperties.put("value", value);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Infant Health Setting");
        context.startService(intent);
    }

    public static void trackNewsHealthguideSetting(Context context, String value) {
        // News setting track event; the value goes through the same character check.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(value);
        eventProperties.put("value", value);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Healthguide Setting");
        context.startService(intent);
    }

    public static void trackNewsMensHealthSetting(Context context, String value) {
        // The setting value must be letters, digits or hyphens.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(value);
        eventProperties.put("value", value);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Mens Health Setting");
        context.startService(intent);
    }

    public static void trackNewsSeniorHealthSetting(Context context, String value) {
        // News setting track event storing the checked value.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(value);
        eventProperties.put("value", value);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Senior Health Setting");
        context.startService(intent);
    }

    public static void trackNewsWomensHealthSetting(Context context, String value) {
        // Same pattern as the other setting helpers, under its own event name.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(value);
        eventProperties.put("value", value);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Womens Health Setting");
        context.startService(intent);
    }

    public static void trackNewsTriviaSetting(Context context, String value) {
        // The last of the news setting helpers, with the same value check.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(value);
        eventProperties.put("value", value);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "News Trivia Setting");
        context.startService(intent);
    }

    /************************************
     * Procedures Screens
     ************************************/
    public static void showProceduresListScreen(Context context) {
        // Property-less screen event for the procedures list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedures List Screen View");
        context.startService(intent);
    }

    public static void showProcedureDetailScreen(Context context, String procedureId) {
        // Screen event carrying the checked procedure id. Every procedure helper below uses the
        // same key and check.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Detail Screen View");
        context.startService(intent);
    }

    public static void showProcedureSaveDetailScreen(Context context, String procedureId) {
        // Screen event with the procedure id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Save Detail Screen View");
        context.startService(intent);
    }

    public static void showProcedureAdviceLinesScreen(Context context, String procedureId) {
        // Procedure id screen event for advice lines.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Advice Lines Screen View");
        context.startService(intent);
    }

    public static void showProcedureAverageCostScreen(Context context, String procedureId) {
        // Screen event carrying the checked procedure id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Average Cost Screen View");
        context.startService(intent);
    }

    public static void showProcedureDescriptionScreen(Context context, String procedureId) {
        // Procedure id screen event for the description section.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Description Screen View");
        context.startService(intent);
    }

    public static void showProcedureFindDoctorScreen(Context context, String procedureId) {
        // The recorded screen name is longer than the method name suggests. Queries must use the
        // literal below.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Find A Doctor Near You Screen View");
        context.startService(intent);
    }

    public static void showProcedureImagesListScreen(Context context, String procedureId) {
        // Screen event with the procedure id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Images List Screen View");
        context.startService(intent);
    }

    public static void showProcedurePossibleComplicationsScreen(Context context, String procedureId) {
        // Procedure id screen event for the complications section.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Possible Complications Screen View");
        context.startService(intent);
    }

    public static void showProcedureShareScreen(Context context, String procedureId) {
        // Screen event with the procedure id. The completed share is tracked by
        // trackProcedureShared.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Share Screen View");
        context.startService(intent);
    }

    public static void showProcedureSpecialistsScreen(Context context, String procedureId) {
        // Procedure id screen event for the specialists section.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Specialists Screen View");
        context.startService(intent);
    }

    public static void showProcedureVideosListScreen(Context context, String procedureId) {
        // Screen event carrying the checked procedure id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Procedure Videos List Screen View");
        context.startService(intent);
    }

    public static void trackProcedureShared(Context context, String procedureId, String socialNetworkName) {
        // Checks the procedure id, then the social network name, before sending.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        requireAlphanumeric(socialNetworkName);
        eventProperties.put("social_network_name", socialNetworkName);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Procedure Shared");
        context.startService(intent);
    }

    public static void trackProcedureSaved(Context context, String procedureId) {
        // Track event with the procedure id, paired with the unsaved event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Procedure Saved");
        context.startService(intent);
    }

    public static void trackProcedureUnsaved(Context context, String procedureId) {
        // Same procedure_id property as the saved event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(procedureId);
        eventProperties.put("procedure_id", procedureId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Procedure Unsaved");
        context.startService(intent);
    }

    /************************************
     * Prompts
     ************************************/
    public static void showTourPromptScreen(Context context) {
        // Property-less screen event for the tour prompt.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Tour Prompt Screen View");
        context.startService(intent);
    }

    public static void trackTourPromptYesClicked(Context context) {
        // Property-less track event. The yes and no answers are separate event names rather than
        // one event with a property.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Tour Prompt Yes Clicked");
        context.startService(intent);
    }

    public static void trackTourPromptNoClicked(Context context) {
        // Property-less track event for declining the tour.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Tour Prompt No Clicked");
        context.startService(intent);
    }

    public static void showRatingPromptScreen(Context context) {
        // Property-less screen event for the rating prompt.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Rating Prompt Screen View");
        context.startService(intent);
    }

    public static void trackRatingPromptYesClicked(Context context) {
        // Property-less track event for accepting the rating prompt.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Rating Prompt Yes Clicked");
        context.startService(intent);
    }

    public static void trackRatingPromptNoClicked(Context context) {
        // Property-less track event for declining the rating prompt.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Rating Prompt No Clicked");
        context.startService(intent);
    }

    /***********************************
     * Physician Specialties Screens
     ***********************************/
    public static void showPhysicianSpecialtiesListScreen(Context context) {
        // Property-less screen event for the specialties list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Physician Specialties List Screen View");
        context.startService(intent);
    }

    public static void showPhysicianSpecialtiesCategoryScreen(Context context, String specialtyCategoryId) {
        // Screen event with the checked specialty category id. The recorded name uses the plural
        // "Physicians".
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(specialtyCategoryId);
        eventProperties.put("specialty_category_id", specialtyCategoryId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Physicians Specialties List Category Screen View");
        context.startService(intent);
    }

    public static void showPhysiciansListBySpecialtyScreen(Context context, String specialtyId) {
        // Screen event carrying the checked specialty id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(specialtyId);
        eventProperties.put("specialty_id", specialtyId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Physicians List By Specialty Screen View");
        context.startService(intent);
    }

    public static void trackPhysiciansListSort(
            Context context,
            String filter
    ) {
        // The sort value must be letters, digits or hyphens. A label with a space, such as "by
        // distance", is rejected.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(filter);
        eventProperties.put("filter", filter);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Physicians List Sort");
        context.startService(intent);
    }

    public static void showPhysicianDetailScreen(Context context, String physicianId) {
        // Screen event carrying the checked physician id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(physicianId);
        eventProperties.put("physician_id", physicianId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Physician Detail Screen View");
        context.startService(intent);
    }

    public static void trackPhysicianImpressionFromNameSearch(Context context, String physicianId, String searchString) {
        // The physician id is checked, but the search string is free text and sent as typed.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(physicianId);
        eventProperties.put("physician_id", physicianId);
        eventProperties.put("search_string", searchString);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Physician Impression From Name Search");
        context.startService(intent);
    }

    public static void trackPhysicianImpressionFromSpecialtyList(Context context, String physicianId, String specialtyId) {
        // Both ids are checked, physician first. A bad physician id throws before the specialty id
        // is examined.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(physicianId);
        eventProperties.put("physician_id", physicianId);
        requireAlphanumeric(specialtyId);
        eventProperties.put("specialty_id", specialtyId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Physician Impression From Specialty List");
        context.startService(intent);
    }

    public static void trackPhysicianSearchByNameNoResults(Context context, String searchString) {
        // No check at all: the search string is free text and the only property.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("search_string", searchString);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Physician Search By Name No Results Found");
        context.startService(intent);
    }

    public static void showPhysicianSaveDetailScreen(Context context, String physicianId) {
        // Screen event with the checked physician id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(physicianId);
        eventProperties.put("physician_id", physicianId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Physician Save Detail Screen View");
        context.startService(intent);
    }

    public static void trackPhysicianSaved(Context context, String physicianId) {
        // Track event with the physician id, paired with the unsaved event below.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(physicianId);
        eventProperties.put("physician_id", physicianId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Physician Saved");
        context.startService(intent);
    }

    public static void trackPhysicianUnsaved(Context context, String physicianId) {
        // Same physician_id property as the saved event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(physicianId);
        eventProperties.put("physician_id", physicianId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Physician Unsaved");
        context.startService(intent);
    }

    /****************************************
     * Facility Categories Screens/Actions
     ****************************************/
     public static void showFacilityCategoriesListScreen(Context context) {
         // Property-less screen event for facility categories.
         Intent intent = new Intent(context, AnalyticsService.class);
         intent.setAction(ACTION_SCREEN);
         intent.putExtra(EXTRA_SCREEN_NAME, "Facility Categories List Screen View");
         context.startService(intent);
     }

    public static void showFacilitySubCategoriesListScreen(Context context, String facilityCategoryId) {
        // Screen event carrying the checked facility category id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityCategoryId);
        eventProperties.put("facility_category_id", facilityCategoryId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Facility Sub Categories List Screen View");
        context.startService(intent);
    }

    public static void showFacilitiesListScreen(Context context, String facilityCategoryId) {
        // Screen event with the facility category id rather than a facility id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityCategoryId);
        eventProperties.put("facility_category_id", facilityCategoryId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Facilities List Screen View");
        context.startService(intent);
    }

    public static void showFacilityDetailScreen(Context context, String facilityId) {
        // Screen event carrying the checked facility id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Facility Detail Screen View");
        context.startService(intent);
    }

    public static void trackFacilitySaved(Context context, String facilityId) {
        // Track event with the facility id, paired with the unsaved event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Facility Saved");
        context.startService(intent);
    }

    public static void trackFacilityUnsaved(Context context, String facilityId) {
        // Same facility_id property as the saved event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Facility Unsaved");
        context.startService(intent);
    }

    public static void trackFacilityCalled(Context context, String facilityId) {
        // Track event with the checked facility id, recorded when a call is placed.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Facility Called");
        context.startService(intent);
    }

    public static void showFacilityMappedScreen(Context context, String facilityId) {
        // Screen event with the facility id for the map view.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Facility Mapped Screen View");
        context.startService(intent);
    }

    public static void showFacilitySaveDetailScreen(Context context, String facilityId) {
        // Screen event carrying the checked facility id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Facility Save Detail Screen View");
        context.startService(intent);
    }

    public static void trackFacilityListSort(
            Context context,
            String filter
    ) {
        // The sort value goes through the same character check as the physician sort helper.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(filter);
        eventProperties.put("filter", filter);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Facility List Sort");
        context.startService(intent);
    }

    public static void showProviderCustomSaveDetailScreen(Context context) {
        // Property-less screen event. No provider id is attached.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Provider Custom Save Detail Screen View");
        context.startService(intent);
    }

    public static void showErCheckInScreen(Context context, String facilityId) {
        // Screen event carrying the checked facility id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Er Check In Screen View");
        context.startService(intent);
    }

    public static void trackErCheckInSubmit(Context context, String facilityId) {
        // Track event with the facility id, paired with the check-in screen event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(facilityId);
        eventProperties.put("facility_id", facilityId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Er Check In Submit");
        context.startService(intent);
    }

    /************************************
     * Global Events
     ***********************************/
    public static void trackAppLaunched(Context context) {
        // Property-less track event. If initialization has not succeeded when it is handled, it is
        // dropped like any other event.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "App Launched");
        context.startService(intent);
    }

    public static void showHomeScreen(Context context) {
        // Property-less screen event for the home screen.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Home Screen View");
        context.startService(intent);
    }

    public static void trackGlobalSearch(Context context, String searchString) {
        // The search string is free text and not checked. It becomes the search_string attribute
        // unchanged.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("search_string", searchString);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Global Search");
        context.startService(intent);
    }

    public static void showSurveyScreen(Context context) {
        // Property-less screen event for the survey.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Survey Screen View");
        context.startService(intent);
    }

    /**********************
     * Symptoms Section
     **********************/
    public static void showSymptomsListScreen(Context context) {
        // Property-less screen event for the symptoms list.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Symptoms List Screen View");
        context.startService(intent);
    }

    public static void showSymptomDetailScreen(Context context, String symptomId) {
        // Screen event carrying the checked symptom id. The same check and key recur in the
        // symptom helpers below.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Symptom Detail Screen View");
        context.startService(intent);
    }

    public static void showBodyAreaSymptomsListScreen(Context context, String gender, String bodyAreaId) {
        // Both values are checked, gender first. A rejected gender throws before the body area id
        // is examined.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(gender);
        eventProperties.put("gender", gender);
        requireAlphanumeric(bodyAreaId);
        eventProperties.put("body_area_id", bodyAreaId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Body Area Symptoms List Screen View");
        context.startService(intent);
    }

    public static void showSymptomMedicalWarningScreen(Context context, String symptomId) {
        // Screen event with the checked symptom id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_SCREEN_NAME, "Symptom Medical Warning Screen View");
        context.startService(intent);
    }

    public static void trackSymptomMedicalWarningViewConditions(Context context, String symptomId) {
        // Track event carrying the symptom id for the view conditions choice.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Symptom Medical Warning View Conditions");
        context.startService(intent);
    }

    public static void trackSymptomMedicalWarningEr(Context context, String symptomId) {
        // Track event with the symptom id for the Er choice on the warning screen.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Symptom Medical Warning Er");
        context.startService(intent);
    }

    public static void trackSymptomMedicalWarning911(Context context, String symptomId) {
        // Track event with the symptom id for the 911 choice on the warning screen.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Symptom Medical Warning 911");
        context.startService(intent);
    }

    public static void trackMspGenderSelected(Context context, String symptomId, String gender) {
        // Both the symptom id and the gender must pass requireAlphanumeric before anything is
        // queued.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        requireAlphanumeric(gender);
        eventProperties.put("gender", gender);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Msp Gender Selected");
        context.startService(intent);
    }

    public static void trackMspAgeRangeSelected(Context context, String symptomId, Long minAge, Long maxAge) {
        // Only the symptom id is checked. The ages are Longs with no range check, and 18 and 65
        // are stored as "18" and "65".
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        eventProperties.put("min_age", minAge);
        eventProperties.put("max_age", maxAge);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Msp Age Range Selected");
        context.startService(intent);
    }

    public static void trackMspQuestion1(Context context, String symptomId, String question, boolean checked) {
        // The question text is free text, while checked is turned into "true" or "false" before
        // sending.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        eventProperties.put("question", question);
        eventProperties.put("checked", booleanToString(checked));
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Msp Question 1");
        context.startService(intent);
    }

    public static void trackMspQuestion2(Context context, String symptomId, String question, boolean checked) {
        // Same shape as trackMspQuestion1; the event name alone tells the two questions apart.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        eventProperties.put("question", question);
        eventProperties.put("checked", booleanToString(checked));
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Msp Question 2");
        context.startService(intent);
    }

    public static void trackMspShelfShownByDefault(Context context, String symptomId) {
        // Track event with the checked symptom id.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Msp Shelf Shown By Default");
        context.startService(intent);
    }

    public static void trackMspShelfHiddenByUser(Context context, String symptomId) {
        // Track event with the symptom id for hiding the shelf.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Msp Shelf Hidden By User");
        context.startService(intent);
    }

    public static void trackMspShelfShownByUser(Context context, String symptomId) {
        // Track event with the symptom id for showing the shelf.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(symptomId);
        eventProperties.put("symptom_id", symptomId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "Msp Shelf Shown By User");
        context.startService(intent);
    }

    /**********************
     * Tours
     *********************/
    public static void trackMyHealthguideTourStarted(Context context) {
        // Property-less track event. Each tour has separate started and completed event names.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Myhealthguide Tour Started");
        context.startService(intent);
    }

    public static void trackMyHealthguideTourCompleted(Context context) {
        // Property-less track event marking the end of this tour.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Myhealthguide Tour Completed");
        context.startService(intent);
    }

    public static void trackOverviewTourStarted(Context context) {
        // Property-less track event for starting the overview tour.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Overview Tour Started");
        context.startService(intent);
    }

    public static void trackOverviewTourCompleted(Context context) {
        // Property-less track event for finishing the overview tour.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Overview Tour Completed");
        context.startService(intent);
    }

    public static void trackSymptomsTourStarted(Context context) {
        // Property-less track event for starting the symptoms tour.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Symptoms Tour Started");
        context.startService(intent);
    }

    public static void trackSymptomsTourCompleted(Context context) {
        // Property-less track event for finishing the symptoms tour.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Symptoms Tour Completed");
        context.startService(intent);
    }

    public static void trackFindcareTourStarted(Context context) {
        // Property-less track event for starting the find care tour.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Findcare Tour Started");
        context.startService(intent);
    }

    public static void trackFindcareTourCompleted(Context context) {
        // Property-less track event for finishing the find care tour.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Findcare Tour Completed");
        context.startService(intent);
    }

    public static void trackMedicalcontentTourStarted(Context context) {
        // Property-less track event for starting the medical content tour.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Medicalcontent Tour Started");
        context.startService(intent);
    }

    public static void trackMedicalcontentTourCompleted(Context context) {
        // Property-less track event for finishing the medical content tour.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Medicalcontent Tour Completed");
        context.startService(intent);
    }

    /*************************************
     * User Actions
     *************************************/
    public static void trackUserLoggedIn(Context context, String userId) {
        // Sends a track intent and then an identify intent for the same user id. The id is checked
        // before either is sent, so a bad id records neither.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        HashMap<String, Object> eventProperties = new HashMap<>();
        requireAlphanumeric(userId);
        eventProperties.put("user_id", userId);
        intent.putExtra(EXTRA_PROPERTIES, eventProperties);
        intent.putExtra(EXTRA_EVENT_NAME, "User Logged In");
        context.startService(intent);

        // The identify intent is queued after the login event, so the worker records it second. It
        // carries only the user id and no traits.
        intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_IDENTIFY);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startService(intent);
    }

    public static void trackUserLoggedOut(Context context) {
        // Property-less track event. No user id is attached and no identify intent follows.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "User Logged Out");
        context.startService(intent);
    }

    /************************************
     * Account Screens
     ************************************/
    public static void showRegisterScreen(Context context) {
        // Property-less screen event for registration.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Register Screen View");
        context.startService(intent);
    }

    public static void showForgotPasswordScreen(Context context) {
        // Property-less screen event for password recovery.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Forgot Password Screen View");
        context.startService(intent);
    }

    public static void showLoginScreen(Context context) {
        // Property-less screen event for login.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Login Screen View");
        context.startService(intent);
    }

    public static void showAccountSplashScreen(Context context) {
        // Property-less screen event for the account splash.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_SCREEN);
        intent.putExtra(EXTRA_SCREEN_NAME, "Account Splash Screen View");
        context.startService(intent);
    }

    public static void trackAccountSplashLoginClicked(Context context) {
        // Property-less track event for the splash screen's login choice.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Account Splash Login Clicked");
        context.startService(intent);
    }

    public static void trackAccountSplashRegisterClicked(Context context) {
        // Property-less track event for the splash screen's register choice.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Account Splash Register Clicked");
        context.startService(intent);
    }

    public static void trackAccountSplashSkipClicked(Context context) {
        // Property-less track event for skipping the account splash.
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, "Account Splash Skip Clicked");
        context.startService(intent);
    }
}
