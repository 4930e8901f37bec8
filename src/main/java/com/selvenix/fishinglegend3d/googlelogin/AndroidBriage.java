package com.selvenix.fishinglegend3d.googlelogin;

import com.unity3d.player.UnityPlayer;

/**
 * Hands the sign-in results to Unity.
 */
public class AndroidBriage {
    // OAuth web client ID of the game's Google Cloud project: replace this placeholder.
    public static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    // The GameObject and the method of its script that receive the JSON.
    private static final String GAME_OBJECT = "AndroidBriage";
    private static final String METHOD = "OnGoogleLoginResult";

    public static void SendInfo(String json) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, json);
    }
}
