/*
 * Expands a server schedule into concrete bookable slots. fromJson walks each day and keeps only
 * blocks of type available. It parses each block's start and end times, then cuts the block into
 * fixed-length slots that begin at every start interval taken from the AppointmentBook. Each slot
 * carries the block's total discount and its parsed discount list. Days that yield no slot are
 * left out, so mScheduleDays holds only days with at least one slot.
 */
package com.lornetra.talriLia.appointment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentSchedule {
    private static final String TAG = AppointmentSchedule.class.getSimpleName();
	/**
	 * Slot length in seconds, used when the schedule JSON has no appointment_increment.
	 */
	private static final int DEFAULT_SLOT_DURATION_S = 1800;
	/**
	 * Fallback for timestamps written with a literal +00:00 suffix instead of Z.
	 */
	private static final DateFormat ALT_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	public static class ScheduleDay {
		public Date mDate;
		public List<AppointmentSlot> mAppointments = new ArrayList<AppointmentSlot>();
	}
	
	public List<ScheduleDay> mScheduleDays = new ArrayList<ScheduleDay>();
	
	public static AppointmentSchedule fromJson (JSONObject json, AppointmentBook book) throws JSONException, ParseException {
		AppointmentSchedule invOuterType = new AppointmentSchedule();
		JSONArray days = json.getJSONArray("days");
		int startInterval = book.mAppointmentStartInterval * 60 * 1000; // convert from minutes to ms
		int slotDuration = json.optInt("appointment_increment", DEFAULT_SLOT_DURATION_S) * 1000; // convert to ms
		
		for(int dayPointer = 0; dayPointer < days.length(); dayPointer += 1){
			JSONObject inputDay = days.getJSONObject(dayPointer);
			ScheduleDay thisDay = new ScheduleDay();
			thisDay.mDate = DATE_FORMAT.parse(inputDay.getString("date"));
			JSONArray blocks = inputDay.getJSONArray("blocks");
			List<AppointmentSlot> appointments = new ArrayList<AppointmentSlot>();
			
			for(int blockPointer = 0; blockPointer < blocks.length(); blockPointer += 1){
				JSONObject inputBlock = blocks.getJSONObject(blockPointer);
				String type = inputBlock.getString("type");
				if("available".equals(type)){
					String startDt = inputBlock.getString("start_dt");
					String endDt = inputBlock.getString("end_dt");
                    double totalDiscount = inputBlock.optDouble("total_discount", 0.0);
                    JSONArray discounts = inputBlock.getJSONArray("discounts");
                    List<AppointmentSlotDiscount> slotDiscounts = new ArrayList<AppointmentSlotDiscount>();
                    for(int i = 0; i < discounts.length(); i++) {
                        // Each array entry wraps its fields in a nested discount object. id, label
                        // and patient_status are required, and the other fields default to zero or
                        // false.
                        JSONObject discountHash = discounts.getJSONObject(i).getJSONObject("discount");
                        AppointmentSlotDiscount appointmentSlotDiscount = new AppointmentSlotDiscount();
                        appointmentSlotDiscount.setId(discountHash.getInt("id"));
                        appointmentSlotDiscount.setDiscount(discountHash.optDouble("discount", 0.0));
                        appointmentSlotDiscount.setLabel(discountHash.getString("label"));
                        appointmentSlotDiscount.setTimeOfService(discountHash.optBoolean("time_of_service", false));
                        appointmentSlotDiscount.setUseOfficeOffers(discountHash.optBoolean("use_office_hours", false));
                        appointmentSlotDiscount.setPaitentStatus(discountHash.getString("patient_status"));
                        slotDiscounts.add(appointmentSlotDiscount);
                    }
					Date start;
					try {
						start = DATE_TIME_FORMAT.parse(startDt);
					}
					catch (ParseException e) { // fall back to the "+00:00" offset format
						start = ALT_DATE_TIME_FORMAT.parse(startDt);
					}
					Date end;
					try {
						 end = DATE_TIME_FORMAT.parse(endDt);
					}
					catch (ParseException e) {
						end = ALT_DATE_TIME_FORMAT.parse(endDt);
					}
					long durationMs = end.getTime() - start.getTime();
                    // Slots may overlap: a new one starts every startInterval while the whole
                    // slotDuration still fits before the end. Example: 09:00 to 10:00 is 3,600,000
                    // ms, with a slot of 1,800,000 ms and an interval of 900,000 ms. That gives
                    // starts at 09:00, 09:15 and 09:30, and the next delta of 2,700,000 plus the
                    // slot reaches 4,500,000, which stops the loop. A block shorter than one slot
                    // yields nothing.
                    for(int delta = 0;(delta + slotDuration) <= durationMs; delta += startInterval){
						Date appointmentStart = new Date(start.getTime() + delta);
						Date appointmentEnd = new Date(appointmentStart.getTime() + slotDuration);
						// All slots cut from one block share the same slotDiscounts list instance.
						appointments.add(new AppointmentSlot(appointmentStart, appointmentEnd, startInterval, totalDiscount, slotDiscounts));
					}
				}
			}
			// A day with no available blocks, or whose blocks are all too short for one slot, is
			// dropped entirely.
			if(appointments.size() > 0){
				thisDay.mAppointments = appointments;
				invOuterType.mScheduleDays.add(thisDay);
			}
		}
		return invOuterType;
	}
}
