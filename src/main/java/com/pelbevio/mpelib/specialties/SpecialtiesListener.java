/*
 * Receives the SpecialtyInfo list that a SpecialtiesLoader request produces, which may be empty.
 */
package com.pelbevio.mpelib.specialties;

import java.util.ArrayList;

public interface SpecialtiesListener {

	public void onSpecialtiesRecieved(ArrayList<SpecialtyInfo> arrayList);
	
}
