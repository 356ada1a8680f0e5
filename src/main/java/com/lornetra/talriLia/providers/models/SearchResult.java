/*
 * Adapts a search hit to the Provider model by keeping its own profile tree (Profile, then Group
 * or Individual, then PremiumProfile) and overriding Provider getters to read from it. Tagline,
 * type and physician id come from the individual's premium profile, the logo comes from the
 * profile's list logo, and premium status also turns true when that logo is present. Getters
 * marked not supported return fixed values: -1, null or a fresh empty list. hasIndividual guards
 * every read of the individual branch against a missing profile.
 */
package com.lornetra.talriLia.providers.models;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchResult extends Provider {
    /**
     * May be null; each getter that reads it checks it first, directly or through hasIndividual.
     */
    private Profile profile;
    private String url;
    /**
     * Its last path segment supplies the physician id when there is no individual profile.
     */
    private String nativeWebkitUrl;
    private String address;
    private String preRegistrationEnabled;
    private String preRegistrationLabel;

    /**
     * Root of the profile data; either branch may be absent, which hasIndividual and hasGroup
     * test.
     */
    public static class Profile {
        private Group group;
        private Individual individual;
        private String logoForIphoneList;

        public Group getGroup() {
            return group;
        }

        public Individual getIndividual() {
            return individual;
        }

        public String getLogoForIphoneList() {
            return logoForIphoneList;
        }
    }

    public static class Group {
        private PremiumProfile premiumProfile;

        public PremiumProfile getPremiumProfile() {
            return premiumProfile;
        }
    }

    public static class Individual {
        private PremiumProfile premiumProfile;

        public PremiumProfile getPremiumProfile() {
            return premiumProfile;
        }
    }

    /**
     * Premium profile metadata and logo file details; getPremiumProfileableId,
     * getPremiumProfileableType and getTagLine feed getPhysicianId, getType and getTagline on the
     * outer class.
     */
    public static class PremiumProfile {
        private long id;
        private long premiumProfileableId;
        private String premiumProfileableType;
        private String createdAt;
        private String updatedAt;
        private String tagLine;
        private String logoFileName;
        private String logoContentType;
        private long logoFileSize;
        private String logoUpdatedAt;
        private String smallLogoFileName;
        private String smallLogoContentType;
        private long smallLogoFileSize;
        private String smallLogoUpdatedAt;
        private String smallLogoTagLine;
        private boolean useGoogleMap;
        private boolean useCaLinks;
        private boolean useDefaultAddressListing;
        private String detailViewLogoFileName;
        private String detailViewLogoContentType;
        private long detailViewLogoFileSize;
        private String detailViewLogoUpdatedAt;
        private boolean useLandscapeView;
        private String bodyLandscape;
        private String cssLandscape;
        private String website;
        private boolean waitTimesEnabled;
        private String body;

        public String getBody() {
            return body;
        }

        public String getBodyLandscape() {
            return bodyLandscape;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getCssLandscape() {
            return cssLandscape;
        }

        public String getDetailViewLogoContentType() {
            return detailViewLogoContentType;
        }

        public String getDetailViewLogoFileName() {
            return detailViewLogoFileName;
        }

        public long getDetailViewLogoFileSize() {
            return detailViewLogoFileSize;
        }

        public String getDetailViewLogoUpdatedAt() {
            return detailViewLogoUpdatedAt;
        }

        public long getId() {
            return id;
        }

        public String getLogoContentType() {
            return logoContentType;
        }

        public String getLogoFileName() {
            return logoFileName;
        }

        public long getLogoFileSize() {
            return logoFileSize;
        }

        public String getLogoUpdatedAt() {
            return logoUpdatedAt;
        }

        public long getPremiumProfileableId() {
            return premiumProfileableId;
        }

        public String getPremiumProfileableType() {
            return premiumProfileableType;
        }

        public String getSmallLogoContentType() {
            return smallLogoContentType;
        }

        public String getSmallLogoFileName() {
            return smallLogoFileName;
        }

        public long getSmallLogoFileSize() {
            return smallLogoFileSize;
        }

        public String getSmallLogoTagLine() {
            return smallLogoTagLine;
        }

        public String getSmallLogoUpdatedAt() {
            return smallLogoUpdatedAt;
        }

        public String getTagLine() {
            return tagLine;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public boolean isUseCaLinks() {
            return useCaLinks;
        }

        public boolean isUseDefaultAddressListing() {
            return useDefaultAddressListing;
        }

        public boolean isUseGoogleMap() {
            return useGoogleMap;
        }

        public boolean isUseLandscapeView() {
            return useLandscapeView;
        }

        public boolean isWaitTimesEnabled() {
            return waitTimesEnabled;
        }

        public String getWebsite() {
            return website;
        }
    }

    @Override
    public int getId() {
        return super.getId();
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public boolean isPremium() {
        // Also true when the overridden getLogoUrl, the profile's logoForIphoneList, is non-empty,
        // even if the inherited premium flag is false.
        return super.isPremium() || !TextUtils.isEmpty(getLogoUrl());
    }

    @Override
    public int getPhysicianId() {
        // With an individual profile, the long profileable id is narrowed to int; otherwise the
        // text after the last '/' in nativeWebkitUrl is parsed, so ".../physicians/482" gives 482
        // and a non-numeric tail throws NumberFormatException.
        return hasIndividual() ?
                (int) profile.getIndividual().getPremiumProfile().getPremiumProfileableId() :
                Integer.valueOf(nativeWebkitUrl.substring(nativeWebkitUrl.lastIndexOf('/') + 1));
    }

    /**
     * Returns -1 regardless of the inherited distance field.
     */
    @Override
    public double getDistance() {
        // not supported
        return -1;
    }

    @Override
    public double getLat() {
        return super.getLat();
    }

    @Override
    public double getLng() {
        return super.getLng();
    }

    /**
     * A new empty list on each call, so anything a caller adds is not kept.
     */
    @Override
    public List<String> getSpecialties() {
        // not supported
        return new ArrayList<>();
    }

    @Override
    public String getTagline() {
        // Only the individual profile is read; a result with only a group profile gets null.
        return hasIndividual() ? profile.getIndividual().getPremiumProfile().getTagLine() : null;
    }

    /**
     * Null rather than an empty list, unlike getButtons and getSpecialties, so callers must check
     * for null before iterating.
     */
    @Override
    public List<WaitTime> getErWaitTimes() {
        // not supported
        return null;
    }

    @Override
    public List<Button> getButtons() {
        // not supported
        return new ArrayList<>();
    }

    /**
     * Ignores the inherited logoUrl field, and isPremium depends on this override; null when there
     * is no profile.
     */
    @Override
    public String getLogoUrl() {
        return profile != null ? profile.getLogoForIphoneList() : null;
    }

    @Override
    public String getStreet() {
        return super.getStreet();
    }

    @Override
    public String getStreet2() {
        // not supported
        return null;
    }

    @Override
    public String getCity() {
        return super.getCity();
    }

    @Override
    public String getState() {
        return super.getState();
    }

    @Override
    public String getStateAbbreviated() {
        return super.getStateAbbreviated();
    }

    @Override
    public String getZip() {
        return super.getZip();
    }

    @Override
    public String getType() {
        // Same source chain as getTagline: the individual's profileable type, or null when there
        // is no individual.
        return hasIndividual() ? profile.getIndividual().getPremiumProfile().getPremiumProfileableType() : null;
    }

    /**
     * -1 replaces the inherited tier for every search result.
     */
    @Override
    public int getCarrierParTier() {
        // not supported
        return -1;
    }

    @Override
    public Bitmap getImage() {
        return super.getImage();
    }

    @Override
    public void setImage(Bitmap image) {
        super.setImage(image);
    }

    /**
     * True only when both the profile and its individual branch are present; getPhysicianId,
     * getTagline and getType choose their source from this.
     */
    public boolean hasIndividual() {
        return profile != null && profile.getIndividual() != null;
    }

    /**
     * The same null check, applied to the group branch.
     */
    public boolean hasGroup() {
        return profile != null && profile.getGroup() != null;
    }
}
