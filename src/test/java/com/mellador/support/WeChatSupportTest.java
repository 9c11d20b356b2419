/*
 * Checks the bridge end to end under Robolectric. Each call goes to a local GameServer, and the
 * test reads the JS string the stubbed Cocos bridge recorded. setUp starts a fresh server and
 * points api.testHost at it, clears the stored activity, creates a Cocos activity and empties the
 * recorded scripts. Tests read only the last script, so each assertion reflects the most recent
 * call.
 */
package com.mellador.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.mellador.support.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.unity3d.player.UnityPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;
import wechat.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WeChatSupportTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server with its
     * own token set and request count.
     */
    private final GameServer server = new GameServer();
    private final WeChatBridge game = WeChatSupport.getInstance();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("api.testHost", server.start());
        // Clears any activity kept from an earlier test, so getActivity looks it up again.
        WeChatSupport.setActivity(null);
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).create().get();
        // scripts is static and lives across tests, so it must be emptied here or lastJs could
        // return an earlier test's script.
        Cocos2dxJavascriptJavaBridge.scripts.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String lastJs() {
        // Throws IndexOutOfBoundsException when no script was recorded, so a call that produced no
        // JS fails here.
        return Cocos2dxJavascriptJavaBridge.scripts.get(Cocos2dxJavascriptJavaBridge.scripts.size() - 1);
    }

    private static JSONObject argument(String js, String function) throws Exception {
        // The message is the script itself, so a failed check shows which callback was called
        // instead.
        assertTrue(js, js.startsWith(function + "("));
        // Drops "name(" and the closing ")" and parses the rest. For example, with function "f"
        // and js f({"c":0}), substring(2, length - 1) gives {"c":0}.
        return new JSONObject(js.substring(function.length() + 1, js.length() - 1));
    }

    @Test
    public void loginPassesTheIssuedTokenToJsAndCachesTheAnswer() throws Exception {
        game.login();
        JSONObject d = argument(lastJs(), "onWechatAuthSuccess").getJSONObject("d");
        assertEquals(WeChatSupport.getDeviceId(), d.getString("mac"));
        assertFalse(d.getString("token").isEmpty());
        // getUserInfo() must return exactly the JSON text handed to onWechatAuthSuccess.
        assertEquals("onWechatAuthSuccess(" + game.getUserInfo() + ")", lastJs());
    }

    @Test
    public void deviceIdTellsDevicesApartWhenTheSerialIsDenied() {
        // Setting two different ANDROID_ID values must give two different device ids.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b");
        String first = WeChatSupport.getDeviceId();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9c8d7e6f5a4b3c2d");
        assertNotEquals(first, WeChatSupport.getDeviceId());
    }

    @Test
    public void postLevelAfterLoginIsAcceptedWithItsLevelAndCoin() {
        game.login();
        game.postLevel(3, 120);
        // The server echoes each field with optString, so level and coin come back as the strings
        // "3" and "120".
        assertEquals("onPostLevelCompletion({\"c\":0,\"m\":\"\",\"d\":{\"level\":\"3\",\"coin\":\"120\"}})", lastJs());
    }

    @Test
    public void withdrawIsRefusedBeforeLoginAndAcceptedAfter() {
        // No token has been issued yet, so the server refuses with "invalid token".
        game.withdraw(50);
        assertEquals("onWithdrawCompletion({\"c\":1,\"m\":\"invalid token\"})", lastJs());
        game.login();
        game.withdraw(50);
        assertEquals("onWithdrawCompletion({\"c\":0,\"m\":\"\",\"d\":{\"amount\":\"50\"}})", lastJs());
    }

    @Test
    public void loginReportsAWrongSignatureAndAnUnreachableServer() throws Exception {
        // This server signs with another ticket, so the signatures cannot match and it answers
        // "sign error".
        GameServer other = new GameServer("ANOTHER_TICKET");
        System.setProperty("api.testHost", other.start());
        game.login();
        assertEquals("onWechatAuthCompletion(\"sign error\")", lastJs());
        other.stop();
        // Nothing listens on that port any more, so the request fails and login reports "unknown".
        game.login();
        assertEquals("onWechatAuthCompletion(\"unknown\")", lastJs());
    }

    @Test
    public void weChatIsNotInstalledHere() {
        assertFalse(game.isWeChatInstalled());
    }

    @Test
    public void getActivityPrefersUnityThenCocos() {
        Activity unity = Robolectric.buildActivity(Activity.class).get();
        // The Unity activity is set statically and reset in finally, so later tests fall back to
        // the Cocos activity.
        UnityPlayer.currentActivity = unity;
        try {
            WeChatSupport.setActivity(null);
            assertSame(unity, WeChatSupport.getActivity());
        } finally {
            UnityPlayer.currentActivity = null;
        }
        WeChatSupport.setActivity(null);
        assertSame(activity, WeChatSupport.getActivity());
    }

    @Test
    public void approvedWeChatSignInSendsItsCodeToTheServer() throws Exception {
        // requestWeChatAuth runs before WeChat's answer arrives, as in the real flow.
        game.requestWeChatAuth();
        Robolectric.buildActivity(WXEntryActivity.class,
                WeChatApp.answer(activity, "CODE42", "login", BaseResp.ErrCode.ERR_OK)).create();
        JSONObject d = argument(lastJs(), "onWechatAuthSuccess").getJSONObject("d");
        assertEquals("CODE42", d.getString("code"));
    }

    @Test
    public void cancelledWeChatSignInSendsNothing() {
        Robolectric.buildActivity(WXEntryActivity.class,
                WeChatApp.answer(activity, "", "login", BaseResp.ErrCode.ERR_USER_CANCEL)).create();
        // requests counts every request to the API path, so 0 means the cancelled answer sent
        // nothing to the server.
        assertEquals(0, server.requests.get());
        // Nothing was reported to JS either.
        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.isEmpty());
    }
}
