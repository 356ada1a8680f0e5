/*
 * Family entry of the account holder; its fields have no setters, so they are set only by
 * reflective mapping, and only the member id and family id are read back.
 */
package com.talrilia.auth.models;

/**
 * The account holder's own entry in the family.
 */
public class FamilyMember {
    private long id;
    private long familyId;
    private String email;
    private String firstName;
    private String lastName;
    private String mobilePhone;
    private String gender;
    private String dateOfBirth;

    public long getId() {
        return id;
    }

    public long getFamilyId() {
        return familyId;
    }
}
