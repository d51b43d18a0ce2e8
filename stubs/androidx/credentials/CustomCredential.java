/*
 * Stand-in for androidx.credentials (a sign-in service is not rebuilt here): see CredentialManager.
 */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
