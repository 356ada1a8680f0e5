package com.lornetra.talriLia;

import com.lornetra.talriLia.model.InsuranceCarrier;

import java.util.Comparator;
import java.util.Set;

/**
 * Orders carriers so those in the accepted set come first, each half sorted by name.
 */
class AppointmentActivity$15 implements Comparator<InsuranceCarrier> {
	final AppointmentActivity this$0;
	final Set val$accepted_carriers;
	
	AppointmentActivity$15(AppointmentActivity activity, Set set) {
		this$0 = activity;
		val$accepted_carriers = set;
	}

	@Override
	public int compare(InsuranceCarrier carrier1, InsuranceCarrier carrier2) {
		// Compares carrier ids by value, which holds only if getId() returns a primitive.
		if (carrier1.getId() == carrier2.getId()) {
			return 0;
		} else if (val$accepted_carriers.contains(carrier1)) {
			// The 1st carrier is in the set.  If the other one is too, they
			// get sorted alphabetically.  If not, then this one wins.
			return val$accepted_carriers.contains(carrier2) ? carrier1.getName().compareTo(carrier2.getName()) : -1;
		} else {
			// The first carrier is not in the set.  If the other one is, it
			// always goes first. Otherwise they get sorted alphabetically.
			return val$accepted_carriers.contains(carrier2) ? 1 : carrier1.getName().compareTo(carrier2.getName());
		}
	}
}
