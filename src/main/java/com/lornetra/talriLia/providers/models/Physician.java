/*
 * Describes one physician's profile: identity, specialties, scores, logos, premium content,
 * affiliated facilities held as Provider objects, and training and practice details. Every field
 * but the image is read through a getter, and setSaved is the only setter, so the saved flag is
 * the one scalar a caller can change afterward.
 */
package com.lornetra.talriLia.providers.models;

import android.graphics.Bitmap;

public class Physician {
    private long id;
    private String prefix;
    private String firstName;
    private String lastName;
    private String name;
    private boolean premium;
    private String[] specialties;
    private int[] specialtyIds;
    private RelatedArticle[] relatedArticles;
    private double carematchPercent;
    private double ratingsPercent;
    private String logoUrl;
    private String smallLogoUrl;
    private String smallLogoTagline;
    private String iconLogoUrl;
    private String premiumContent;
    private String premiumContentFull;
    private String profileHeader;
    private String profileFooter;
    private String website;
    private Provider[] medicalFacilities;
    private String gender;
    private int yearsExperience;
    private String[] languages;
    private String[] appointmentReasons;
    private String type;
    private String degree;
    private String medicalSchoolName;
    private int graduationYear;
    private String tagline;
    private String lastUpdated;
    private boolean isSaved;
    private Bitmap image;

    // getters
    public long getId() {
        // A long, wider than the int id used by Provider, so values above Integer.MAX_VALUE fit
        // here but not there.
        return id;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Returns the stored array itself, so writes by a caller change this physician; the other
     * array getters behave the same way.
     */
    public String[] getSpecialties() {
        return specialties;
    }

    public int[] getSpecialtyIds() {
        return specialtyIds;
    }

    public RelatedArticle[] getRelatedArticles() {
        return relatedArticles;
    }

    public double getCarematchPercent() {
        return carematchPercent;
    }

    public double getRatingsPercent() {
        return ratingsPercent;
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

    public String getPremiumContent() {
        return premiumContent;
    }

    public String getPremiumContentFull() {
        return premiumContentFull;
    }

    public String getProfileHeader() {
        return profileHeader;
    }

    public String getProfileFooter() {
        return profileFooter;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Elements are Provider instances, so any SearchResult stored here answers with its overridden
     * getters.
     */
    public Provider[] getMedicalFacilities() {
        return medicalFacilities;
    }

    public String getGender() {
        return gender;
    }

    public int getYearsExperience() {
        return yearsExperience;
    }

    public String[] getLanguages() {
        return languages;
    }

    public String[] getAppointmentReasons() {
        return appointmentReasons;
    }

    public String getType() {
        return type;
    }

    public String getDegree() {
        return degree;
    }

    public String getMedicalSchoolName() {
        return medicalSchoolName;
    }

    public int getGraduationYear() {
        return graduationYear;
    }

    public String getTagline() {
        return tagline;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setSaved(boolean saved) {
        isSaved = saved;
    }

    /**
     * Title and URL sit in package-private fields with no accessors, so only code in this package
     * can read them.
     */
    public static class RelatedArticle {
        String title;
        String url;
    }
}
