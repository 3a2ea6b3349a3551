/*
 * Collects BoxRecord entries under one date string, alongside public open and not-open counters
 * and an expanded flag that callers read and write directly.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BoxRecordGroup {
    public int openItemCount = 0;
    public int notOpenItemCount = 0;
    public ArrayList<BoxRecord> mlist = new ArrayList<>();
    public String date;
    public boolean isExpaned;

    public BoxRecordGroup(String date) {
        this.date = date;
    }


    public List<BoxRecord> getList() {

        return mlist;
    }

    public void add(BoxRecord record) {

        mlist.add(record);
    }

    public void remove(BoxRecord record) {

        mlist.remove(record);
    }

    public void sort() {
        // Orders by BoxRecord's reverse comparator; isLastRecord checks whatever ends the list, so
        // its answer depends on whether this ran after the last add.
        Collections.sort(mlist, BoxRecord.getRecordComparetorReverse());
    }

    public boolean isLastRecord(BoxRecord record) {
        // Needs a non-empty list; on an empty one get(-1) throws IndexOutOfBoundsException.
        BoxRecord lastRecord = mlist.get(mlist.size() - 1);
        return lastRecord.equals(record);
    }

    public boolean hasUnreadRecord() {
        // Scans from the end and stops at the first unread record; an empty list returns false.
        for (int i = mlist.size() - 1; i >= 0; i--) {
            BoxRecord record = mlist.get(i);
            if (record.isUnread()) {
                return true;
            }
        }
        return false;
    }
}
