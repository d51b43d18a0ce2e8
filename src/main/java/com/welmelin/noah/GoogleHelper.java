/*
 * Runs Google sign-in through the AndroidX Credential Manager and reports the outcome to a single
 * GoogleCallback. A process-wide instance holds the Activity bound by onActivityCreate and the
 * callback set by its owner. The static Login entry creates a fresh random nonce and hands it to
 * loginImpl, which builds the request and starts the asynchronous credential lookup. Results come
 * back to handleSignIn, which pulls the ID token out of a Google ID credential, while failures and
 * cancellations are routed to OnLoginError or OnLoginCancel. Every callback use checks for null
 * first, so with no callback set the outcome is dropped.
 */
package com.welmelin.noah;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;

import java.security.SecureRandom;

public class GoogleHelper {
    static String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    private static GoogleHelper instance;
    Activity activity;

    /**
     * Lazily creates the single instance. The second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static GoogleHelper getInstance() {
        if (instance == null) {
            synchronized (GoogleHelper.class) {
                if (instance == null) {
                    instance = new GoogleHelper();
                }
            }
        }

        return instance;
    }
    /**
     * Must run before Login, because loginImpl passes this Activity to CredentialManager.create
     * and getCredentialAsync.
     */
    public void onActivityCreate(Activity activity)
    {
        this.activity = activity;
        Log.d("GoogleHelper", "GoogleHelper binding Activity:" + activity);

    }

    private GoogleHelper()
    {
        Log.d("GoogleHelper", "GoogleHelper created");
    }
     /**
      * Static entry point that needs no reference to the instance; it generates the nonce, then
      * delegates to the singleton's loginImpl.
      */
     public static void Login (){

         Log.d("GoogleHelper", "Call Login from C# ");
         // 32 random bytes encode to 43 URL-safe Base64 characters with no padding or line breaks.
         // The nonce is therefore the letter r followed by 43 characters, 44 in all, with a new
         // value for each login.
         byte[] nonceBytes = new byte[32];
         NONCE_RANDOM.nextBytes(nonceBytes);
         String rawNonce = "r" + Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        GoogleHelper.getInstance().loginImpl(rawNonce);
    }

    public GoogleCallback callback;

    public void loginImpl(String rawNonce)
     {
         GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                 .setFilterByAuthorizedAccounts(false)
                 .setServerClientId(WEB_CLIENT_ID)
                 .setAutoSelectEnabled(true)
                 .setNonce(rawNonce)
                 .build();

         // Instantiate a Google Sign In request
         GetSignInWithGoogleOption signInWithGoogleOption =
                 new GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID)
                         .setNonce(rawNonce)
                         .build();

         // Create the Credential Manager request
         GetCredentialRequest request = new GetCredentialRequest.Builder()
                 .addCredentialOption(signInWithGoogleOption)
                 .build();

         CancellationSignal cancellationSignal = new CancellationSignal();
         // Cancelling this signal, or the user dismissing the sign-in sheet, reaches
         // OnLoginCancel. Every other GetCredentialException goes to OnLoginError.
         cancellationSignal.setOnCancelListener( ()-> {

             Log.d("GoogleHelper", "probe cancellationSignal");
             if (callback != null)
             {
                 callback.OnLoginCancel();
             }
         });

         // The lookup is asynchronous. The executor passed below runs each callback directly on
         // whichever thread delivers it, so the callback methods are not moved to another thread
         // here.
         CredentialManager credentialManager = CredentialManager.create(activity);
         credentialManager.getCredentialAsync(
                 activity,
                 request,
                 cancellationSignal,
                 command -> {command.run(); },
                 new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                     @Override
                     public void onResult(GetCredentialResponse result) {
                         try {
                             // If handleSignIn throws a JSONException it is only logged, and no
                             // callback method fires for that attempt.
                             handleSignIn(result);
                         } catch (JSONException e) {
                             Log.e("GoogleHelper", "JSONException CredentialManagerCallback.onResult:" + result, e);
                         }
                     }

                     @Override
                     public void onError(GetCredentialException e) {
                         Log.e("GoogleHelper", "CredentialManagerCallback.onError:",  e);
                         // Cancellation is checked first so that a dismissed sheet reaches
                         // OnLoginCancel. Any other exception goes to OnLoginError with its
                         // message.
                         if (callback != null && e instanceof GetCredentialCancellationException)
                         {
                             callback.OnLoginCancel();
                         }
                         else if (callback != null)
                         {
                             callback.OnLoginError(e.getMessage());
                         }
                     }
                 }
         );
     }


    /**
     * Turns a returned credential into exactly one callback. A custom credential of the Google ID
     * token type yields OnLoginSuccess with the ID token. Anything else yields OnLoginError naming
     * the null credential, the unknown type string or the unexpected class.
     */
    public void handleSignIn(GetCredentialResponse result) throws JSONException {
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();

        if (credential == null)
        {
            Log.e("GoogleHelper", "handleSignIn credential is null");
            if (callback != null)
            {
                callback.OnLoginError("credential is null");
            }
        }
        else {
            if (credential instanceof CustomCredential) {

                 Log.d("GoogleHelper", "probe credential.getType()="+credential.getType());

                if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                    // Use googleIdTokenCredential and extract the ID to validate and
                    // authenticate on your server
                    GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());

                    if (callback != null) {
                        callback.OnLoginSuccess(googleIdTokenCredential.getIdToken());
                    }
                }
                else{
                    if (callback != null)
                    {
                        callback.OnLoginError("unhandled credential type:" + credential.getType());
                    }
                }
            } else {
                // Catch any unrecognized credential type here.
                if (callback != null)
                {
                    callback.OnLoginError("unhandled credential instance:" + credential.getClass().getCanonicalName());
                }
            }
        }
    }

}
