// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg.android;

/** One health record a person has authorized the application to read. */
public class Record {
    private final String personId;
    private final String id;
    private final String name;

    public Record(String personId, String id, String name) {
        this.personId = personId;
        this.id = id;
        this.name = name;
    }

    public String getPersonId() {
        return personId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
