/*
 * Contract through which the login call reports success, or failure with an error message.
 */
package com.selvito.quantotab;

public interface LoginCallback {
    void onLoginSuccess();
    void onLoginFailed(String errorMsg);
}
