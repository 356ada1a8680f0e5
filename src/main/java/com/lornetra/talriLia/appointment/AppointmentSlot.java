/*
 * Describes one bookable slot by its start and end time, plus the discount total and discount list
 * taken from the schedule block it was cut from.
 */
package com.lornetra.talriLia.appointment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppointmentSlot {
    private static final String TAG = AppointmentSlot.class.getSimpleName();

    public Date mStart;
	public Date mEnd;
    /**
     * AppointmentSchedule fills this with the block's start interval in milliseconds.
     */
    public double mDuration;
    public double mTotalDiscount;
    public List<AppointmentSlotDiscount> mDiscounts = new ArrayList<AppointmentSlotDiscount>();
    public AppointmentSlot(Date start, Date end, double duration, double totalDiscount, List<AppointmentSlotDiscount> discounts) {
		mStart = start;
		mEnd = end;
        mDuration = duration;
        mTotalDiscount = totalDiscount;
        mDiscounts = discounts;
	}
	
	@Override
	public String toString() {
		return mStart.toGMTString();
	}
}
