/*
 * Account of the signed-in session, set by reflective mapping since there are no setters; only id,
 * email and the nested family member are read through getters.
 */
package com.talrilia.auth.models;

/**
 * The signed-in account of a session.
 */
public class talriLiaUser {
    private long id;
    private String email;
    private String firstName;
    private String lastName;
    private String mobilePhone;
    private String gender;
    private String dateOfBirth;
    private FamilyMember familyMember;

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public FamilyMember getFamilyMember() {
        return familyMember;
    }
}
