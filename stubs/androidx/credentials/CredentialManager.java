/*
 * Stand-in for androidx.credentials' CredentialManager (a sign-in service is not rebuilt here). A
 * plain sign-in service: the device has no Google account until a caller's own signIn(idToken)
 * signs one in. A request with options then gets that account's Google ID token credential, and
 * without an account it gets an error. Answers go through the given executor.
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class CredentialManager {
    private static String signedInIdToken;

    /** Signs a Google account with this id token in to the device; null signs it out. */
    public static synchronized void signIn(String idToken) {
        signedInIdToken = idToken;
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /**
     * The cancellation signal is never read in this stub, unlike the library's manager, where the
     * signal can cancel a pending request.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String idToken;
        synchronized (CredentialManager.class) {
            idToken = signedInIdToken;
        }
        if (idToken == null || request.credentialOptions.isEmpty()) {
            executor.execute(() -> callback.onError(new GetCredentialException("no credential available")));
        } else {
            GetCredentialResponse response = new GetCredentialResponse(GoogleIdTokenCredential.of(idToken));
            executor.execute(() -> callback.onResult(response));
        }
    }
}
