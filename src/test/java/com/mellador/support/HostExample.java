/*
 * Walks through each WeChatBridge call once against a local GameServer. It prints each call and
 * the JS it produces instead of asserting, so its output has to be read. Order matters: the server
 * must be up and its host set before any call, and requestWeChatAuth runs before the reply
 * activity.
 */
package com.mellador.support;

import com.mellador.support.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;
import wechat.WeChatApp;

/**
 * The game's part: its API server, its activity, then each WeChatBridge call.
 * Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        GameServer server = new GameServer();
        System.setProperty("api.testHost", server.start());
        // create() runs onCreate, so the game activity exists before any bridge call.
        Cocos2dxActivity game = Robolectric.buildActivity(Cocos2dxActivity.class).create().get();
        WeChatSupport.appId = "wx0000000000000000";
        WeChatBridge bridge = WeChatSupport.getInstance();

        System.out.println("login()");
        bridge.login();
        System.out.println("getUserInfo() = " + bridge.getUserInfo());
        System.out.println("isWeChatInstalled() = " + bridge.isWeChatInstalled());
        System.out.println("postLevel(3, 120)");
        bridge.postLevel(3, 120);
        System.out.println("withdraw(50)");
        bridge.withdraw(50);
        System.out.println("requestWeChatAuth(), then WeChat approves with code CODE42");
        bridge.requestWeChatAuth();
        // WeChatApp.answer builds the Intent WeChat would send after approval. Creating
        // WXEntryActivity with it runs the approved path, whose result appears as
        // onWechatAuthSuccess with code CODE42.
        Robolectric.buildActivity(WXEntryActivity.class,
                WeChatApp.answer(game, "CODE42", "login", BaseResp.ErrCode.ERR_OK)).create();
        server.stop();
    }
}
