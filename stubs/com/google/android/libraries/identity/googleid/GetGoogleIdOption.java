/*
 * Stand-in for Google ID sign-in options and credentials (a sign-in service is not rebuilt here):
 * see androidx.credentials.CredentialManager.
 */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    private GetGoogleIdOption() {
    }

    public static final class Builder {
        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            return this;
        }

        public Builder setNonce(String nonce) {
            return this;
        }

        /**
         * Every setting is dropped; the real builder keeps them and rejects an empty server client
         * id.
         */
        public GetGoogleIdOption build() {
            return new GetGoogleIdOption();
        }
    }
}
