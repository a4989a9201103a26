/*
 * Extends ArrayAdapter so each row, built by the base class from the given layout, gets the
 * drawable at its entry's index on its left, and only the row at index checked is ticked.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * Rows for ImageListPreference's dialog: each entry's text beside its image, the stored entry
 * checked.
 */
public class ImageListAdapter extends ArrayAdapter<CharSequence> {
	private final int[] drawableIds;
	private final int checked;

	public ImageListAdapter(Context context, int layout, CharSequence[] entries, int[] drawableIds, int checked) {
		super(context, layout, entries);
		this.drawableIds = drawableIds;
		this.checked = checked;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast needs the layout's root view to be a CheckedTextView.
		CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
		row.setCompoundDrawablesWithIntrinsicBounds(drawableIds[position], 0, 0, 0);
		row.setChecked(position == checked);
		return row;
	}
}
