/*
 * Stand-in for androidx.credentials (a sign-in service is not rebuilt here): see CredentialManager.
 */
package androidx.credentials.exceptions;

/**
 * Concrete and without an error type here, unlike the library's abstract GetCredentialException.
 */
public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
