/*
 * Runs on the UI thread after each audio buffer: refreshes the meter except while processing and,
 * when idle, not capturing and the noise-threshold preference is on, gates the mic button by
 * level.
 */
package com.tellevia.vigodemo.fragment;

import com.tellevia.vigodemo.service.AppPrefs;

class VolumeUpdater implements Runnable {
    final VoiceFragment fragment;

    VolumeUpdater(VoiceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.state != fragment.STATE_PROCESSING) {
            fragment.updateVolumeIndicators();
        }

        if (fragment.state == fragment.STATE_IDLE && AppPrefs.getNoiseThreshold() && !fragment.capturing) {
            fragment.updateMicButton();
        }
    }
}
