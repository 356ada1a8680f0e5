/*
 * Holds one provider listing: name and physician identity, location and address, category lists,
 * scores, logos, profile text, action buttons, appointment reasons and carrier participation data.
 * Nearly every field is read-only; setId, setName and setImage are the only setters. SearchResult
 * extends this class and replaces several getters with values drawn from its own profile data or
 * with fixed placeholders, so code holding a Provider reference may receive those instead of these
 * fields.
 */
package com.lornetra.talriLia.providers.models;

import android.graphics.Bitmap;

import java.util.List;

public class Provider {
    private int id;
    private String prefix;
    private String name;
    private String physicianFirstName;
    private String physicianLastName;
    private boolean premium;
    private int physicianId;
    private double distance;
    private List<String> specialties;
    private List<String> categories;
    private List<String> subCategories;
    private String phone;
    private double lat;
    private double lng;
    private String tagline;
    private double carematchPercent;
    private List<WaitTime> erWaitTimes;
    private double ratingsPercent;
    private String logoUrl;
    private String smallLogoUrl;
    private String smallLogoTagline;
    private String iconLogoUrl;
    private String profileHeader;
    private String profileFooter;
    private List<Button> buttons;
    private String street;
    private String street_2;
    private String city;
    private String state;
    private String stateAbbreviated;
    private String zip;
    private String country;
    private List<String> appointmentReasons;
    private String type;
    private String degree;
    private String lastUpdated;
    private boolean conditionalPremierListing;
    /**
     * Boxed, so it can hold null as well as true and false, unlike the primitive flags.
     */
    private Boolean carrierParStatus;
    private int carrierParTier;
    private int carrierBestCategoryId;
    private String carrierBestCategoryName;
    private Bitmap image;

    // getters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhysicianFirstName() {
        return physicianFirstName;
    }

    public String getPhysicianLastName() {
        return physicianLastName;
    }

    public boolean isPremium() {
        return premium;
    }

    public int getPhysicianId() {
        return physicianId;
    }

    /**
     * SearchResult returns -1 here, so a negative distance means none is available for that
     * listing.
     */
    public double getDistance() {
        return distance;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it modifies this provider; the
     * other list getters behave the same way.
     */
    public List<String> getSpecialties() {
        return specialties;
    }

    public List<String> getCategories() {
        return categories;
    }

    public List<String> getSubCategories() {
        return subCategories;
    }

    public String getPhone() {
        return phone;
    }

    public String getTagline() {
        return tagline;
    }

    public double getCarematchPercent() {
        return carematchPercent;
    }

    public List<WaitTime> getErWaitTimes() {
        return erWaitTimes;
    }

    public double getRatingsPercent() {
        return ratingsPercent;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getSmallLogoUrl() {
        return smallLogoUrl;
    }

    public String getSmallLogoTagline() {
        return smallLogoTagline;
    }

    public String getIconLogoUrl() {
        return iconLogoUrl;
    }

    public String getProfileHeader() {
        return profileHeader;
    }

    public String getProfileFooter() {
        return profileFooter;
    }

    public String getStreet() {
        return street;
    }

    /**
     * Reads the street_2 field; SearchResult overrides this to return null.
     */
    public String getStreet2() {
        return street_2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getStateAbbreviated() {
        return stateAbbreviated;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public List<String> getAppointmentReasons() {
        return appointmentReasons;
    }

    public String getType() {
        return type;
    }

    public String getDegree() {
        return degree;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public boolean isConditionalPremierListing() {
        return conditionalPremierListing;
    }

    /**
     * Returns the boxed value, so unboxing it into a primitive boolean throws NullPointerException
     * when it is null.
     */
    public Boolean isCarrierParStatus() {
        return carrierParStatus;
    }

    public int getCarrierParTier() {
        return carrierParTier;
    }

    public int getCarrierBestCategoryId() {
        return carrierBestCategoryId;
    }

    public String getCarrierBestCategoryName() {
        return carrierBestCategoryName;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Wraps a single wait-time string kept in a package-private field and read through
     * getWaitTime.
     */
    public static class WaitTime {
        String waitTime;

        public String getWaitTime() {
            return waitTime;
        }
    }
}
