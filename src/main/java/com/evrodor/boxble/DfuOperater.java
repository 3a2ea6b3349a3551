package com.evrodor.boxble;

/**
 * ota 操作接口
 */
public interface DfuOperater {
}
