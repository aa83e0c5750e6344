/*
 * Runs tasks on one cached thread pool, created when the class loads, which starts threads on
 * demand and reuses idle ones.
 */
package com.elsalor.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {
    private final static ExecutorService cachedThreadPool;

    static {
        cachedThreadPool = Executors.newCachedThreadPool();
    }

    public static void execute(Runnable runnable){
        cachedThreadPool.execute(runnable);
    }

    public static void submit(Runnable runnable){
        // The returned Future is discarded, so a task's exception is kept there rather than
        // surfacing.
        cachedThreadPool.submit(runnable);
    }
}
