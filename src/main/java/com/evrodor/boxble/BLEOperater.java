package com.evrodor.boxble;

/**
 * 蓝牙操作接口
 */
public interface BLEOperater {
}
