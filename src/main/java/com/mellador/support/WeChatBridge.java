/*
 * Declares the calls WeChatSupport implements: login, install check, cached user info, withdrawal,
 * WeChat auth request and level reporting.
 */
package com.mellador.support;

public interface WeChatBridge {
    public void login();
    public boolean isWeChatInstalled();
    public String getUserInfo();
    public void withdraw(int amount);
    public void requestWeChatAuth();
    public void postLevel(int level, int coin);
}
