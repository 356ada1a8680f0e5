/*
 * Immutable value holding a specialty's code, type and display name; toString returns the name, so
 * anything that renders it with toString shows the name rather than the code.
 */
package com.pelbevio.mpelib.specialties;

import java.io.Serializable;

/**
 * A provider specialty: its code, its type and its name.
 */
public class SpecialtyInfo implements Serializable {
    private final String code;
    private final String specialtyType;
    private final String name;

    public SpecialtyInfo(String code, String specialtyType, String specialtyName) {
        this.code = code;
        this.specialtyType = specialtyType;
        this.name = specialtyName;
    }

    /**
     * The specialty code, as the bundle filter takes it.
     */
    public String getSpecialty() {
        return code;
    }

    public String getSpecialtyType() {
        return specialtyType;
    }

    public String getName() {
        return name;
    }

    /**
     * Same field as getSpecialty; both getters return the code.
     */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
