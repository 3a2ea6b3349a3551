/*
 * Two entry points for attaching an empty-state view, one public and one internal.
 */
package com.jalrafen.sdk.ui.widget.library.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
    public void setEmptyView(View emptyView);
    public void setEmptyViewInternal(View emptyView);
}
