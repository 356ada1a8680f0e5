/*
 * Data holder filled by Gson from the co-brand JSON that CoBrand fetches. CoBrand's Gson uses
 * LOWER_CASE_WITH_UNDERSCORES, so telemedicinePhone is read from telemedicine_phone. Nested static
 * classes mirror the nested JSON objects for the employer, the insurance carrier with its member
 * service, the narrow-network settings and two custom popups. Fields missing from the JSON keep
 * Java defaults: false, 0 or null. The tier 2 and 3 getters fall back to the tier below, and
 * getTierData gathers all four tiers.
 */
package com.lornetra.talriLia;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class CoBrandData {
    private int id;
    private String logo;
    private Employer employer;
    private InsuranceCarrier insuranceCarrier;
    /**
     * These booleans read false when the key is missing.
     */
    private boolean employerClinics;
    private boolean memberServices;
    private boolean telemedicine;
    private boolean primaryCarePhysician;
    private boolean disclaimer;
    private boolean narrowNetworkPopup;
    private boolean decisionSupportCostOrdering;
    /**
     * Needed because the naming policy would map tier0BadgeColor to tier0_badge_color, with no
     * underscore before the digit; the explicit names add it.
     */
    @SerializedName("tier_0_badge_color")
    private String tier0BadgeColor;
    @SerializedName("tier_1_badge_color")
    private String tier1BadgeColor;
    @SerializedName("tier_2_badge_color")
    private String tier2BadgeColor;
    @SerializedName("tier_3_badge_color")
    private String tier3BadgeColor;
    @SerializedName("tier_0_badge_text")
    private String tier0BadgeText;
    @SerializedName("tier_1_badge_text")
    private String tier1BadgeText;
    @SerializedName("tier_2_badge_text")
    private String tier2BadgeText;
    @SerializedName("tier_3_badge_text")
    private String tier3BadgeText;
    @SerializedName("tier_0_header_text")
    private String tier0HeaderText;
    @SerializedName("tier_1_header_text")
    private String tier1HeaderText;
    @SerializedName("tier_2_header_text")
    private String tier2HeaderText;
    @SerializedName("tier_3_header_text")
    private String tier3HeaderText;
    /**
     * Read from telemedicine_phone and telemedicine_copy.
     */
    private String telemedicinePhone;
    private String telemedicineCopy;
    private NarrowNetwork narrowNetwork;
    private boolean combineNetworkTiers;
    private boolean decisionSupportPopUp;
    private boolean hasAdviceLines;
    /**
     * Read from ed_custom_popup; oonCustomPopup below is read from oon_custom_popup.
     */
    private EmergencyDepartmentCustomPopup edCustomPopup;
    private OutOfNetworkCustomPopup oonCustomPopup;

    /**
     * Builds a new array on each call, keyed 0 to 3, through the fallback getters. For example, if
     * tier 2 and tier 3 are both empty, entries 2 and 3 hold tier 1's values.
     */
    public SparseArray<TierData> getTierData() {
        SparseArray<TierData> tierDataArray = new SparseArray<>();
        tierDataArray.put(0, new TierData(getTier0BadgeColor(), getTier0BadgeText(), getTier0HeaderText()));
        tierDataArray.put(1, new TierData(getTier1BadgeColor(), getTier1BadgeText(), getTier1HeaderText()));
        tierDataArray.put(2, new TierData(getTier2BadgeColor(), getTier2BadgeText(), getTier2HeaderText()));
        tierDataArray.put(3, new TierData(getTier3BadgeColor(), getTier3BadgeText(), getTier3HeaderText()));
        return tierDataArray;
    }

    /**
     * Fixed triple of one tier's badge color, badge text and header text.
     */
    public static class TierData {
        private String badgeColor;
        private String badgeText;
        private String headerText;

        public TierData(String badgeColor, String badgeText, String headerText) {
            this.badgeColor = badgeColor;
            this.badgeText = badgeText;
            this.headerText = headerText;
        }

        public String getBadgeColor() {
            return badgeColor;
        }

        public String getBadgeText() {
            return badgeText;
        }

        public String getHeaderText() {
            return headerText;
        }
    }

    public int getId() {
        return id;
    }

    public boolean isDecisionSupportCostOrdering() {
        return decisionSupportCostOrdering;
    }

    public boolean isDecisionSupportPopUp() {
        return decisionSupportPopUp;
    }

    /**
     * Read from has_advice_lines.
     */
    public boolean isHasAdviceLines() {
        return hasAdviceLines;
    }

    public boolean isEmployerClinics() {
        return employerClinics;
    }

    public boolean isNarrowNetworkPopup() {
        return narrowNetworkPopup;
    }

    public boolean isMemberServices() {
        return memberServices;
    }

    public boolean isTelemedicine() {
        return telemedicine;
    }

    public boolean isPrimaryCarePhysician() {
        return primaryCarePhysician;
    }

    /**
     * Tiers 0 and 1 return their stored value with no fallback, and tier 0 is never used as a
     * fallback.
     */
    public String getTier0BadgeColor() {
        return tier0BadgeColor;
    }

    public String getTier1BadgeColor() {
        return tier1BadgeColor;
    }

    public String getTier2BadgeColor() {
        // TextUtils.isEmpty is true for both null and "", so either one returns tier 1's color.
        return TextUtils.isEmpty(tier2BadgeColor) ? getTier1BadgeColor() : tier2BadgeColor;
    }

    public String getTier3BadgeColor() {
        // Falls back through getTier2BadgeColor: if tier 3 and tier 2 are both empty, the result
        // is tier 1's color.
        return TextUtils.isEmpty(tier3BadgeColor) ? getTier2BadgeColor() : tier3BadgeColor;
    }

    public String getTier0BadgeText() {
        return tier0BadgeText;
    }

    public String getTier1BadgeText() {
        return tier1BadgeText;
    }

    public String getTier2BadgeText() {
        // Same fallback rule as the badge colors.
        return TextUtils.isEmpty(tier2BadgeText) ? getTier1BadgeText() : tier2BadgeText;
    }

    public String getTier3BadgeText() {
        return TextUtils.isEmpty(tier3BadgeText) ? getTier2BadgeText() : tier3BadgeText;
    }

    public String getTier0HeaderText() {
        return tier0HeaderText;
    }

    public String getTier1HeaderText() {
        return tier1HeaderText;
    }

    public String getTier2HeaderText() {
        // Same fallback rule; tier 3 can end up with tier 1's header.
        return TextUtils.isEmpty(tier2HeaderText) ? getTier1HeaderText() : tier2HeaderText;
    }

    public String getTier3HeaderText() {
        return TextUtils.isEmpty(tier3HeaderText) ? getTier2HeaderText() : tier3HeaderText;
    }

    public String getTelemedicinePhone() {
        return telemedicinePhone;
    }

    public String getTelemedicineCopy() {
        return telemedicineCopy;
    }

    /**
     * Read from the disclaimer key.
     */
    public boolean hasDisclaimer() {
        return disclaimer;
    }

    public boolean isCombineNetworkTiers() {
        return combineNetworkTiers;
    }

    public String getLogo() {
        return logo;
    }

    public CoBrandData.Employer getEmployer() {
        return employer;
    }

    public CoBrandData.InsuranceCarrier getInsuranceCarrier() {
        return insuranceCarrier;
    }

    public NarrowNetwork getNarrowNetwork() {
        return narrowNetwork;
    }

    public EmergencyDepartmentCustomPopup getEdCustomPopup() {
        return edCustomPopup;
    }

    public OutOfNetworkCustomPopup getOonCustomPopup() {
        return oonCustomPopup;
    }

    /**
     * typeId is read from type_id; the link texts come from link_text_divert and
     * link_text_continue.
     */
    public static class EmergencyDepartmentCustomPopup {
        private String type;
        private int typeId;
        private String title;
        private String text;
        private String linkTextDivert;
        private String linkTextContinue;

        public String getLinkTextDivert() {
            return linkTextDivert;
        }

        public String getLinkTextContinue() {
            return linkTextContinue;
        }

        public String getText() {
            return text;
        }

        public String getType() {
            return type;
        }

        public int getTypeId() {
            return typeId;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * A shorter popup with only text and its two link labels.
     */
    public static class OutOfNetworkCustomPopup {
        private String text;
        private String linkTextDivert;
        private String linkTextContinue;

        public String getLinkTextDivert() {
            return linkTextDivert;
        }

        public String getLinkTextContinue() {
            return linkTextContinue;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * The map's keys are the member names of the medical_facility_categories JSON object; it is
     * null when that key is missing.
     */
    public static class NarrowNetwork {
        private boolean collectMemberIdGroupNumber;
        private Map<String, MedicalFacilityCategory> medicalFacilityCategories;

        public boolean isCollectMemberIdGroupNumber() {
            return collectMemberIdGroupNumber;
        }

        public Map<String, MedicalFacilityCategory> getMedicalFacilityCategories() {
            return medicalFacilityCategories;
        }

        public static class MedicalFacilityCategory {
            private String disclaimer;
            private String disclaimerLinkText;
            private boolean narrowNetworkEnabled;

            public String getDisclaimer() {
                return disclaimer;
            }

            public String getDisclaimerLinkText() {
                return disclaimerLinkText;
            }

            public boolean isNarrowNetworkEnabled() {
                return narrowNetworkEnabled;
            }
        }
    }

    /**
     * brandLogo is read from brand_logo.
     */
    public static class Employer {
        private int id;
        private String name;
        private String brandLogo;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getBrandLogo() {
            return brandLogo;
        }
    }

    /**
     * Timestamps are kept as the raw strings from the JSON and are not parsed.
     */
    public static class InsuranceCarrier {
        private int id;
        private String name;
        private boolean premier;
        private String specialtyType;
        private String createdAt;
        private String updatedAt;
        private String lastUpdatedAt;
        private String lastDeletedAt;
        private boolean disabled;
        /**
         * nurselinePhone comes from nurseline_phone as a single string, separate from the
         * nurseline_phones list.
         */
        private String nurselinePhone;
        /**
         * The policy splits before each capital letter, so this reads post_n_track_id.
         */
        private int postNTrackId;
        private String logo;
        private String deletedAt;
        private String nurselineName;
        private String nurselineLogo;
        private List<String> nurselinePhones;
        /**
         * Read from member_service; null when the key is missing.
         */
        private MemberService memberService;


        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getDeletedAt() {
            return deletedAt;
        }

        public String getLastDeletedAt() {
            return lastDeletedAt;
        }

        public String getLastUpdatedAt() {
            return lastUpdatedAt;
        }

        public int getPostNTrackId() {
            return postNTrackId;
        }

        public boolean isPremier() {
            return premier;
        }

        public String getSpecialtyType() {
            return specialtyType;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public String getNurselinePhone() {
            return nurselinePhone;
        }

        public String getLogo() {
            return logo;
        }

        public String getNurselineName() {
            return nurselineName;
        }

        public List<String> getNurselinePhones() {
            return nurselinePhones;
        }

        public String getNurselineLogo() {
            return nurselineLogo;
        }

        public MemberService getMemberService() {
            return memberService;
        }

        /**
         * memberServiceAuthFields is read from member_service_auth_fields.
         */
        public static class MemberService {
            private String name;
            private String url;
            private String disclaimer;
            private String instructions;
            private String almostDone;
            private String createAccountText;
            private String createAccountUrl;
            private String logo;
            private List<MemberServiceAuthField> memberServiceAuthFields;

            public String getName() {
                return name;
            }

            public String getUrl() {
                return url;
            }

            public String getDisclaimer() {
                return disclaimer;
            }

            public String getInstructions() {
                return instructions;
            }

            public String getAlmostDone() {
                return almostDone;
            }

            public String getCreateAccountText() {
                return createAccountText;
            }

            public String getCreateAccountUrl() {
                return createAccountUrl;
            }

            public String getLogo() {
                return logo;
            }

            public List<MemberServiceAuthField> getMemberServiceAuthFields() {
                return memberServiceAuthFields;
            }

            /**
             * Each entry is a type and name pair from that list.
             */
            public static class MemberServiceAuthField {
                private String type;
                private String name;

                public String getName() {
                    return name;
                }

                public String getType() {
                    return type;
                }
            }
        }

    }

}
