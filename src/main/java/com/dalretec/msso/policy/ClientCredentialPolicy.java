/*
 * Supplies client credentials for outgoing requests when the configuration has no client secret.
 * init must run before processRequest, because it caches the token manager and configuration
 * provider from the context. processRequest then asks the token server for new credentials when
 * the stored ones have expired or no client id exists, and writes the result back into the
 * context. Response handling and close do nothing.
 */
package com.dalretec.msso.policy;

import android.content.Context;

import com.dalretec.msso.conf.ConfigurationProvider;
import com.dalretec.msso.context.MssoContext;
import com.dalretec.msso.context.MssoException;
import com.dalretec.msso.policy.exceptions.MAGException;
import com.dalretec.msso.policy.exceptions.MssoStateException;
import com.dalretec.msso.store.TokenManager;
import com.dalretec.msso.token.TokenServerClient;

import java.util.UUID;

import org.apache.http.HttpResponse;

/**
 * A policy which is responsible for obtaining the client credentials, either via a seed, assertion or simply
 * taken from configuration.
 *
 */
public class ClientCredentialPolicy implements MssoPolicy {

    private ConfigurationProvider conf;
    private TokenManager tokenManager;

    @Override
    public void init(MssoContext nullableMssoContext, Context appContext) throws MssoException {
        this.tokenManager = nullableMssoContext.getTokenManager();
        this.conf = nullableMssoContext.getConfigurationProvider();
        // Only the configuration provider is checked here; the token manager is read later, and
        // only for registered devices.
        if(conf == null) throw new NullPointerException("mssoContext.configurationProvider");
    }

    @Override
    public void processRequest(MssoContext nullableMssoContext, RequestInfo requestInfo) throws MssoException, MAGException {
        // A configured client secret means credentials come from configuration, so the whole fetch
        // is skipped.
        if(conf.getClientSecret() == null) {
            // Unregistered devices send an empty assertion; registered ones send the device
            // identifier.
            String assertion = "";
            if(nullableMssoContext.isDeviceRegistered()){
                assertion = tokenManager.getDeviceIdentifier();
            }
            if((nullableMssoContext.isClientCredentialExpired(nullableMssoContext.getClientExpiration()) || nullableMssoContext.getClientId() == null)){
                //we need a new client credential using our device id
                try{
                // Each fetch uses a new random seed.
                UUID seed = UUID.randomUUID();
                TokenServerClient client = new TokenServerClient(nullableMssoContext);
                nullableMssoContext.setClientCredentials(client.getClientCredentials(
                        conf.getClientId(), seed.toString(),
                        nullableMssoContext.getDeviceId(), assertion));
                }catch (NullPointerException e){
                    // Any NullPointerException from building the client or the call is reported as
                    // a configuration problem.
                    throw new IllegalArgumentException("Please check your configurations. One or more configuration is wrong or incomplete");
                }
            }
        }
    }

    @Override
    public void processResponse(MssoContext nullableMssoContext, RequestInfo requestInfo, HttpResponse httpResponse) throws MssoStateException {

    }

    @Override
    public void close() {

    }

}
