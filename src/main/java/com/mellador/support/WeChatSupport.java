/*
 * Implements the bridge by calling the backend through ApiUrl and reporting each result to a
 * Cocos2d-x JavaScript context by calling a named function such as onWithdrawCompletion. login()
 * runs authorize() on the UI thread, which sends the device id; on success it caches the returned
 * token and the raw response, and later requests pick the token up through RequestBuilder. All
 * callers share static state: the activity, set through setActivity or found by reflection into
 * Unity or Cocos2d-x, the lazily created WeChat API object, and the debug flag that also selects
 * the test host.
 */
package com.mellador.support;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeChatSupport implements WeChatBridge {

    /**
     * Defaults to true; read by log() and by RequestBuilder.getHost().
     */
    public static boolean debugEnabled = true;
    private static IWXAPI wxApi;
    public static String appId = "";
    public static String version = "1.0.0";

    @Override
    public void login() {
        // Returns quietly when no activity is set and neither engine lookup finds one.
        if (activity == null)
            if (getActivity() == null)
                return;
        getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // An empty code means authorize sends no code parameter, only the device id.
                authorize("");
            }
        });
    }

    @Override
    public boolean isWeChatInstalled() {
        if (getWxApi() != null) {
            return getWxApi().isWXAppInstalled();
        }
        return false;
    }

    @Override
    public String getUserInfo() {
        return PrefUtils.getString(PrefUtils.USERINFO_CACHE_KEY, "");
    }

    @Override
    public void withdraw(int amount) {
        String resp = new ApiUrl.RequestBuilder("/index.php/api/my_dog/Withdraw")
                .addParam("amount", "" + amount)
                .sign()
                .encrypt()
                .build()
                .request();
        // An empty response makes toJsArgument return an empty string, so the callback is called
        // with no argument.
        log("withdraw resp===" + resp);
        evaluateJs("onWithdrawCompletion(" + toJsArgument(resp) + ")");
    }

    @Override
    public void requestWeChatAuth() {
        if (getWxApi() == null)
            return;
        final SendAuth.Req req = new SendAuth.Req();
        // Requests the user-info scope, and the state value login comes back with the WeChat
        // response.
        req.scope = "snsapi_userinfo";
        req.state = "login";
        getWxApi().sendReq(req);
    }

    @Override
    public void postLevel(int level, int coin) {
        String resp = new ApiUrl.RequestBuilder("/index.php/api/my_dog/Update_level")
                .addParam("level", "" + level)
                .addParam("coin", "" + coin)
                .sign()
                .encrypt()
                .build()
                .request();
        log("post level resp===" + resp);
        evaluateJs("onPostLevelCompletion(" + toJsArgument(resp) + ")");
    }

    public void authorize(String code) {
        ApiUrl.RequestBuilder builder = new ApiUrl.RequestBuilder("/index.php/api/my_dog/Android_auth");
        if (!TextUtils.isEmpty(code))
            builder.addParam("code", code);

        // The device id is sent under the mac key; getDeviceId shows how it is derived.
        builder.addParam("mac", getDeviceId());
        builder.sign();

        builder.encrypt();
        String resp = builder.build().request();

        if (!TextUtils.isEmpty(resp)) {
            log("login resp===" + resp);

            try {
                JSONObject json = new JSONObject(resp);
                // getInt throws when c is missing or not numeric, which the catch below reports as
                // json exception.
                if (json.getInt("c") == 0) {
                    evaluateJs("onWechatAuthSuccess(" + json.toString() + ")");

                    JSONObject d = json.getJSONObject("d");
                    // Only a non-empty token replaces the cached one, and the whole raw response
                    // is cached as the user info that getUserInfo returns.
                    if (!TextUtils.isEmpty(d.getString("token"))) {
                        PrefUtils.saveString(PrefUtils.TOKEN_CACHE_KEY, d.getString("token"));
                    }

                    PrefUtils.saveString(PrefUtils.USERINFO_CACHE_KEY, resp);

                } else {
                    // An empty m becomes an empty message; a missing m throws and is reported as
                    // json exception.
                    evaluateJs("onWechatAuthCompletion(" + JSONObject.quote(TextUtils.isEmpty(json.getString("m")) ? "" : json.getString("m")) + ")");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                evaluateJs("onWechatAuthCompletion(" + JSONObject.quote("json exception") + ")");
            }
        } else {
            evaluateJs("onWechatAuthCompletion(" + JSONObject.quote("unknown") + ")");
        }
    }

    private static String toJsArgument(String resp) {
        // Objects and arrays pass through as JavaScript literals, and anything else, such as a
        // number or bare text, becomes a quoted string, so 42 turns into "42".
        if (TextUtils.isEmpty(resp))
            return "";
        try {
            Object value = new JSONTokener(resp).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray)
                return value.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSONObject.quote(resp);
    }

    public static IWXAPI getWxApi()
    {
        if (activity == null)
            if (getActivity() == null)
                return null;

        // Created once and cached, so appId must be set before the first call; later changes to
        // appId have no effect.
        if (wxApi == null)
        {
            wxApi =  WXAPIFactory.createWXAPI(activity, appId, true);
            wxApi.registerApp(appId);
        }
        return wxApi;
    }

    private static Activity activity;
    private static WeChatSupport instance;
    /**
     * Synchronized so that concurrent first calls still share one instance.
     */
    public static synchronized WeChatSupport getInstance() {
        if (instance == null)
            instance = new WeChatSupport();
        return instance;
    }

    public static void setActivity(Activity act) {
        // Setting the activity directly skips both reflective lookups in getActivity.
        activity = act;
    }

    public static Activity getActivity() {
        // Tries Unity's static currentActivity first, then the private Cocos2d-x sContext;
        // whichever is found is cached, and null comes back when neither exists.
        if (activity == null) {
            try {
                Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = clazz.getDeclaredField("currentActivity");
                activity = (Activity)field.get(clazz);
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        if (activity == null) {
            try {
                Class<?> clazz = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
                Field field = clazz.getDeclaredField("sContext");
                field.setAccessible(true);
                activity = (Activity)field.get(clazz);
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return activity;
    }


    public static String getDeviceId() {
        // Starts with 35 and adds one digit per Build field, the field's length mod 10; a
        // 7-character BOARD adds 7, and the 13 fields give a 15-character string.
        String m_szDevIDShort = "35" + (Build.BOARD.length()%10) + (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10);
        String serial = getSerialNumber();
        // The placeholder serial means getSerialNumber failed; in that case, or when the platform
        // reports unknown, ANDROID_ID is used if it is non-empty.
        if (("serial".equals(serial) || Build.UNKNOWN.equals(serial)) && getActivity() != null) {
            String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId))
                serial = androidId;
        }
        // Each hashCode is an int widened to long for one UUID half, so the id stays the same as
        // long as the Build values and the serial do.
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

    }

    public static String getSerialNumber() {
        String ret = "serial";
        try {
            // On P and later, getSerial throws SecurityException without phone-state permission,
            // which is caught below; N and earlier read ro.serialno through SystemProperties by
            // reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ret = Build.getSerial();
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                ret = Build.SERIAL;
            } else {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                ret = (String) get.invoke(c, "ro.serialno");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure leaves the placeholder serial that getDeviceId checks for.
        return ret;
    }

    private void evaluateJs(final String js) {
        if (activity == null)
            if (getActivity() == null)
                return;

        log("callback===" +js);

        try {
            // Finds the Cocos2d-x context and JavaScript bridge by reflection, then posts the
            // script to runOnGLThread so evalString runs on the engine's GL thread; evalString is
            // static, hence the null target.
            Class<?> clazz = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Field field = clazz.getDeclaredField("sContext");
            field.setAccessible(true);
            final Object context = field.get(clazz);

            final Method evalMethod = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge").getMethod("evalString", String.class);

            Method m = clazz.getDeclaredMethod("runOnGLThread", Runnable.class);
            m.invoke(context, new Runnable() {
                @Override
                public void run() {
                    try {
                        evalMethod.invoke(null, js);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Any reflection failure is only printed, and the callback is dropped.
            e.printStackTrace();
        }
    }
    public static void log(String msg) {
        // Uses Log.e even for ordinary messages, and logs only while debugEnabled is set.
        if (debugEnabled)
            Log.e("WeChatSupport", msg);
    }
}
