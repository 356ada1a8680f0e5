// Stand-in for the Appboy Android SDK (com.appboy), which no registry serves.
package com.appboy.enums;

public enum Month { JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER }
