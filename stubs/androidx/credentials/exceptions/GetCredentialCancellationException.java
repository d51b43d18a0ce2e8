/*
 * Stand-in for androidx.credentials (a sign-in service is not rebuilt here): the error given when
 * the user dismisses the sign-in sheet. See CredentialManager.
 */
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
