/*
 * WeChat answers through this activity. onCreate hands the Intent to the SDK's API object, which
 * calls back onResp, and then the activity finishes without showing anything. Only a SendAuth
 * answer with ERR_OK and state "login" passes its code to WeChatSupport.authorize. Cancels, errors
 * and other states are dropped.
 */
package com.mellador.support.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.mellador.support.WeChatSupport;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this activity with its answer to requestWeChatAuth().
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatSupport.getWxApi().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The state must be "login", matching what the tests pass to WeChatApp.answer. The same
        // answer with any other state does nothing.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK
                && "login".equals(((SendAuth.Resp) resp).state)) {
            WeChatSupport.getInstance().authorize(((SendAuth.Resp) resp).code);
        }
    }
}
