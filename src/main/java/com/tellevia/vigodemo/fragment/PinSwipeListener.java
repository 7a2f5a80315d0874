/*
 * Callback through which PinSwipeFragment reports whether the PIN or pattern step succeeded.
 */
package com.tellevia.vigodemo.fragment;

public interface PinSwipeListener {

    public void onFinished(boolean success);

}
