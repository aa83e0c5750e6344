/*
 * Hides the on-screen keyboard for the given activity's window.
 */
package com.elsalor.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class commonUtils {
    public commonUtils(){}

    public static void hideKeyboard(Activity context){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token identifies the activity's window, and flag 0 requests no extra
        // conditions on hiding.
        imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(),0);
    }
}
