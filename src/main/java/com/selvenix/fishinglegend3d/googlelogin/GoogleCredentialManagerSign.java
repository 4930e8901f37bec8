/*
 * Runs Google sign-in and sign-out through the AndroidX Credential Manager and passes login
 * results as JSON strings to AndroidBriage.SendInfo. init must run first to store the Activity and
 * Context in static fields. googleLogin checks those fields, builds a request with a Sign in with
 * Google option and starts an asynchronous fetch whose callbacks run on one background thread. A
 * returned credential goes to handleSignIn, which sends Google ID token details or an error
 * object; failures and cancellation send objects with numeric code and msg fields. googleLoginOut
 * reuses the CredentialManager created by the latest googleLogin call.
 */
package com.selvenix.fishinglegend3d.googlelogin;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.os.Environment;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCredentialManagerSign {
    /**
     * Set only by init; googleLogin uses it to show the credential UI and sendTokenToUnity uses
     * its cache directory.
     */
    private static Activity mActivity;

    private static Context mContext;
    /**
     * Both cancel listeners clear this flag before logging.
     */
    private static boolean oneTapStatus;
    /**
     * Stays null until the first googleLogin call, and googleLoginOut does nothing while it is
     * null.
     */
    private static CredentialManager credentialManager;
    // One thread for the callbacks of every login and logout.
    private static final Executor callbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Stores both references without checking them, so passing null here makes a later googleLogin
     * report code 1001.
     */
    public static void init(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
        Log.d("GoogleLogin", "GoogleCredentialManagerSign.init activityNull=" + (mActivity == null)
                + ", contextNull=" + (mContext == null));
    }
    /**
     * googleId登录
     */
    public static void googleLogin() {
        Log.d("GoogleLogin", "GoogleCredentialManagerSign.googleLogin()");
        // Without init, code 1001 is sent and no request is started.
        if (mActivity == null || mContext == null) {
            sendErrorToUnity(1001, "google init missing");
            return;
        }
        // A new manager is created on every login call, replacing the one that googleLoginOut will
        // use.
        credentialManager = CredentialManager.Companion.create(mContext);

        // 谷歌自带使用谷歌登录的GetSignInWithGoogleOption
        GetSignInWithGoogleOption googleIdOption = new GetSignInWithGoogleOption.Builder(AndroidBriage.WEB_CLIENT_ID)
                .build();
        Log.d("googleLogin", "id>>" + AndroidBriage.WEB_CLIENT_ID);
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        // If this signal is cancelled, the listener reports code 1002, so the caller receives an
        // error object instead of a result.
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> {
            if (oneTapStatus) {
                oneTapStatus = false;
            }
            Log.e("GoogleLog", "Preparing credentials with Google was cancelled.");
            sendErrorToUnity(1002, "google cancelled");
        });

        // Both callbacks run on callbackExecutor, so handleSignIn and handleFailure run on its
        // single background thread rather than the main thread.
        credentialManager.getCredentialAsync(
                mActivity,
                request,
                cancellationSignal,
                callbackExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse getCredentialResponse) {
                        Log.d("GoogleLogin", "getCredentialAsync onResult");
                        handleSignIn(getCredentialResponse);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        Log.e("GoogleLog", "Unexpected type of credential." + e);
                        handleFailure(e);
                    }
                });

    }

    /**
     * 解析登录后的返回数据
     *
     * @param result
     */
    public static void handleSignIn(GetCredentialResponse result) {
        Log.d("GoogleLogin", "handleSignIn()");
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();

        // Passkey and password credentials are refused: the error message carries only a length,
        // never the content, e.g. an id "abc" gives "idLen=3".
        if (credential instanceof PublicKeyCredential) {
            Log.d("GoogleLogin", "credential=PublicKeyCredential");
            String json = ((PublicKeyCredential) credential).getAuthenticationResponseJson();
            sendErrorToUnity(1006, "received PublicKeyCredential, jsonLen="
                    + (json != null ? json.length() : 0));
            return;
        }

        if (credential instanceof PasswordCredential) {
            Log.d("GoogleLogin", "credential=PasswordCredential");
            PasswordCredential pc = (PasswordCredential) credential;
            String id = pc.getId();
            sendErrorToUnity(1007, "received PasswordCredential, idLen="
                    + (id != null ? id.length() : 0));
            return;
        }

        if (credential instanceof CustomCredential) {
            Log.d("GoogleLogin", "credential=CustomCredential type=" + credential.getType());
            // Only the Google ID token type is parsed; its fields are rebuilt from the custom
            // credential's data Bundle by createFrom.
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential
                        .createFrom(((CustomCredential) credential).getData());
                String idToken = googleIdTokenCredential.getIdToken();

                try {
                    Log.d("GoogleLogin", "GoogleIdTokenCredential id=" + googleIdTokenCredential.getId()
                            + ", name=" + googleIdTokenCredential.getDisplayName()
                            + ", tokenLen=" + (idToken != null ? idToken.length() : 0));
                    // The success object has the keys id, name, head and idtoken, and it has no
                    // code key, unlike the error objects.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", googleIdTokenCredential.getId());
                    jsonObject.put("name", googleIdTokenCredential.getDisplayName());

                    jsonObject.put("head", googleIdTokenCredential.getProfilePictureUri());
                    // The token's bytes, in the platform default charset, are Base64 encoded, e.g.
                    // a token "ab" is sent as "YWI=".
                    jsonObject.put("idtoken", Base64.getEncoder().encodeToString(idToken.getBytes()));
                    AndroidBriage.SendInfo(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Catch any unrecognized custom credential type here.
                Log.e("GoogleLog", "Unexpected type of credential");
                sendErrorToUnity(1004, "unexpected custom credential type");
            }
        } else {
            // Catch any unrecognized credential type here.
            Log.e("GoogleLog", "Unexpected type of credential");
            sendErrorToUnity(1005, "unexpected credential type");
        }
    }


    /**
     * Overwrites google_token.txt in the Activity's cache directory with the token bytes and
     * returns its absolute path, or an empty string if an IOException occurs.
     */
    private static String sendTokenToUnity(String tokenValue) {

        try {
            File cacheDir = mActivity.getCacheDir();
            File file = new File(cacheDir, "google_token.txt");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(tokenValue.getBytes());
            fos.flush();
            fos.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * 写入应用的外部存储空间
     */
    public static void writeIdTokenToFile(String idToken) {
        // Writes the token as text to token_temp in the app's external files directory, replacing
        // any earlier content; every exception is caught and logged, so callers get no failure
        // signal.
        try {
            File filesDir = mContext.getExternalFilesDir(null);
            // getExternalFilesDir can return null when shared storage is unavailable; the same
            // path is then built by hand under the external storage root and created if missing.
            if (filesDir == null) {
                filesDir = new File(Environment.getExternalStorageDirectory(),
                        "Android/data/" + mContext.getPackageName() + "/files");
                if (!filesDir.exists()) filesDir.mkdirs();
            }

            // 指定文件名
            File file = new File(filesDir, "token_temp");
            Log.d("TokenUtils", "path: " + file.getAbsolutePath());
            // 写入内容
            FileWriter writer = new FileWriter(file);
            writer.write(idToken);
            writer.close();
        } catch (IOException e) {
            Log.e("TokenUtils", "write fail: " + e.getMessage());
        } catch (Exception e) {
            Log.e("TokenUtils", "fail: " + e.getMessage());
        }

    }


    /**
     * Logs through java.util.logging instead of android.util.Log, then reports code 1003 with the
     * exception's string form in msg.
     */
    private static void handleFailure(GetCredentialException e) {
        Logger.getLogger(GoogleCredentialManagerSign.class.getName()).log(Level.SEVERE, "Error getting (or preparing) credential: " + e);
        sendErrorToUnity(1003, "google login failed: " + e);
    }

    /**
     * Builds an object such as {"code":1001,"msg":"google init missing"}; if building fails, only
     * a log line is written and nothing is sent.
     */
    private static void sendErrorToUnity(int code, String message) {
        try {
            JSONObject err = new JSONObject();
            err.put("code", code);
            err.put("msg", message);
            AndroidBriage.SendInfo(err.toString());
        } catch (JSONException ex) {
            Log.e("GoogleLog", "Failed to build error json: " + ex);
        }
    }

    /**
     * google登录注销
     */
    public static void googleLoginOut() {
        // Clears the credential state held by the Credential Manager; success and failure are only
        // logged, so nothing is sent through SendInfo on logout.
        ClearCredentialStateRequest request = new ClearCredentialStateRequest();

        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> {
            if (oneTapStatus) {
                oneTapStatus = false;
            }
            Log.e("GoogleLog", "Preparing credentials with Google was cancelled.");
        });
        // If googleLogin has never run, there is no manager and logout silently does nothing.
        if (credentialManager != null) {
            credentialManager.clearCredentialStateAsync(
                    request,
                    cancellationSignal,
                    callbackExecutor,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void result) {
                            Log.e("GoogleLog", "google注销登录成功");
                        }

                        @Override
                        public void onError(ClearCredentialException e) {

                            Log.e("GoogleLog", "注销出错" + e);
                        }
                    });
        }
    }
}
