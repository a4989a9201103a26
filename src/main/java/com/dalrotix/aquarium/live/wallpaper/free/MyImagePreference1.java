/*
 * A non-persistent preference row that shows one image and one text. Callers set imageResId or
 * bitmap and text directly, then call refresh to have the row rebound. Each bind looks up the
 * image and text views in the row layout and prefers the bitmap when one is set.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MyImagePreference1 extends Preference
{
	public int imageResId;
	public Bitmap bitmap;
	public String text;
    protected ImageView recommendImage;
    private TextView recommendText;

    public MyImagePreference1(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Creates an ImageView up front so recommendImage is not null before the first bind.
		// onBindView replaces it with the view from the row layout.
		recommendImage = new ImageView(context);
	}

	public MyImagePreference1(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		recommendImage = new ImageView(context);
	}

	public MyImagePreference1(Context context)
	{
		super(context);
		recommendImage = new ImageView(context);
	}

	@Override
	public boolean isPersistent()
	{
		// Returning false means no value is read from or written to shared preferences for this
		// row.
		return false;
	}

	void setBitmap(Bitmap b)
	{
		bitmap = b;
	}

	public void refresh() {
		// notifyChanged asks the list to rebind this row, so new image or text values set on the
		// fields are shown.
		notifyChanged();
	}
	
	@Override
	protected void onBindView(View view ) 
	{
		super.onBindView(view);
		recommendImage = view.findViewById(R.id.recommend_image);
		recommendText = view.findViewById(R.id.recommend_text);
		// A non-null bitmap wins. Otherwise the view is set from imageResId, which is 0 unless a
		// caller has set it.
		if (bitmap != null)
			recommendImage.setImageBitmap(bitmap);
		else
			recommendImage.setImageResource(imageResId);
		recommendText.setText(text);
	}
}
