/*
 * Reads 16-bit mono PCM from the microphone on a background thread for as long as the fragment's
 * recording flag stays set. It works through fields it shares with VoiceFragment. Each buffer's
 * peak sets volumeLevel and posts volumeUpdater to the UI thread. While capturing is set, each
 * sample is written as one encoded byte until captureDeadline passes, and the bytes are then
 * handed over as audioData through onCaptureFinished. A failure releases the recorder and restarts
 * the task on a new thread while retries remain.
 */
package com.tellevia.vigodemo.fragment;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.tellevia.vigodemo.service.AppPrefs;
import com.tellevia.vigodemo.service.IntByteEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

class AudioRecorderTask implements Runnable {
    final VoiceFragment fragment;

    AudioRecorderTask(VoiceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            // Cannot run on UI thread

            double maxShort = Math.pow(2, Short.SIZE) - 1;
            maxShort /= 2;

            int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // The size passed to AudioRecord is kept at no less than 800 even when the device
            // minimum is smaller.
            if (bufferSize < 800) {
                bufferSize = 800;
            }

            fragment.recording = true;

            // With the noise-cancellation preference on, the MIC source is used; otherwise
            // VOICE_RECOGNITION is used.
            fragment.audioRecorder = new AudioRecord(
                    AppPrefs.getNoiseCancellation() ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
            );

            // At 8000 Hz, 800 samples hold 100 ms of audio per read.
            short[] audioBuffer = new short[800];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            fragment.audioRecorder.startRecording();
            int bytesRead;
            // The clock is refreshed only after a whole buffer, so every sample in a buffer is
            // checked against the same time, and the deadline can be noticed up to one buffer
            // late.
            long currentCaptureTime = System.currentTimeMillis();

            while (fragment.recording) {
                // read returns the count of shorts it filled, or a negative error code; a negative
                // count skips the loop below and leaves the peak at zero.
                bytesRead = fragment.audioRecorder.read(audioBuffer, 0, 800);
                double bufferMaxPcm = 0.0;

                for (int i = 0; i < bytesRead; i++) {
                    bufferMaxPcm = Math.max(Math.abs(audioBuffer[i]), bufferMaxPcm);

                    if (fragment.capturing) {
                        if (currentCaptureTime < fragment.captureDeadline) {
                            dos.writeByte(IntByteEncoder.encode(audioBuffer[i]));
                        }
                        else {
                            // On the first sample past the deadline, the collected bytes become
                            // audioData before onCaptureFinished posts the submit, and new streams
                            // are started for the next capture; once capturing is false, the rest
                            // of this buffer is only measured.
                            fragment.audioData = baos.toByteArray();
                            baos.flush();
                            baos = new ByteArrayOutputStream();
                            dos.flush();
                            dos = new DataOutputStream(baos);
                            fragment.capturing = false;
                            fragment.onCaptureFinished();
                        }
                    }
                }

                currentCaptureTime = System.currentTimeMillis();
                // Example: a peak of 16384 gives 16384 / 32767.5 * 5.9 ≈ 2.95, truncated to 2; the
                // largest magnitude, 32768 from -32768, gives 5.
                int internalVolume = (int)(bufferMaxPcm / maxShort * 5.9);

                // The level rises at once but falls by only one per buffer, so the meter drops
                // from 5 to 0 over five reads.
                if (internalVolume < fragment.volumeLevel) {
                    fragment.volumeLevel -= 1;
                }
                else {
                    fragment.volumeLevel = internalVolume;
                }

                if (fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(fragment.volumeUpdater);
                }
            }

            // Reached once onPause or onDetach clears recording; stop is skipped if the recorder
            // is already stopped.
            if (fragment.audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                fragment.audioRecorder.stop();
            }

            fragment.audioRecorder.release();
            fragment.audioRecorder = null;
        } catch (Exception e) {
            Log.d("RecordAudio", "Exception in recordAudio", e);

            // A recorder made before the failure is released, so a retry does not hold a second one.
            if (fragment.audioRecorder != null) {
                fragment.audioRecorder.release();
                fragment.audioRecorder = null;
            }

            // Each failure spends one of the fragment's retries: after a 500 ms pause a new thread
            // runs a fresh task, and once none remain a toast is posted if an activity is still
            // attached.
            if (fragment.retriesLeft > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException iex) {
                }
                fragment.startAudioThread();
                fragment.retriesLeft--;
            }
            else if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(new RecordErrorNotifier(this));
            }
        }
    }
}
