// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg.android;

import java.util.ArrayList;
import java.util.List;

/** A person who authorized the application, with the records they shared. */
public class PersonInfo {
    private final String personId;
    private final String name;
    private final List<Record> records = new ArrayList<Record>();

    public PersonInfo(String personId, String name) {
        this.personId = personId;
        this.name = name;
    }

    public String getPersonId() {
        return personId;
    }

    public String getName() {
        return name;
    }

    public List<Record> getRecords() {
        return records;
    }
}
