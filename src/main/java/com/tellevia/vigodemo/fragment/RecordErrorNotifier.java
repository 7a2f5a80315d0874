/*
 * Shows a short toast on the UI thread saying the microphone could not be prepared, posted by
 * AudioRecorderTask after its retries run out.
 */
package com.tellevia.vigodemo.fragment;

import android.widget.Toast;

import com.tellevia.vigodemo.R;

class RecordErrorNotifier implements Runnable {
    final AudioRecorderTask task;

    RecordErrorNotifier(AudioRecorderTask task) {
        this.task =task;
    }

    @Override
    public void run() {
        // By the time this runs the fragment may be detached, and then nothing is shown.
        if (task.fragment.getActivity() != null) {
            Toast.makeText(task.fragment.getActivity(),
                    task.fragment.getString(R.string.error_preparing_device_mic),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
