/*
 * Stand-in for Google ID sign-in options and credentials (a sign-in service is not rebuilt here):
 * see androidx.credentials.CredentialManager.
 */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    private GetSignInWithGoogleOption() {
    }

    public static final class Builder {
        /**
         * The server client id and the nonce are dropped; the option holds no data.
         */
        public Builder(String serverClientId) {
        }

        public Builder setNonce(String nonce) {
            return this;
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption();
        }
    }
}
