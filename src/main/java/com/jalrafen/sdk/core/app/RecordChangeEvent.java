/*
 * Carries a BoxRecord with a flag telling whether it changed; the record reference is final.
 */
package com.jalrafen.sdk.core.app;

import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;

public class RecordChangeEvent {
	public RecordChangeEvent(BoxRecord r, boolean isChanged) {
		this.record = r;
		this.isChanged = isChanged;
	}
	
	public final BoxRecord record;
	public boolean isChanged;
}
