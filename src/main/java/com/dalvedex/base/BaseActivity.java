/*
 * Base Cocos2d-x activity that keeps the screen on and offers overridable platform hooks for
 * login, logout, payment, data counting and the user center, which by default do nothing or return
 * an empty string. It routes login, IAP-info and logout results back to the native layer through
 * the static methods of ExternalMethods. Subclasses override the hooks, and ExternalMethods
 * reaches them through the current Cocos2d-x context.
 */
package com.dalvedex.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;

//Activity 基类
//包含外部接口函数支持

public abstract class BaseActivity extends Cocos2dxActivity {

    /**
     * Login result codes passed as the type argument of onSignValidateLoginCallback: -1 cancelled,
     * 0 success, 1 failure.
     */
    public static final int LFC_LoginCancel = -1;
    public static final int LFC_LoginSuccess = 0;
    public static final int LFC_LoginFaild = 1;

    protected BaseActivity() {
        super.setEnableVirtualButton(false);
    }

    //父子关联，统一使用
    public static BaseActivity getBaseActivity() {
        // Casts the shared Cocos2d-x context, so this throws ClassCastException if that context is
        // not a BaseActivity.
        return (BaseActivity) BaseActivity.getContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //屏幕常亮
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The keep-screen-on flag is set before the superclass builds the window content.
        super.onCreate(savedInstanceState);

        // ExternalMethods.getContext reads the same Cocos2d-x context as getBaseActivity. If that
        // context is not this instance after super.onCreate, every static forwarder would reach
        // another activity, so an error dialog is shown.
        if (ExternalMethods.getContext() != this) {
            showDialog("Error", "External Context Error");
        }
    }

    public String getUserCenterActivityWithKey() {
        return "";
    }

    public void IntentUserCenterActivityWithKey(final String key) {

    }

    /**
     * Opens url with whatever app handles ACTION_VIEW. Parse or launch failures, such as no
     * matching app, are swallowed, so the call never throws.
     */
    public void openURLInSystemExplorer(final String url) {
        try
        {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            BaseActivity.getContext().startActivity(i);
        }
        catch(Exception e)
        {}
    }

    //通知登录状态改变
    public void androidAccountLoginStatusChanged(String channel, int status, String userName, int parame, String extData, String errorMsg, String loginCheckInfo) {

    }

    public void IntentLoginActivity() {
        // The default login always reports failure (LFC_LoginFaild, 1) with empty fields to the
        // native side.
        onSignValidateLoginCallback("", "", "", "", "", LFC_LoginFaild);
    }

    public void IntentLogoutActivity() {


    }

    public void callAndriodDataCount(String key, String content) {

    }

    public void requireSDKIAPInfo(final String iapCode, final String devOrderInfo) {

    }

    public void IntentPayActivity(final String devOrderId, final String userName, final int type, final String psCode, final String iapItemName, final int numStar, final int price, final String iapInfo) {

    }

    public void androidExitGame() {
        // Ends the whole process with status 0, without going through the remaining activity
        // lifecycle callbacks.
        System.exit(0);
    }

    public String getPlatformIapParamWithCode(final String iapCode, int psType) {
        return "";
    }

    public String getLoginSignValidateMode() {
        return "";
    }

    public void onAndroidUserTryLogout() {

    }

    /**
     * Static forwarders into the native methods of ExternalMethods, so subclasses can report
     * results without referring to that class.
     */
    public static void onSignValidateLoginCallback(final String sf, final String s, final String mark, final String slat, final String slong, final int type) {
        ExternalMethods.onSignValidateLoginCallback(sf, s, mark, slat, slong, type);
    }

    public static void onRequestIapInfoCallback(final int msg ) {
        ExternalMethods.onRequestIapInfoCallback(msg);
    }

    public static void tryLogoutServerConnection() {
        ExternalMethods.tryLogoutServerConnection();
    }
}
