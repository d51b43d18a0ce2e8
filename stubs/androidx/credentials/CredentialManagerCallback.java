/*
 * Stand-in for androidx.credentials (a sign-in service is not rebuilt here): see CredentialManager.
 */
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);
    void onError(E e);
}
