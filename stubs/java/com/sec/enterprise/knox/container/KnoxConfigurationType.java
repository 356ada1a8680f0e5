// Stand-in for the Samsung Knox SDK's container configuration type.
package com.sec.enterprise.knox.container;

public class KnoxConfigurationType {
    private final String name;

    public KnoxConfigurationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
