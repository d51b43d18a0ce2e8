/*
 * Receives the three outcomes of a login: ID token, cancellation, or error message.
 */
package com.welmelin.noah;

public interface GoogleCallback {
    public void OnLoginSuccess(String idToken);
    public void OnLoginCancel();
    public void OnLoginError(String message);
}
