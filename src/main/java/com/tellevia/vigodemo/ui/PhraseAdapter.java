/*
 * Keeps two lists and a flag for which one is shown, and every count, item and row reads through
 * shownList(). The selection is one Phrase object matched by identity. It survives a list switch
 * but only highlights a row in the list that holds it.
 */
package com.tellevia.vigodemo.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.model.Phrase;

import java.util.List;

/**
 * Lists the phrases or the number prompts, with the selected one highlighted.
 */
public class PhraseAdapter extends BaseAdapter {

	private final List<Phrase> phrases;
	private final List<Phrase> numbers;
	private boolean phraseMode;
	private Phrase selectedPhrase;

	public PhraseAdapter(List<Phrase> phrases, List<Phrase> numbers, boolean phraseMode) {
		this.phrases = phrases;
		this.numbers = numbers;
		this.phraseMode = phraseMode;
	}

	private List<Phrase> shownList() {
		return phraseMode ? phrases : numbers;
	}

	public void switchList(boolean phraseMode) {
		// Does not notify the view, so the rows change only after the caller calls
		// notifyDataSetChanged().
		this.phraseMode = phraseMode;
	}

	/**
	 * Selects the phrase at the position; true when there is one, so it may be used.
	 */
	public boolean select(int position) {
		// A position out of range, such as -1, leaves the selection as it was and returns false.
		if (position < 0 || position >= getCount()) {
			return false;
		}
		selectedPhrase = shownList().get(position);
		notifyDataSetChanged();
		return true;
	}

	public Phrase getSelectedPhrase() {
		return selectedPhrase;
	}

	@Override
	public int getCount() {
		return shownList().size();
	}

	@Override
	public Object getItem(int position) {
		return shownList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given; rows come from simple_list_item_1, which is a
		// TextView.
		TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(
				parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
		Phrase phrase = shownList().get(position);
		row.setText(phrase.getText());
		row.setBackgroundColor(phrase == selectedPhrase ? parent.getResources().getColor(
				R.color.row_selected) : Color.TRANSPARENT);
		return row;
	}
}
