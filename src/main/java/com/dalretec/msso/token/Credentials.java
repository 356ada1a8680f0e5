package com.dalretec.msso.token;

import android.os.Parcelable;
import android.util.Pair;

import com.dalretec.msso.conf.ConfigurationProvider;

import java.util.List;

import org.apache.http.Header;

/**
 * Interface representing the secrets purported to identify the current user to be authenticated.
 */
public interface Credentials extends Parcelable {

    /**
     * Get the username to be used in the token request for a particular configuration.
     * @return the username or null if this type of mSSO config does not require a username be provided out-of-band.
     */
    String getUsername();

    /**
     * Request parameters this credential type contributes to a token request for the given
     * configuration.
     */
    List<Pair<String, String>> getParams(ConfigurationProvider configurationProvider);

    /**
     * Request headers this credential type contributes to a token request for the given
     * configuration.
     */
    List<Header> getHeaders(ConfigurationProvider configurationProvider);



    /**
     * Return true if these credentials can be used to make more than one token request.
     * <p/>
     * If yes, these credentials are worth saving and reusing until they are invalidated via {@link #clear}.
     * If no, get a single token and then discard these credentials except for cached tokens.
     *
     * @return true if these credentials can be used to identify the current end user to the Gateway.
     */
    boolean isReuseable();

    /**
     * Check if these credentials yet contain all the info needed to possibly identify the current end user
     * to the Gateway.
     *
     * @return true if all necessary data is available, making it worth a try to get a fresh access token.
     *         Note that {@link #isReuseable} may return false while this method returns true, and still
     *         return false a token request (or more than one if the Gateway allows it) will succeed anyway.
     */
    boolean isValid();

    /**
     * Clear all cached credentials.  If these credentials are reuseable, they should be discarded.
     */
    void clear();

    /**
     * Get the associated grant type for these credentials.
     *
     * @return the associated grant type, such as "password" or "assertion", or null if none is specified.
     */
    String getGrantType();
}
