/*
 * Lists facility categories, each with an id, a separate display order, a title and detail text;
 * four constants are subcategories that add themselves to a parent's list as the enum initializes.
 * Icons are filled at runtime by setIcons from an id-keyed SparseIntArray and read back through
 * icon(), while ids() and getTypeById walk values() in declaration order.
 */
package com.lornetra.talriLia.providers.enums;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public enum FacilityType {
    //id, order, title, detail
    EmergencyDepartment(1, 0, "Emergency Departments", "Open 24 x 7 - For any acute condition"),
    UrgentCare(2, 2, "Urgent Cares", "Walk-in care with extended hours"),
    Retail(3, 4, "Retail Clinics", "Treats minor illnesses and colds"),
    Physicians(4, 5, "Physicians", "Doctors and practices by specialty"),
    Pharmacy(5, 6, "Pharmacies", "Medications and medical supplies"),
    CommunityHealthCenters(6, 9, "Community Health Centers", "Gov. subsidized clinics for low income"),
    AdditionalOutpatientClinics(7, 8, "Additional Outpatient Clinics", "Surgical and imaging centers"),
    //id, title, parent
    ImagingXray(8, "Imaging and X-ray Centers", AdditionalOutpatientClinics),
    MentalHealth(9, "Mental Health Clinics", AdditionalOutpatientClinics),
    SameDaySurgery(10, "Same Day Surgery Centers", AdditionalOutpatientClinics),
    SubstanceAbuse(11, "Substance Abuse Clinics", AdditionalOutpatientClinics),
    HomeHealthCare(12, 7, "Home Health Care", "Health services provided at home"),
    OnSite(13, 3, "On-Site Clinics", "Workplace treatment of minor illness"),
    /**
     * Top-level order values run 0 to 9 with no repeats but differ from declaration order;
     * Hospitals, declared last, has order 1.
     */
    Hospitals(14, 1, "Hospitals","Medical and surgical treatment centers");

    /**
     * mIcon is mutable state on shared enum singletons, so a setIcons call changes icon() for
     * every caller in the process.
     */
    int mId, mOrder, mIcon;
    String mTitle, mDetail;
    boolean mChild;
    List<FacilityType> mSubCategories = new ArrayList<FacilityType>();

    FacilityType(int id, int order, String title, String detail){
        mId = id;
        mOrder = order;
        mTitle = title;
        mDetail = detail;
        mChild = false;
    }

    /**
     * Child constants keep mOrder at 0 and mDetail null; the parent must be an earlier constant
     * because its list is appended to while this one is built.
     */
    FacilityType(int id, String title, FacilityType parent){
        mId = id;
        mTitle = title;

        parent.mSubCategories.add(this);
        mChild = true;
    }

    public int id(){
        return mId;
    }

    public int order(){
        return mOrder;
    }

    public String title(){
        return mTitle;
    }

    public String detail(){
        return mDetail;
    }

    /**
     * Gives 0 for subcategories even after setIcon, and 0 for top-level constants until an icon is
     * set.
     */
    public int icon(){
        return mChild ? 0 : mIcon;
    }

    public List<FacilityType> subCategories(){
        return mSubCategories;
    }

    public FacilityType setIcon(int icon){
        mIcon = icon;
        return this;
    }

    public static void setIcons(SparseIntArray icons) {
        // An id missing from the array gets 0 through the get default, overwriting any icon set
        // before.
        for (FacilityType category : FacilityType.values())
            category.setIcon(icons.get(category.id(), 0));
    }

    /**
     * Covers all fourteen constants, subcategories included, in declaration order.
     */
    public static List<Integer> ids(){
        List<Integer> ids = new ArrayList<Integer>();

        for(FacilityType category : FacilityType.values()){
            ids.add(category.id());
        }

        return ids;
    }

    /**
     * Linear search; an id with no constant, such as 15, yields null.
     */
    public static FacilityType getTypeById(int id){
        for(FacilityType category : FacilityType.values()){
            if(id == category.id()){
                return category;
            }
        }
        return null;
    }
}
