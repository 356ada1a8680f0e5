/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package com.lornetra.talriLia;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.lornetra.talriLia.permission.C2D_MESSAGE";
	}
}
