/*
 * Forwards a tap on a list row to PhrasePickerFragment.updateNextButtonState, reaching the
 * fragment through the PhraseLoadTask that installed this listener.
 */
package com.tellevia.vigodemo.fragment;

import android.view.View;
import android.widget.AdapterView;

class PhraseItemClickListener implements AdapterView.OnItemClickListener {

    final PhraseLoadTask task;

    PhraseItemClickListener(PhraseLoadTask task) {
        this.task = task;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        task.fragment.updateNextButtonState(position);
    }

}
