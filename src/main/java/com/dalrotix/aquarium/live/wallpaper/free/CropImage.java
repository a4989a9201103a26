package com.dalrotix.aquarium.live.wallpaper.free;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picked image ("uri_path") with one crop area at aspectX:aspectY. Save crops that
 * region, fits it to outputX x outputY (scaling small crops up when "scale" is set), writes it as
 * a JPEG to "image-path" and returns RESULT_OK with that path. Cancel, or an image that can't be
 * read, returns RESULT_CANCELED.
 */
public class CropImage extends MonitoredActivity {
	// Read by CropImageView: touches are ignored while busy, and while choosingArea a touch picks
	// the area to crop
	boolean busy;
	boolean choosingArea;
	CropArea selectedArea;

	private final Handler handler = new Handler();
	private Bitmap bitmap;
	private String savePath;
	private boolean scale;
	private int outputX, outputY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		Bundle extras = getIntent().getExtras();
		// Absent extras read as null, false or 0.
		savePath = extras.getString("image-path");
		scale = extras.getBoolean("scale");
		outputX = extras.getInt("outputX");
		outputY = extras.getInt("outputY");

		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(Uri.parse(extras.getString("uri_path")));
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			BitmapUtils.closeSilently(in);
		}
		if (bitmap == null) {
			// The result is still the default RESULT_CANCELED.
			finish();
			return;
		}

		CropImageView imageView = findViewById(R.id.crop_image);
		imageView.setImageBitmap(bitmap);
		// The area starts centred at 4/5 of the largest rectangle of the asked ratio that fits
		float aspect = (float) extras.getInt("aspectX") / extras.getInt("aspectY");
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// E.g. a 1000x800 image at aspect 2: min(1000, 1600) = 1000, giving an 800x400 area at
		// (100,200)-(900,600).
		float cropWidth = Math.min(width, height * aspect) * 4 / 5;
		float cropHeight = cropWidth / aspect;
		RectF cropRect = new RectF((width - cropWidth) / 2, (height - cropHeight) / 2, (width + cropWidth) / 2, (height + cropHeight) / 2);
		// imageRect is the whole bitmap in its own pixels, which keeps the area on the picture.
		selectedArea = new CropArea(imageView, imageView.getImageMatrix(), new RectF(0, 0, width, height), cropRect);
		selectedArea.fitOnLayout = true;
		selectedArea.setSelected(true);
		imageView.addCropArea(selectedArea);

		findViewById(R.id.crop_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.crop_discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Writes the file on a worker thread behind a progress dialog, then finishes. If writing
	 * fails, the result stays RESULT_CANCELED.
	 */
	private void save() {
		// Never cleared: the activity finishes after saving, and touches stay ignored until then.
		busy = true;
		final Rect r = new Rect();
		// createBitmap needs whole pixels.
		selectedArea.cropRect.round(r);
		BitmapUtils.runWithProgress(this, null, getString(R.string.crop_saving), new Runnable() {
			@Override
			public void run() {
				Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
				Bitmap output = BitmapUtils.fitBitmap(new Matrix(), cropped, outputX, outputY, scale);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(savePath);
					output.compress(Bitmap.CompressFormat.JPEG, 90, out);
					// Reached only when opening and compressing throw nothing. Otherwise the
					// result stays RESULT_CANCELED.
					setResult(RESULT_OK, new Intent().putExtra("image-path", savePath));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					BitmapUtils.closeSilently(out);
				}
				// run() executes off the main thread, so finish() is posted to the handler created
				// with the activity.
				handler.post(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}, handler);
	}
}
