/*
 * One medication plan sent to the box. It holds counters and a loop length as ints, plus up to
 * four reminder times that setTimes turns from "yyyy-MM-dd HH:mm" text into epoch seconds.
 */
package com.evrodor.boxble.order.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 单条服药计划模型
 */

public class BoxDrugPlan {
    /**
     * Static and shared by all plans. Parsing uses the device's default time zone, so the same
     * text gives different seconds in different zones.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private int planId;
    private int itemId;
    private int recordCount;
    private int mdctDays;
    private int loopTime;
    private int frequency;
    /**
     * Defaults to 0 unless setCustomAudioIndex is called.
     */
    private int customAudioIndex = 0;
    private List<Integer> times;


    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }


    public void setMdctDays(int mdctDays) {
        this.mdctDays = mdctDays;
    }

    public void setLoopTime(int loopTime) {
        this.loopTime = loopTime;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getCustomAudioIndex() {
        return customAudioIndex;
    }

    public void setCustomAudioIndex(int customAudioIndex) {
        this.customAudioIndex = customAudioIndex;
    }

    public List<Integer> getTimes() {
        return times;
    }

    public void setTimes(List<String> times) {
        this.times = toTimestamps(times);
    }

    /**
     * Scales loopTime by 24, so 7 gives 168.
     */
    public int getLoopHours() {
        return loopTime * 24;
    }


    /**
     * Always returns exactly four entries. Missing slots are 0 and times beyond the fourth are
     * ignored, so two inputs give [t1, t2, 0, 0].
     */
    private ArrayList<Integer> toTimestamps(List<String> times) {
        ArrayList<Integer> timestamps = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            // Milliseconds are divided by 1000 and cast to int, which holds epoch seconds only up
            // to Integer.MAX_VALUE.
            timestamps.add(i < times.size() ? (int) (parseTime(times.get(i)) / 1000) : 0);
        }

        return timestamps;
    }

    /**
     * A string that fails to parse yields 0 after the stack trace is printed. A bad time therefore
     * looks the same as an empty slot in the list.
     */
    public long parseTime(String time) {
        long timeLong=0;
        try{
            timeLong = dateFormat.parse(time).getTime();
        }catch(ParseException e){
            e.printStackTrace();
        }
        return timeLong;
    }

    @Override
    public String toString() {
        return "BoxDrugPlan{" +
                "planId=" + planId +
                ", itemId=" + itemId +
                ", recordCount=" + recordCount +
                ", mdctDays=" + mdctDays +
                ", loopTime=" + loopTime +
                ", frequency=" + frequency +
                ", customAudioIndex=" + customAudioIndex +
                ", times=" + times +
                '}';
    }
}
