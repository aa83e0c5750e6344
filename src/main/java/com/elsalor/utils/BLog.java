/*
 * Writes debug messages to the Android log under the tag "info".
 */
package com.elsalor.utils;

import android.util.Log;

public class BLog {
    private BLog(){

    }


    /**
     * Each call builds a new instance through the nested class.
     */
    public static BLog getInstance(){
        return InnerClass.create();
    }


    private static final class InnerClass{
        public static BLog create(){
            return new BLog();
        }
    }



    public void d(String msg) {
        // Concatenating with an empty string logs a null message as "null".
        Log.d("info", "" + msg);
    }
}
