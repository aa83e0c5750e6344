/*
 * Holds the Handler message codes that Update uses.
 */
package com.elsalor.antucontroller;

public interface CommanType {
    /**
     * 检测是否需要更新
     */
    public static final int CHECK_UPDATE = 1;
}
