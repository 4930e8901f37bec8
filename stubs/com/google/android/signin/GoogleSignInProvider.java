// Stands in for Google's sign-in service on the device: the credential provider that
// androidx.credentials finds through the manifest's meta-data. It holds at most one Google
// account, given by a test or the example; with none, it finds no credential.
package com.google.android.signin;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class GoogleSignInProvider implements CredentialProvider {
    private static final String TAG = "GoogleSignInProvider";

    private static volatile GoogleIdTokenCredential account;

    public GoogleSignInProvider(Context context) {
    }

    /** Signs a Google account in on this device; pictureUri may be null. */
    public static void setAccount(String id, String displayName, String idToken, Uri pictureUri) {
        account = new GoogleIdTokenCredential.Builder().setId(id).setDisplayName(displayName)
                .setIdToken(idToken).setProfilePictureUri(pictureUri).build();
    }

    /** Leaves the device with no Google account. */
    public static void removeAccount() {
        account = null;
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true here, whereas the Play services provider answers from whether Google Play
        // services is present on the device.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GoogleIdTokenCredential signedIn = account;
        boolean asksForGoogle = false;
        for (CredentialOption option : request.getCredentialOptions()) {
            asksForGoogle |= option instanceof GetSignInWithGoogleOption;
        }
        Log.i(TAG, "get credential, Sign in with Google asked: " + asksForGoogle + ", account: " + (signedIn != null));
        if (signedIn == null || !asksForGoogle) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device.")));
            return;
        }
        // The credential comes back at once with no account chooser, unlike Sign in with Google
        // through Credential Manager, which shows the user a sheet to pick an account.
        CustomCredential credential = new CustomCredential(
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, signedIn.getData());
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not supported.")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        Log.i(TAG, "clear credential state");
        executor.execute(() -> callback.onResult(null));
    }
}
