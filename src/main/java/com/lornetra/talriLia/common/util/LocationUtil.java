/*
 * Location helpers: a heuristic that decides whether a new fix should replace the current best
 * one, and a reverse-geocoding lookup that reduces coordinates to a coarse postal code. The
 * heuristic weighs age first against a two-minute window, then accuracy, then provider. The postal
 * lookup uses Geocoder with the default locale and reports every failure as an empty string.
 */
package com.lornetra.talriLia.common.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class LocationUtil
{
    private static final String TAG = LocationUtil.class.getSimpleName();

    public static boolean isBestLocationSoFar( Location newLocation, Location oldLocation )
    {
        if( newLocation == null )
        {
            return false;
        }

        // if no old, everything is good.
        if( oldLocation == null )
        {
            return true;
        }

        final int ONE_MINUTE = 1000 * 60;
        // getTime is in milliseconds, so a delta of 150000 (2.5 minutes newer) returns true at
        // once, whatever the accuracy.
        long timeDelta      = newLocation.getTime() - oldLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > ONE_MINUTE * 2;
        boolean isSignificantlyOlder = timeDelta < -( ONE_MINUTE * 2 );
        boolean isNewer            = timeDelta > 0;

        // If it's significantly newer, it must be better - use it.
        // If it's significantly older, it must be worse - use the old.
        if( isSignificantlyNewer )
        {
            Log.d( TAG, String.format( "New location is significantly newer than old (%s)", timeDelta ) );
            return true;
        }
        else if( isSignificantlyOlder )
        {
            Log.d( TAG, String.format( "New location is significantly older than old (%s)", timeDelta ) );
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int  accuracyDelta          = (int)( newLocation.getAccuracy() - oldLocation.getAccuracy() );
        // getAccuracy is a radius in meters, so a positive delta means a larger and worse radius;
        // the float difference is truncated to int, so a delta of 0.7 counts as equal.
        boolean isLessAccurate       = accuracyDelta > 0;
        boolean isMoreAccurate       = accuracyDelta < 0;
        // A worsening of more than 200 meters rules out the same-provider allowance below.
        boolean isSignificantlyLess  = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider   = isSameProvider( newLocation.getProvider(), oldLocation.getProvider() );

        // Determine location quality using a combination of timeliness and accuracy
        if( isMoreAccurate )
        {
            // This is tested before age, so a fix up to two minutes older than the old one still
            // wins when its radius is smaller.
            Log.d( TAG, String.format( "New location is more accurate than old (%s)", accuracyDelta ) );
            return true;
        }
        else if( isNewer && !isLessAccurate )
        {
            Log.d( TAG, String.format( "New location is newer and not less accurate than old (%s)", accuracyDelta ) );
            return true;
        }
        else if( isNewer && !isSignificantlyLess && isFromSameProvider )
        {
            // Example: new fix 30 s newer, 50 m against 20 m (delta 30), same provider; it is
            // neither more accurate nor significantly less accurate, so this branch returns true,
            // while from a different provider it falls through to false.
            Log.d( TAG, String.format( "New location is newer, not significantly less accurate, and from the same provider" ) );
            return true;
        }
        Log.d( TAG, String.format( "New location is worse than old" ) );
        return false;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider( String provider1, String provider2 )
    {
        // Two null providers count as the same; equals handles the rest.
        if( provider1 == null )
        {
          return provider2 == null;
        }
        return provider1.equals( provider2 );
    }

    @SuppressWarnings( value = { "boxing", "cast" } )
    public static String getGeneralPostalCode( Context context, double lat, double lng )
    {
        Geocoder  gcd      = new Geocoder( context, Locale.getDefault() );
        List< Address > addr = null;

        try
        {
            // Asks for at most one address; Geocoder throws IOException when the network is
            // unavailable, which the catch below logs.
            addr = gcd.getFromLocation( lat, lng, 1 );
            if( !addr.isEmpty() )
            {
                String code = addr.get( 0 ).getPostalCode();
                if( code != null )
                {
                    // Keeps the first three characters and appends "00", so "94043" becomes
                    // "94000"; a code shorter than three characters throws here and ends in the
                    // catch with an empty result.
                    return code.substring( 0, 3 ) + "00";
                }
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, e.getMessage(), e );
        }

        // Reached when there is no address, no postal code, or any exception.
        return "";
    }
}
