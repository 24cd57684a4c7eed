/*
 * Callback that reports a yes-or-no choice through onSelection.
 */
package com.talbeto.twit.tv;

public interface DialogContract {
    public void onSelection(boolean allow);
}
