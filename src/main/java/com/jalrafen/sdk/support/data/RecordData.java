/*
 * Wraps one BoxRecord in a public field, which stays null after construction.
 */
package com.jalrafen.sdk.support.data;

import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;

public class RecordData {
    public BoxRecord mRecord;

    public RecordData() {

    }

}
