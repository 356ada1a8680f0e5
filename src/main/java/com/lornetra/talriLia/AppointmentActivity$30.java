package com.lornetra.talriLia;

import com.lornetra.talriLia.model.InsuranceCarrierPlan;

import java.util.Comparator;
import java.util.List;

/**
 * Same ordering as AppointmentActivity$15 but for plans: accepted plans first, each group sorted
 * by name.
 */
class AppointmentActivity$30 implements Comparator<InsuranceCarrierPlan> {
	final AppointmentActivity this$0;
	final List val$accepted_plans;
	
	AppointmentActivity$30(AppointmentActivity activity, List list) {
		this$0 = activity;
		val$accepted_plans = list;
	}

	@Override
	public int compare(InsuranceCarrierPlan plan1,
			InsuranceCarrierPlan plan2) {
		// Equal ids count as equal even if the names differ; ids are compared with == as in
		// AppointmentActivity$15.
		if (plan1.getId() == plan2.getId()) {
			return 0;
		} else if (val$accepted_plans.contains(plan1)) {
			// plan1 is supported, so it comes first unless plan2 is too; then by name
			return val$accepted_plans.contains(plan2) ? plan1.getName().compareTo(plan2.getName()) : -1;
		} else {
			// plan1 is not supported: plan2 comes first if it is, else by name
			return val$accepted_plans.contains(plan2) ? 1 : plan1.getName().compareTo(plan2.getName());
		}
	}
}
