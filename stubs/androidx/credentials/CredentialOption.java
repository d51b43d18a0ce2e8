/*
 * Stand-in for androidx.credentials (a sign-in service is not rebuilt here): see CredentialManager.
 */
package androidx.credentials;

/**
 * Holds no type or request data in this stub, unlike the library's CredentialOption.
 */
public abstract class CredentialOption {
}
