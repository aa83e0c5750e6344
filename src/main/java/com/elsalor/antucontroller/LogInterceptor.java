/*
 * OkHttp interceptor that writes the method and URL before the call, then the status and the start
 * of the body after it, through WriteLog.
 */
package com.elsalor.antucontroller;

import com.elsalor.utils.WriteLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its answer, and passes both on unchanged.
 */
public class LogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Logged before proceeding, so the request still appears when the call then throws.
        WriteLog.writeLogs("LogInterceptor.request:" + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        // peekBody copies at most 64 KiB without consuming the body, so the caller can still read
        // it in full; longer bodies are cut short only in the log.
        WriteLog.writeLogs("LogInterceptor.response:" + response.code() + " " + response.peekBody(64 * 1024).string());
        return response;
    }
}
