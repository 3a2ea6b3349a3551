package com.evrodor.boxble;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
