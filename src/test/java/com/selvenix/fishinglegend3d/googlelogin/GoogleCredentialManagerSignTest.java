/*
 * Robolectric tests of Google sign-in through androidx.credentials: with the framework credential
 * service off, requests go to GoogleSignInProvider, whose account setAccount sets and
 * removeAccount clears. Results reach Unity as JSON sent to AndroidBriage.OnGoogleLoginResult and
 * are read back from the "UnityPlayer" log by nextUnityMessage, which clears the log so each call
 * waits for a new message. A success carries id, name, a Base64 idtoken and, only with a picture,
 * head; failures carry a code and msg. Logout and the token file are checked as well.
 */
package com.selvenix.fishinglegend3d.googlelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.credentials.Credential;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;

import com.google.android.signin.GoogleSignInProvider;
import com.selvenix.fishinglegend3d.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleCredentialManagerSignTest {
    private Activity activity;

    @Before
    public void launch() throws Exception {
        // Robolectric's framework credential service never answers: the library then asks the
        // provider that the manifest names.
        ShadowServiceManager.setServiceAvailability("credential", false);
        activity = UnityHost.launch().get();
        // Removes any account left by an earlier test, so each test starts with none, as the
        // no-account test requires.
        GoogleSignInProvider.removeAccount();
    }

    /** Waits for the next message that Unity receives, and gives its JSON. */
    static JSONObject nextUnityMessage() throws Exception {
        // Sign-in answers asynchronously, so this polls the log up to 200 times at 25 ms, about
        // five seconds.
        String sent = UnityHost.awaitLog("UnityPlayer", "UnitySendMessage AndroidBriage.OnGoogleLoginResult: ");
        // Clearing the log keeps the next call from returning this same message.
        ShadowLog.clear();
        // The JSON begins at the first brace after the message prefix.
        return new JSONObject(sent.substring(sent.indexOf('{')));
    }

    static void login() {
        // init takes an activity and a context; here both are the current activity.
        GoogleCredentialManagerSign.init(UnityPlayer.currentActivity, UnityPlayer.currentActivity);
        GoogleCredentialManagerSign.googleLogin();
    }

    @Test
    public void loginSendsTheGoogleAccountToUnity() throws Exception {
        GoogleSignInProvider.setAccount("1029", "Ann Lee", "eyJ.id.token", null);
        login();
        JSONObject result = nextUnityMessage();
        assertEquals("1029", result.getString("id"));
        assertEquals("Ann Lee", result.getString("name"));
        // The token is sent Base64-encoded; decoding gives back the raw token.
        assertEquals("eyJ.id.token", new String(Base64.getDecoder().decode(result.getString("idtoken"))));
        // A success has no code, and no head while the account has no picture.
        assertFalse(result.has("code"));
        assertFalse(result.has("head"));

        GoogleSignInProvider.setAccount("1029", "Ann Lee", "eyJ.id.token", Uri.parse("https://127.0.0.1/ann.png"));
        // A second login, after the account gains a picture, needs no new init.
        GoogleCredentialManagerSign.googleLogin();
        assertEquals("https://127.0.0.1/ann.png", nextUnityMessage().getString("head"));
    }

    @Test
    public void loginWithoutAccountReportsFailure() throws Exception {
        login();
        JSONObject result = nextUnityMessage();
        // With no account the failure code is 1003 and msg names NoCredentialException.
        assertEquals(1003, result.getInt("code"));
        assertTrue(result.getString("msg").contains("NoCredentialException"));
    }

    @Test
    public void otherCredentialsAreReportedWithoutTheirContent() throws Exception {
        // handleSignIn is called directly with each credential type: a password credential gives
        // 1007 with only its id's length (15 here), never its content; a passkey gives 1006, a
        // custom credential of another type 1004 and any other credential 1005.
        GoogleCredentialManagerSign.handleSignIn(new GetCredentialResponse(new PasswordCredential("ann@example.com", "secret")));
        assertEquals("{\"code\":1007,\"msg\":\"received PasswordCredential, idLen=15\"}", nextUnityMessage().toString());
        GoogleCredentialManagerSign.handleSignIn(new GetCredentialResponse(new PublicKeyCredential("{\"id\":\"key\"}")));
        assertEquals(1006, nextUnityMessage().getInt("code"));
        GoogleCredentialManagerSign.handleSignIn(new GetCredentialResponse(new CustomCredential("other.type", new Bundle())));
        assertEquals(1004, nextUnityMessage().getInt("code"));
        GoogleCredentialManagerSign.handleSignIn(new GetCredentialResponse(new Credential("other", new Bundle()) {}));
        assertEquals(1005, nextUnityMessage().getInt("code"));
    }

    @Test
    public void logoutClearsTheCredentialState() throws Exception {
        GoogleSignInProvider.setAccount("1029", "Ann Lee", "eyJ.id.token", null);
        login();
        nextUnityMessage();
        GoogleCredentialManagerSign.googleLoginOut();
        UnityHost.awaitLog("GoogleLog", "google注销登录成功");
        // Logout asks the provider to clear the credential state, which it logs once.
        assertEquals(List.of("clear credential state"), UnityHost.logs("GoogleSignInProvider"));
    }

    @Test
    public void idTokenIsWrittenToTheExternalFilesFolder() throws Exception {
        GoogleCredentialManagerSign.init(activity, activity);
        GoogleCredentialManagerSign.writeIdTokenToFile("eyJ.id.token");
        // The token is written as-is to "token_temp" in the app's external files folder.
        assertEquals("eyJ.id.token", Files.readString(new File(activity.getExternalFilesDir(null), "token_temp").toPath()));
    }
}
