// Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here): a plain Activity
// with only the members the game's Java code calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sContext = null;

    /** The running game activity, set once its onCreate ran. */
    public static Context getContext() {
        return sContext;
    }

    /** The engine's choice of showing the navigation buttons; the stand-in has no window to change. */
    public void setEnableVirtualButton(boolean value) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void showDialog(String title, String message) {
        // Shown directly here; cocos2d-x posts it to its handler.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Ok", null).show();
    }
}
