package com.evrodor.boxble;

/**
 * 蓝牙扫描接口
 */
public interface BLEScaner {
}
