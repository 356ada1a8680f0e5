/*
 * Immutable, serializable holder of the first account returned by the accounts endpoint: its id,
 * its name and the members link that eligibility checks follow.
 */
package com.pelbevio.member;

import java.io.Serializable;

/**
 * The member's account on the gateway.
 */
public class AccountInfo implements Serializable {
    private final String accountId;
    private final String name;
    private final String membersHref;

    public AccountInfo(String accountId, String name, String membersHref) {
        this.accountId = accountId;
        this.name = name;
        this.membersHref = membersHref;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    /**
     * The address of the account's family members.
     */
    public String getMembersHref() {
        return membersHref;
    }
}
