/*
 * Receives the category list that a CategoryLoader request produces, which may be empty.
 */
package com.pelbevio.mpelib.categories;

import java.util.ArrayList;

public interface CategoryListener {

	public void onCategoryDataRecieved(ArrayList<ServiceCategory> arrayList);
	
}
