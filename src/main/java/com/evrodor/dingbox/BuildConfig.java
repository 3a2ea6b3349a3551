package com.evrodor.dingbox;

public final class BuildConfig {
}
