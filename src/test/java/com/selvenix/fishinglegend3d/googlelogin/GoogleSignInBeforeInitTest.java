/*
 * Calls login and then logout on the sign-in bridge before any init, and checks two things: Unity
 * receives error 1001 "google init missing", and the provider stub logs nothing, so neither call
 * reached it.
 */
package com.selvenix.fishinglegend3d.googlelogin;

import static org.junit.Assert.assertEquals;

import com.google.android.signin.GoogleSignInProvider;
import com.selvenix.fishinglegend3d.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;

/** In a process of its own (see the pom), as the game is before Unity's scripts call init. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInBeforeInitTest {
    @Test
    public void loginBeforeInitAndLogoutBeforeLoginReachNoProvider() throws Exception {
        ShadowServiceManager.setServiceAvailability("credential", false);
        UnityHost.launch();
        // A signed-in account is set first, so the error and the empty log come from the missing
        // init and not from there being no account to find.
        GoogleSignInProvider.setAccount("1029", "Ann Lee", "eyJ.id.token", null);

        GoogleCredentialManagerSign.googleLogin();
        assertEquals("{\"code\":1001,\"msg\":\"google init missing\"}",
                GoogleCredentialManagerSignTest.nextUnityMessage().toString());
        GoogleCredentialManagerSign.googleLoginOut();
        assertEquals(List.of(), UnityHost.logs("GoogleSignInProvider"));
    }
}
