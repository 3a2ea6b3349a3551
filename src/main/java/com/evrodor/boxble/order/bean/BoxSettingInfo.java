package com.evrodor.boxble.order.bean;

/**
 * 绑定成功时药盒回复的设置信息
 */
public class BoxSettingInfo {
    //声音开关
    private int audioSwitcher;
    //常规提醒间隔
    private int normalInterval;
    //服药前提醒时间
    private int earlyTime;
    //服药后延迟时间
    private int delayTime;
    //声音提示间隔
    private int remindInterval;

    public BoxSettingInfo(int audioSwitcher, int normalInterval, int earlyTime, int delayTime, int remindInterval) {
        this.audioSwitcher = audioSwitcher;
        this.normalInterval = normalInterval;
        this.earlyTime = earlyTime;
        this.delayTime = delayTime;
        this.remindInterval = remindInterval;
    }

    public int getAudioSwitcher() {
        return audioSwitcher;
    }

    public int getNormalInterval() {
        return normalInterval;
    }

    public int getEarlyTime() {
        return earlyTime;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public int getRemindInterval() {
        return remindInterval;
    }

    @Override
    public String toString() {
        return "BoxSettingInfo{" +
                "audioSwitcher=" + audioSwitcher +
                ", normalInterval=" + normalInterval +
                ", earlyTime=" + earlyTime +
                ", delayTime=" + delayTime +
                ", remindInterval=" + remindInterval +
                '}';
    }
}
