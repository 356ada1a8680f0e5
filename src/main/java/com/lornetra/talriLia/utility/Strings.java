/*
 * Static text helpers: joining collections or arrays with a delimiter, capitalizing the first
 * letter, and checking email and phone number formats.
 */
package com.lornetra.talriLia.utility;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

public class Strings {
	public static <T> String joinString(Collection<T> collection, String delimiter) {
		if (collection == null) {
			return null;
		}
		
		// Each element's toString is collected, so a null element throws; the result then goes
		// through the array overload.
		Collection<String> stringObjects = new ArrayList<String>();
		for (T t : collection) {
			stringObjects.add(t.toString());
		}
		
		String[] stringArray = stringObjects.toArray(new String[stringObjects.size()]);
		
		return joinString(stringArray, delimiter);
	}
	
	public static String joinString(String[] input, String delimiter) {
		// Set true after the first element, so the delimiter goes only between items: {"a","b"}
		// with "," gives "a,b", and an empty array gives "".
		boolean first = false;
		String result = "";
		
		for (String s : input) {
			if (first) {
				result = result.concat(delimiter);
			}
			result = result.concat(s); 
			
			first= true;
		}
		
		return result;
	}
	
	public static String capitalize(String string) {
		String result = null;
		// Null input returns null; otherwise the rest of the string is lowercased, so "hELLO"
		// becomes "Hello".
		if (string == null) {
			
		}
		else if (string.length() < 1) {
			result = string;
		}
		else if (string.length() == 1) {
			result = string.toUpperCase();
		}
		else {
			String lowercase = string.toLowerCase();
			result = Character.toUpperCase(lowercase.charAt(0)) + lowercase.substring(1);
		}
		return result;
	}
	
  public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
  
  public static boolean isValidPhoneNumber(String phoneNumber) {
  	
  	boolean valid = false;
  	if (TextUtils.isEmpty(phoneNumber) == false) {
  		
  		// match for common phone number characters
  		Pattern pattern = Pattern.compile("^[0-9()+. \t-]+$");
      
  		// count the number of phone number digits that appear: 0123456789
  		char[] characters = phoneNumber.toCharArray();
  		String digits = "01234567890";
  		int numberOfDigits = 0;
  		for (char c : characters) {
  			if (digits.contains(String.valueOf(c))) {
  				numberOfDigits++;
  			}
  		}
  		
  		// Valid only if every character is a digit, bracket, plus, dot, space, tab or hyphen and
  		// there are 8 to 15 digits, e.g. "+1 (555) 123-4567" has 11.
  		if (pattern.matcher(phoneNumber).matches() && 
  				numberOfDigits >= 8 && 
  				numberOfDigits <= 15) {
  			valid = true;
  		}
  	}
  	
  	return valid;
    }
}
