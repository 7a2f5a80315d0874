package com.tellevia.vigodemo.fragment;

import com.tellevia.vigodemo.service.AppPrefs;

/**
 * Runs on the UI thread and reads fields the recording thread writes, with no locking.
 */
class VolumeUpdater implements Runnable {
    final VoiceFragment fragment;

    VolumeUpdater(VoiceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // 2: processing the recorded phrase
        if (fragment.state != 2) {
            fragment.updateVolumeIndicators();
        }

        // 0: waiting for the user to start recording
        if (fragment.state == 0 && AppPrefs.getNoiseThreshold() && !fragment.capturing) {
            fragment.updateMicButton();
        }
    }
}
