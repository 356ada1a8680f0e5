/*
 * Small static helpers: time-unit constants in milliseconds, SHA-1 hashing rendered as lowercase
 * hex, plural-aware duration text from string resources, an email format check, and a walk up an
 * exception's cause chain. getDigestSha1 relies on getHexString for its output.
 */
package com.lornetra.talriLia.common.util;

import android.content.Context;

import com.lornetra.talriLia.common.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiscUtil {
	
	private static final String TAG = MiscUtil.class.getSimpleName() ;
	public static final int MILLIS = 1000 ;
	public static final int ONE_MINUTE_MILLIS = 60 * MILLIS ;
	public static final int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS ;
	public static final int ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS ;
	/**
	 * 604,800,000 ms per week still fits in an int, so all of these constants stay int.
	 */
	public static final int ONE_WEEK_MILLIS = 7 * ONE_DAY_MILLIS ;
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray() ;
	
	public static String getDigestSha1( String input ) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance( "SHA-1" ) ;
		// getBytes() uses the platform default charset, so the digest of non-ASCII input depends
		// on that charset.
		md.update( input.getBytes() ) ;
		return getHexString( md.digest() ) ;
	}

    /**
     * Picks the unit for the first threshold the value is below and truncates: 5,400,000 ms is
     * under a day, so it uses hours_format with quantity 1. Anything under a minute gives quantity
     * 0 of minutes_format, and a week or more is shown as raw milliseconds.
     */
    public static String getFormattedTimeString( Context ctx, int timeMillis ) {
        if (timeMillis < ONE_HOUR_MILLIS) {
            return ctx.getResources().getQuantityString(R.plurals.minutes_format, timeMillis / ONE_MINUTE_MILLIS, timeMillis / ONE_MINUTE_MILLIS);
        } else if (timeMillis < ONE_DAY_MILLIS) {
            return ctx.getResources().getQuantityString(R.plurals.hours_format, timeMillis / ONE_HOUR_MILLIS, timeMillis / ONE_HOUR_MILLIS);
        } else if (timeMillis < ONE_WEEK_MILLIS) {
            return ctx.getResources().getQuantityString(R.plurals.days_format, timeMillis / ONE_DAY_MILLIS, timeMillis / ONE_DAY_MILLIS);
        } else {
            return String.format("%s ms", timeMillis);
        }
    }

	public static String getHexString( byte[] bytes ) {
		char[] chars = new char[ bytes.length * 2 ] ;
		for ( int i = 0; i < bytes.length; i++ ) {
			// Masking with 0xf0 before the shift avoids sign extension for negative bytes; byte
			// -85 (0xab) gives 'a' then 'b'.
			chars[ 2 * i ] = HEX_CHARS[ ( bytes[ i ] & 0xf0 ) >>> 4 ] ;
			chars[ 2 * i + 1 ] = HEX_CHARS[ bytes[ i ] & 0xf ] ;
		}
		return new String( chars ) ;
	}
	
	public static boolean isValidEmail( String email ) {
		Pattern p = Pattern.compile( "[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})" );
		Matcher m = p.matcher( email );
		return m.matches() ;
	}
	
	public static boolean isCause(Class<? extends Throwable> expected, Throwable exc) {
		// Recurses through getCause until a match or a null cause; null input returns false
		// because isInstance(null) is false.
		return expected.isInstance(exc) || (exc != null && isCause(expected, exc.getCause()));
	}
}
