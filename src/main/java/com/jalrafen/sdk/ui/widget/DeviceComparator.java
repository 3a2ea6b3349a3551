package com.jalrafen.sdk.ui.widget;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

import java.util.Comparator;

public class DeviceComparator implements Comparator<MemoBoxDeviceEntity> {

    @Override
    public int compare(MemoBoxDeviceEntity lhs, MemoBoxDeviceEntity rhs) {
        // App virtual boxes sort ahead of the others; two boxes of the same kind compare equal.
        return lhs.isAppVirtualBox() == rhs.isAppVirtualBox() ? 0 : (lhs.isAppVirtualBox() ? -1 : 1);
    }

    @Override
    public boolean equals(Object object) {
        return false;
    }
}
