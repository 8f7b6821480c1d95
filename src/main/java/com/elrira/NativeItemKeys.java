/*
 * Declares three string getters whose bodies are in native code.
 */
package com.elrira;

public class NativeItemKeys {

    public native String getSkLiveKey();

    public native String getClientId();
    public native String getSkTestKey();
}
