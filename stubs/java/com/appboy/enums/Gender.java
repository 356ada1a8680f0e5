// Stand-in for the Appboy Android SDK (com.appboy), which no registry serves.
package com.appboy.enums;

public enum Gender { MALE, FEMALE }
