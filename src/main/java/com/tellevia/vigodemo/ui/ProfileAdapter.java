/*
 * Reads the profile list and the current profile's name from DialogueHolder, which reads the file
 * each time, but only in loadProfiles(). The rows therefore show the file as it was at the last
 * reload. The selection is a position, with -1 for none.
 */
package com.tellevia.vigodemo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;

import java.util.List;

/**
 * The stored profiles by user name; the current one is bold and the selected one highlighted.
 */
public class ProfileAdapter extends BaseAdapter {

	private final Context context;
	private List<DialogueConfig> profiles;
	private String currentName;
	/**
	 * A reload keeps this position, so it may then point at another profile, or past the end,
	 * where no row is highlighted.
	 */
	private int selectedPosition = -1;

	public ProfileAdapter(Context context) {
		this.context = context;
		loadProfiles();
	}

	public void loadProfiles() {
		profiles = DialogueHolder.getProfiles();
		DialogueConfig current = DialogueHolder.getConfig();
		currentName = current == null ? null : current.getExternalRef();
		notifyDataSetChanged();
	}

	public void toggleSelection(int position) {
		// Tapping the selected row again clears the selection; tapping another row moves it.
		selectedPosition = selectedPosition == position ? -1 : position;
		notifyDataSetChanged();
	}

	public void clearSelection() {
		selectedPosition = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int position) {
		return profiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(android.R.layout.simple_list_item_1, parent, false));
		String userName = profiles.get(position).getExternalRef();
		row.setText(userName);
		// With no current profile, currentName is null, so every row stays normal, since
		// equals(null) is false.
		row.setTypeface(null, userName.equals(currentName) ? Typeface.BOLD : Typeface.NORMAL);
		row.setBackgroundColor(position == selectedPosition ? context.getResources().getColor(
				R.color.row_selected) : Color.TRANSPARENT);
		return row;
	}
}
