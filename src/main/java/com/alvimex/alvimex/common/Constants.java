/*
 * Global settings: mode flags that pick the REST base URL, the preference file name, city names,
 * broadcast action names and a default ads JSON URL.
 */
package com.alvimex.alvimex.common;

public class Constants {

    public static boolean MODE_PRODUCTION = true;
    public static boolean MODE_DEBUG = false;


    /**
     * MODE_PRODUCTION is read on each call and is a mutable static, so changing it later switches
     * the URL returned from then on.
     */
    public static String getRESTApiBaseUrl(){
        if (MODE_PRODUCTION) {
            return "https://api.example/rest";
        } else {
            return "http://dev-tunnel.example/rest";
        }
    }

    public static final String APP_PREFERENCE_FILE =  "alvimex_pref_";
    
//  Name of City
    public static final String CITY_DEFAULT = "Ujjain";
    public static final String CITY_UJJAIN = "Ujjain";
    public static final String CITY_INDORE = "Indore";

    public static final String BROADCAST_INVALID_SESSION_ERROR= "Invalid_Session_Error_Broadcast_Receiver";
    public static final String BROADCAST_RECEIVED_ERROR =  "Received_Error_Broadcast_Receiver";

    public static final String ADS_JSON_URL_DEFAULT = "https://jsonstore.example/things/ads.json";

}
