package com.elsalor.antucontroller;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequest {
    /**
     * GETs the url with the given User-Agent and returns the body; an empty string when the
     * request fails.
     */
    public static String httpget(String url, String ua) {
        Request request = new Request.Builder().url(url).header("User-Agent", ua).build();
        // A new client per call with no LogInterceptor. execute() blocks, so call this off the
        // main thread.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
