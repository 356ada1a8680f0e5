/*
 * Checks an incoming byte message for JSON shape and for a rejected object layout, then hands its
 * bytes to the decoder singleton for native decryption into a map. The encrypt methods go the
 * other way, straight to the same decoder. A single lazily created instance serves all callers.
 */
package com.ixtanix.services.opaque;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Most basic message structure for the SDK, this encodes and decodes the message data.
 */

public class OpaqueMessageParser {

    private static OpaqueMessageParser instance;

    private OpaqueMessageParser() {}

    public static OpaqueMessageParser getInstance() {
        if (instance == null) {
            instance = new OpaqueMessageParser();
        }
        return instance;
    }


    /**
     * Decodes with the platform default charset and rejects input that org.json cannot read as an
     * object or array, then runs the Gson check. A JSON array passes the first check but fails the
     * second, because it cannot be cast to JsonObject.
     */
    public Map parse( byte[] rawMessage ) throws Exception
    {

        /* Should never happen, but you never know ^_^; */
        if (rawMessage == null) {
            throw new Exception("INVALID_JSON");
        }

        String jsonString = new String(rawMessage);


        /* If we got a null string from encoder probably corrupt message, early return */
        if( jsonString == null ) {
            throw new Exception("INVALID_JSON");
        }


        /* If its not valid JSON, early return */
        if(!isValidJson(jsonString)) {
            throw new Exception("INVALID_JSON");
        }



        String message;

        try {
                message = validateOpaqueObject(jsonString);
        } catch (Exception e) {
            throw e;
        }





        byte[] data;

        // validateOpaqueObject returns null whenever it does not throw, so the bytes of jsonString
        // are what reach the decoder.
        if (message != null) {
            data = message.getBytes();
        } else {
            data = jsonString.getBytes();
        }


        /* Send the ACTUAL session data over to the decryption engine */
        Map dataObject = null;
        if( data != null ) {
            dataObject = OpaqueResponseDecoder.getInstance().decryptResponse(data);
        }

        return dataObject;
    }



    public byte[] encrypt(String jsonString) {

        if( jsonString != null ) {
           return  OpaqueResponseDecoder.getInstance().encrypt(jsonString);
        }
        return null;
    }


    public byte[] encryptWithKey(String jsonString, String encryption_key) {
        return OpaqueResponseDecoder.getInstance().encryptWithKey(jsonString, encryption_key);
    }


    /**
     * Builds a bit mask from names in the list: LOG_CONFIG is 1, MW_SIG 2, ROOT_SIG 4 and
     * UNREGISTER 8. For example, MW_SIG with UNREGISTER gives 2 + 8 = 10. Repeated or unknown
     * names add nothing, and a null list throws.
     */
    public byte[] encryptWithOptions(List bitFields, String jsonData, String object) {

        int mode = 0;
        if (bitFields.contains("LOG_CONFIG")) {
            mode += 1;
        }
        if (bitFields.contains("MW_SIG")) {
            mode += 2;
        }
        if (bitFields.contains("ROOT_SIG")) {
            mode += 4;
        }
        if (bitFields.contains("UNREGISTER")) {
            mode += 8;
        }

        return OpaqueResponseDecoder.getInstance().encryptWithFlags( mode, jsonData, object);
    }


    /**
     * Any parse failure, non-object JSON or rule break surfaces as INVALID_OPAQUE_OBJECT. An
     * object holding all four of deviceType, message, type and version is rejected, as is one with
     * messages but no deviceType.
     */
    public String validateOpaqueObject(String opaqueObjectString) throws Exception {

        JsonParser parser = new JsonParser();


        try
        {

            JsonObject opaqueObject = (JsonObject)parser.parse(opaqueObjectString);

            if( opaqueObject.has("deviceType") &&
                opaqueObject.has("message") &&
                opaqueObject.has("type") &&
                opaqueObject.has("version")) {

                throw new Exception("INVALID_OPAQUE_OBJECT");

            }
            if (opaqueObject.has("messages")) {
                if (!opaqueObject.has("deviceType")) {
                    throw new Exception("INVALID_OPAQUE_OBJECT");
                }
            }


         }
         catch (Exception e) {
            throw new Exception("INVALID_OPAQUE_OBJECT");
        }

        return null;
    }


    /**
     * Tries the text as a JSON object, then as an array, and returns true if either parses; it
     * returns false if any exception comes from both attempts.
     */
    public boolean isValidJson(String json) {
        boolean valid = false;
        try {
            JSONObject obj = new JSONObject(json);
            valid = true;
        } catch (JSONException ex) {
            try {
                JSONArray arr = new JSONArray(json);
                valid = true;
            } catch (JSONException ex1) {
                valid = false;
            } catch (Exception ex1) {
                valid = false;
            }
        } catch (Exception e) {
            try {
                JSONArray arr = new JSONArray(json);
                valid = true;
            } catch (JSONException e1) {
                valid = false;
            } catch (Exception e1) {
                valid = false;
            }
        }
        return valid;
    }

}
