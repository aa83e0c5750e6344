/*
 * Callbacks that Update invokes; most of them run on worker threads.
 */
package com.elsalor.antucontroller;

public interface OnCheckCompleteListener {
    /**
     *
     * 访问出错时调用
     */
    public void onError();

    /**
     * 需要更新时调用
     */
    public void onNeedUpdate();

    /**
     * 不需要更新时调用
     */
    public void onNotNeedUpdate();

    void onInstallError();
}
