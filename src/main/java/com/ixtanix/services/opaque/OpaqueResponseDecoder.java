/*
 * Turns encrypted message bytes into a map through the native transform and a recursive JSON walk,
 * and passes encrypt calls straight to the native wrapper. decryptResponse calls the transform and
 * maps two sentinel replies to fixed entries. Any other reply goes to parseToMap, which also saves
 * the log configuration version to SecureStore.
 */
package com.ixtanix.services.opaque;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixtanix.services.sse.SecureStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Helper class that returns back the proper session data given a JSON string */

class OpaqueResponseDecoder {

    private static OpaqueResponseDecoder instance;


    public static OpaqueResponseDecoder getInstance() {
        if (instance == null) {
            instance = new OpaqueResponseDecoder();
        }
        return instance;
    }


    /**
     * Null input or a null native result yields null. The reply OO_KEY_MISSING becomes BROADCAST
     * mapped to OO_KEY_MISSING, and OO_RA_ERROR becomes INTERNAL_ERROR mapped to INTERNAL_ERROR_1.
     * Anything else is parsed, and text that is not a JSON object also yields null.
     */
    public Map decryptResponse( byte[] data ) {

        byte[] resultValue=null;
        if (data!=null) {
            resultValue = ONDK.getInstance().transform(data);

        }
        Map returnMap = null;
        if( resultValue != null ) {

            String rawDecryptedString = new String( resultValue );



            if (rawDecryptedString != null && "OO_KEY_MISSING".equals(rawDecryptedString)) {
                returnMap = new HashMap();
                returnMap.put("BROADCAST", "OO_KEY_MISSING");

            } else if (rawDecryptedString != null && "OO_RA_ERROR".equals(rawDecryptedString)) {
                returnMap = new HashMap();
                returnMap.put("INTERNAL_ERROR", "INTERNAL_ERROR_1");

            } else {
                returnMap = this.parseToMap( rawDecryptedString );


            }

        }
            return returnMap;
    }






    private static HashMap parseToMap(String jsonString)
    {
        HashMap result = new HashMap<String, Object>();
        JsonObject base;

        JsonParser parser = new JsonParser();

        try {
            base = (JsonObject) parser.parse(jsonString);
        } catch (JsonSyntaxException e) {
            return null;
        } catch (ClassCastException e2) {
            return null;
        } catch (Exception e) {
            return null;
        }




        /* Shouldn't be possible to get a null at this point, but still check */

        if( base == null )
        {
            return null; // drop processing pronto if we got corrupted data or NULL
        }


        // log_config must be an object with a version string and an entry array, or the calls
        // below throw out of this method. Its version bytes are stored under a fixed key, and the
        // section is replaced by LOG_CONFIG holding only the entry array, which the loop below
        // then turns into a list of strings.
        if( base.has("log_config") ) {
            Object logSection = base.get("log_config").getAsJsonObject();

            if( logSection != null ) {

                JsonObject configSection = (JsonObject) logSection;
                String version = configSection.get("version").getAsString();
                SecureStore.getInstance().store("abc123", version.getBytes());

                JsonArray entryCopy = configSection.get("entry").getAsJsonArray();
                base.remove("log_config");
                base.add("LOG_CONFIG", entryCopy);
            }

        }




        /* Treat the object as a set of key value pairs: nested objects are parsed recursively,
           arrays become lists of strings with quotes stripped, primitives become strings.
         */
        for (Map.Entry<String, JsonElement> entry : base.entrySet()) {

            String propKey = entry.getKey();
            JsonElement thatHurt = entry.getValue();


            // Objects recurse into nested maps. A JSON null also lands here, parses to a
            // non-object and comes back null, so its key is left out of the result.
            if ((!thatHurt.isJsonPrimitive()) && (!thatHurt.isJsonArray() ) ) {
                HashMap loopedProp = parseToMap(thatHurt.toString());

                if( loopedProp != null ) {
                    result.put(propKey, loopedProp);
                }

            }
            else if (thatHurt.isJsonArray()) {

                JsonArray NSA = thatHurt.getAsJsonArray();
                List ids = new ArrayList();
                for( int zz = 0; zz < NSA.size(); zz++) {
                    try {
                        // Every double quote is stripped from each element's JSON text, so the
                        // elements "a" and 2 become a and 2, and an object element with key k and
                        // value v becomes {k:v}.
                        String jsonVal = NSA.get(zz).toString().replace("\"", "");
                        ids.add( jsonVal );
                    } catch (Exception e){}
                }
                result.put( propKey, ids );

            }

            else {

                // Primitives are kept as text, so the number 5 becomes the string 5 and true
                // becomes the string true.
                String objValue = thatHurt.getAsString();
                result.put( propKey, objValue );
            }
        }

        return result;
    }



    public byte[] encryptWithFlags(int flag, String jsonData, String data) {

        return ONDK.getInstance().encryptWithFlags(flag, jsonData, data);

    }

    public byte[]  encrypt(String jsonData) {

        return ONDK.getInstance().encrypt( jsonData );
    }


    public byte[] encryptWithKey(String jsonData, String data) {

        return ONDK.getInstance().encryptWithKey(jsonData, data);
    }

}
