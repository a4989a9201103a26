/*
 * A list preference that keeps one drawable resource id per entry and shows entries with images
 * through ImageListAdapter. The constructor resolves those ids from a string array of resource
 * paths named in the styled attributes.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Preference to allow selecting from a list including an image next to the
 * entry value.
 */
public class ImageListPreference extends ListPreference {
    private int[] drawableIds = null;

    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
        // Takes the string array resource whose id is stored at the last index of the attributes
        // read for this preference.
        String[] keys = context.getResources().getStringArray(a.getResourceId(a.getIndexCount() - 1, -1));
        drawableIds = new int[keys.length];
        
        for (int i = 0; i < keys.length; i ++) {
        	// resource paths like "res/drawable/name.png" -> "name"
        	String drawableStr = keys[i].substring(keys[i].indexOf('/') + 1, keys[i].lastIndexOf('.'));
            drawableIds[i] = context.getResources().getIdentifier(drawableStr, null, context.getPackageName());
        }

        a.recycle();
    }



    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // When nothing is stored yet, the dialog marks the entry whose value is "1" as checked.
        String defaultValue = "1";

        int check = this.findIndexOfValue(getSharedPreferences().getString(getKey(), defaultValue));

        builder.setAdapter(
            new ImageListAdapter(getContext(), R.layout.listitem, getEntries(), drawableIds, check),
                    this);

        super.onPrepareDialogBuilder(builder);
    }
}
