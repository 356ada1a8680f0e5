package com.dalretec.msso.policy;

import android.content.Context;

import com.dalretec.msso.context.MssoContext;
import com.dalretec.msso.policy.exceptions.MAGException;
import com.dalretec.msso.policy.exceptions.MssoStateException;

import org.apache.http.HttpResponse;

/**
 * The primary interface representing a policy in the MSSO framework. Policies are objects that can go in between the messages being sent and received
 * in order to take action. For example:
 * What could happen to http messages
 * <ul>
 *     <li>Providing an Authorization header on request</li>
 *     <li>Refreshing an access token due to its expiration.</li>
 *     <li>Performing encryption or decryption of portions of the message body on the way out</li>
 *     <li>Decrypting or decoding parts of the body of the response for the caller.</li>
 *     <li>Logging information about the request and response for debugging</li>
 * </ul>
 *
 * An MSSOPolicy can do any of these things.
 *
 *
 */
public interface MssoPolicy {

    /**
     * Optional, but policies get a chance to perform some initialization based on
     * their needs.
     *
     * @param mssoContext
     * @param caller
     */
    public void init(MssoContext mssoContext, Context caller);

    /**
     * Process an HTTP request before it is sent. Policies can modify the request header or body. This is where you would take
     * action like refreshing tokens that are set for expire in the next N milliseconds.
     *
     * @param mssoContext the current context.
     * @param requestInfo the request info that contains what we need to send.
     * @throws MssoStateException
     * @throws com.dalretec.msso.policy.exceptions.MAGException
     */
    public void processRequest(MssoContext mssoContext, RequestInfo requestInfo) throws MssoStateException, MAGException;

    /**
     * Once a response is obtained it is passed back through the policy chain.
     *
     * @param mssoContext the current context.
     * @param requestInfo the request info that was sent.
     * @param httpResponse the current http response received.
     * @throws MssoStateException
     * @throws com.dalretec.msso.policy.exceptions.MAGException
     */
    public void processResponse(MssoContext mssoContext, RequestInfo requestInfo, HttpResponse httpResponse) throws MssoStateException, MAGException;


    /**
     * When the chain is being closed out, give policies a chance to do some cleanup.
     */
    public void close();
}
