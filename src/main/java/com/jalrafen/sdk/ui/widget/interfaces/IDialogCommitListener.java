/*
 * Callback that receives a single string result when a dialog commits.
 */
package com.jalrafen.sdk.ui.widget.interfaces;

public interface IDialogCommitListener
{
    void commit(String result);
}
