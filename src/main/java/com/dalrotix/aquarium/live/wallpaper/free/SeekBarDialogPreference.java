/*
 * Stores an int preference edited in a dialog. The default comes from the XML attribute,
 * onSetInitialValue loads the stored or default value, and onBindDialogView puts it on the SeekBar
 * each time the dialog opens. onDialogClosed saves the new position only on OK, and only when the
 * change listener accepts it.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A dialog preference holding a SeekBar; OK stores its position as an int.
 */
public class SeekBarDialogPreference extends DialogPreference {
	private SeekBar seekBar;
	private int value;

	public SeekBarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.seekbar_dialog);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the field's current value (0 at first) is the fallback if nothing is
		// stored.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		seekBar = view.findViewById(R.id.seekbar);
		seekBar.setProgress(value);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && callChangeListener(seekBar.getProgress())) {
			value = seekBar.getProgress();
			persistInt(value);
		}
	}
}
