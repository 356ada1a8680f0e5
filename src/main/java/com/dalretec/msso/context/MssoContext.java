package com.dalretec.msso.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dalretec.msso.conf.ConfigurationProvider;
import com.dalretec.msso.store.TokenManager;
import com.dalretec.msso.token.ClientCredentials;

import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * The state the client and its policies share: configuration, tokens, client credentials, the
 * device id and the HTTP client.
 */
public class MssoContext {
    private final Context appContext;
    private final ConfigurationProvider configurationProvider;
    private final TokenManager tokenManager = new TokenManager();
    private HttpClient httpClient;
    private ClientCredentials clientCredentials;

    public MssoContext(Context appContext, ConfigurationProvider configurationProvider) {
        this.appContext = appContext;
        this.configurationProvider = configurationProvider;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public ConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }

    public boolean isDeviceRegistered() {
        return tokenManager.getDeviceIdentifier() != null;
    }

    /**
     * @param expiration seconds since the epoch; 0 means the credentials do not expire.
     */
    public boolean isClientCredentialExpired(long expiration) {
        return expiration != 0 && expiration * 1000 <= System.currentTimeMillis();
    }

    public synchronized long getClientExpiration() {
        return clientCredentials == null || clientCredentials.getClientExpiration() == null ? 0 : clientCredentials.getClientExpiration();
    }

    public synchronized String getClientId() {
        return clientCredentials == null ? null : clientCredentials.getClientId();
    }

    public synchronized String getClientSecret() {
        return clientCredentials == null ? null : clientCredentials.getClientSecret();
    }

    public synchronized void setClientCredentials(ClientCredentials clientCredentials) {
        this.clientCredentials = clientCredentials;
    }

    public synchronized void clearClientCredentials() {
        clientCredentials = null;
    }

    public String takeRefreshToken() {
        return tokenManager.takeRefreshToken();
    }

    /**
     * The ANDROID_ID, or else an id made once for this installation.
     */
    public String getDeviceId() {
        String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            SharedPreferences prefs = appContext.getSharedPreferences("msso", Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            HttpParams params = new BasicHttpParams();
            SchemeRegistry schemes = new SchemeRegistry();
            schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            try {
                // sockets of a TLS context with the platform's default trust managers
                schemes.register(new Scheme("https", new SSLSocketFactory((java.security.KeyStore) null), 443));
            } catch (Exception e) {
                throw new MssoException("Unable to set up TLS: " + e.getMessage(), e);
            }
            httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        }
        return httpClient;
    }
}
