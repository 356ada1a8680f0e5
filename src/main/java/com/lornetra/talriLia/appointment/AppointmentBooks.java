/*
 * Turns a JSON array of appointment book objects into a list of ProviderAppointmentBook entries,
 * keeping each one's id and display address in array order.
 */
package com.lornetra.talriLia.appointment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentBooks {
	public List<ProviderAppointmentBook> mProviderBooks;
    private static final String TAG = AppointmentBooks.class.getSimpleName();
	public static AppointmentBooks fromJson (JSONArray json) throws JSONException {
		
		AppointmentBooks books = new AppointmentBooks();
		books.mProviderBooks = new ArrayList<ProviderAppointmentBook>();
		JSONObject thisBook;
		ProviderAppointmentBook providerBook;
		for(int i = 0; i < json.length(); i += 1){
			thisBook = json.getJSONObject(i);
			providerBook = new ProviderAppointmentBook();
			// A missing or non-numeric appointment_book_id throws JSONException and aborts the
			// whole parse.
			providerBook.mId = thisBook.getLong("appointment_book_id");
			// An absent display_address becomes an empty string rather than null.
			providerBook.mDisplayAddress = thisBook.optString("display_address", "");
			books.mProviderBooks.add(providerBook);
		}
		return books;
	}
}
