/*
 * Fixed app-wide values: the preferences file name, server URL, version text, PIN and interval
 * defaults.
 */
package com.selvito.quantotab;

public class Settings {
    public String standardPin = "000000";
    public String PrefsContainer = "QuantPrefs";
    public String standardUrl = "http://server.example";
    public String AppVersion = "2.3.0";
    public int HANDLERINTERVAL = 1000;

}
