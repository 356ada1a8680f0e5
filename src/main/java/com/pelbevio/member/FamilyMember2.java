/*
 * Immutable, serializable record of one family member eligible for cost estimates, built from the
 * members reply; its id is a link, not a plain number.
 */
package com.pelbevio.member;

import java.io.Serializable;

/**
 * A family member of the account.
 */
public class FamilyMember2 implements Serializable {
    /**
     * The member's id on the gateway: the address of its health care services.
     */
    private final String memberId;
    private final String firstName;
    private final String lastName;
    private final String relationship;
    private final String disclaimer;

    public FamilyMember2(String memberId, String firstName, String lastName, String relationship, String disclaimer) {
        this.memberId = memberId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.relationship = relationship;
        this.disclaimer = disclaimer;
    }

    public String getMemberId() {
        return memberId;
    }

    /**
     * Returns only the first name; getFullName joins first and last name.
     */
    public String getName() {
        return firstName;
    }

    public String getFullName() {
        // A null part is written as the text null, as string concatenation does.
        return firstName + " " + lastName;
    }

    /**
     * "I" for the subscriber; other codes for dependents.
     */
    public String getRelationship() {
        return relationship;
    }

    /**
     * HTML notice about the member's estimates, or null.
     */
    public String getDisclaimer() {
        return disclaimer;
    }

    @Override
    public String toString() {
        // Gives the full name wherever the object is shown as text.
        return getFullName();
    }
}
