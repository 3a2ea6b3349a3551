/*
 * Maps a device entity to the one to use. Non-seven-day devices pass through unchanged, while a
 * seven-day box is either wrapped in a set entity or dropped as null, which callers must check
 * for.
 */
package com.jalrafen.sdk.memobox.bledevice;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;

public class MemoBoxDeviceFactory {
    // Seven-day boxes are only created for the first weekday (or when no status is known yet); otherwise null
    public static MemoBoxDeviceEntity getMemoBoxDevice(MemoBoxDeviceEntity orgDevice) {
        MemoBoxDeviceEntity memoBoxDeviceEntity = orgDevice;
        if (memoBoxDeviceEntity.isSevenDayBox()) {
            boolean add = true;
            // With no status info the weekday is unknown, so the box is still wrapped. For
            // example, weekday 3 returns null, while weekday 1 wraps.
            if (memoBoxDeviceEntity.getDeviceStatusInfo() != null) {
                if (memoBoxDeviceEntity.getDeviceStatusInfo().getMiniSevenStatusEntry().getWeekday() != 1) {
                    add = false;
                }
            }
            if (add) {
                memoBoxDeviceEntity = new MemoBoxSevenSetDeviceEntity(orgDevice);
            } else {
                memoBoxDeviceEntity = null;
            }
        }

        return memoBoxDeviceEntity;
    }
}
