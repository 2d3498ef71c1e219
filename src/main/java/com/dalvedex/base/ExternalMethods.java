/*
 * Static bridge between the game engine and the running activity. Each method looks up the current
 * activity through the Cocos2d-x context, casts it to BaseActivity, and then either calls one of
 * its overridable hooks or answers from Android system services. Device queries (model, package,
 * storage paths, language, network, orientation) return an empty string or a default code when
 * data is absent. The three native methods at the end carry login, IAP-info and logout results the
 * other way, and BaseActivity's static forwarders reach them.
 */
package com.dalvedex.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ExternalMethods {

    private static final String	TAG	= "ExternalMethods";
    public ExternalMethods(){}

    /**
     * Almost every method goes through this lookup, so all of them assume the Cocos2d-x context is
     * a BaseActivity; otherwise the cast throws.
     */
    public static BaseActivity getContext() {
        return (BaseActivity) Cocos2dxActivity.getContext();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static void setAppAccountValidateLevel(int level) {
    }

    public static void openURLInSystemExplorer(final String url) {
        getContext().openURLInSystemExplorer(url);
    }

    /**
     * Renders the full trace into a string. toString is taken before the finally block closes the
     * PrintWriter.
     */
    public static String getStackTrace(Throwable throwable) {
        final Writer   writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        try         {
            throwable.printStackTrace(printWriter);
            return writer.toString();
        }
        finally     {
            printWriter.close();
        }
    }

    /**
     * Any exception during the lookup yields an empty string rather than propagating.
     */
    public static String getAppPackageName() {
        try {
            return getContext().getPackageName();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Reads versionName from the app's own PackageInfo. A missing package or any other exception
     * returns an empty string.
     */
    public static String getAppPackageVersion() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * getExternalFilesDir returns null when shared storage is not available, and that case becomes
     * an empty string.
     */
    public static String getAppExternalFilesPath() {
        File appFiles = getContext().getExternalFilesDir(null);
        if (appFiles == null) {
            return "";
        }
        return appFiles.getPath();
    }

    /**
     * The app files check works as an availability test. If the app-specific directory is
     * unavailable, the root is not reported either. Otherwise the top-level external storage
     * directory path is returned.
     */
    public static String getAppExternalRootPath() {
        if(getAppExternalFilesPath().isEmpty()) {
            return "";
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getAppLoginSignValidateMode() {
        return getContext().getLoginSignValidateMode();
    }

    public static void ActivatePayActivity(final String devOrderId, final String userName, final int type, final String psCode, final String iapItemName, final int numStar, final int price, final String iapInfo) {
        getContext().IntentPayActivity(devOrderId, userName, type, psCode, iapItemName,numStar,price,iapInfo);
    }

    public static void activateLoginActivity() {
        getContext().IntentLoginActivity();
    }

    public static void activateLogoutActivity() {
        getContext().IntentLogoutActivity();
    }

    public static void callBackgroundDataCount(final String key, final String content) {
        getContext().callAndriodDataCount(key, content);
    }

    public static void onAccountLoginStatusChanged(final String channel, final int status, final String userName, int parame, final String extData, final String errorMsg, final String loginCheckInfo) {
        getContext().androidAccountLoginStatusChanged(channel, status, userName, parame, extData, errorMsg, loginCheckInfo);
    }

    public static void requireIAPInfo(final String iapCode, final String devOrderInfo) {
        getContext().requireSDKIAPInfo(iapCode, devOrderInfo);
    }

    /**
     * Returns the ISO language code of the current configuration locale, for example "en" for
     * English.
     */
    public static String getAppSystemLocalLanguage() {
        Locale locale = getContext().getResources().getConfiguration().locale;
        return locale.getLanguage();
    }

    public static String getIapParamWithCode(final String iapCode, int psType) {
        return getContext().getPlatformIapParamWithCode(iapCode, psType);
    }

    public static String fetchUserCenterKeyContentList() {
        return getContext().getUserCenterActivityWithKey();
    }

    public static void activateUserCenterActivityWithKey(final String key) {
        getContext().IntentUserCenterActivityWithKey(key);
    }

    /**
     * Returns an empty string for every key, without consulting any activity hook.
     */
    public static String fetchUserCenterStatusWithKey(final String key) {
        return "";
    }

    /**
     * Returns the active network's type name, such as "WIFI" or "MOBILE". An empty string means
     * there is no connectivity service or no active network.
     */
    public static String getSystemNetworkMainStatus() {
        Object systemService = getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(systemService == null) {
            return "";
        }

        NetworkInfo info = ((ConnectivityManager) systemService).getActiveNetworkInfo();
        if (info == null) {
            return "";
        }
        return info.getTypeName();
    }

    /**
     * Same lookup as getSystemNetworkMainStatus, but returns the subtype name, for example "LTE"
     * on mobile data.
     */
    public static String getSystemNetworkSubStatus() {
        Object systemService = getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(systemService == null) {
            return "";
        }

        NetworkInfo info = ((ConnectivityManager) systemService).getActiveNetworkInfo();
        if (info == null) {
            return "";
        }
        return info.getSubtypeName();
    }

    public static void onUserTryLogout() {
        getContext().onAndroidUserTryLogout();
    }

    public static void platformExitGame() {
        getContext().androidExitGame();
    }

    /**
     * Engine orientation codes are 0 landscape, 1 portrait, 2 reverse landscape and 3 reverse
     * portrait. Any other value leaves the requested orientation unchanged.
     */
    public static void resetDeviceOrientation(int orientation) {
        switch (orientation) {
            case 0: // landscape
                getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 1: // Portrait
                getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2: // reverse landscape
                getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 3: // Reverse Portrait
                getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default:
                break;
        }
    }

    /**
     * Inverse of resetDeviceOrientation, based on the requested orientation rather than the
     * physical one. Any value outside the four fixed ones, such as unspecified or sensor-driven,
     * is reported as 0, the same as landscape.
     */
    public static int getDeviceOrientation() {
        int orientation = getContext().getRequestedOrientation();
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return 0;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return 1;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return 2;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Always reports 0.
     */
    public static int callThirdPartyBackLayer() {
        return 0;
    }

    /**
     * Native entry points. Calling one before the native library that defines it is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void onSignValidateLoginCallback(final String sf, final String s, final String mark, final String slat, final String slong, final int type);

    public static native void onRequestIapInfoCallback(final int msg);

    public static native void tryLogoutServerConnection();
}
