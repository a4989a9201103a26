/*
 * Opens each settings screen under Robolectric and checks that list preferences load their stored
 * values and that summaries end with the chosen entry's label. It also checks that the bubble
 * switch, the direction dialog and the seek bar write the values the wallpapers read. Preferences
 * are found by walking the screen's preference tree. Taps go through the screen's row adapter,
 * with the main looper idled before and after so listeners and dialogs have run. All values go to
 * the default shared preferences, which the screens and engines here share.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The three wallpapers' settings screens. Their list entries are the labels their summaries show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSettingsTest {
	/**
	 * Order matters: bubbleSwitchRemovesAndRestoresBubbleOptions takes the second and third
	 * screens by index.
	 */
	private static final List<Class<? extends PreferenceActivity>> SCREENS =
			List.of(FishSettingsActivity.class, LeafSettingsActivity.class, PhotoAquariumSettingsActivity.class);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * A depth-first walk that descends into every nested group and collects ListPreferences, in
	 * screen order, into found, which it also returns.
	 */
	private static List<ListPreference> lists(PreferenceGroup group, List<ListPreference> found) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup)
				lists((PreferenceGroup) p, found);
			else if (p instanceof ListPreference)
				found.add((ListPreference) p);
		}
		return found;
	}

	private static List<ListPreference> lists(PreferenceActivity screen) {
		return lists(screen.getPreferenceScreen(), new ArrayList<>());
	}

	/** The entry value after the current one. */
	private static String next(ListPreference p) {
		// findIndexOfValue gives -1 for a value not in the list, which maps to index 0. With three
		// entries, index 2 wraps to 0.
		return p.getEntryValues()[(p.findIndexOfValue(p.getValue()) + 1) % p.getEntryValues().length].toString();
	}

	private static void assertSummaryShowsValue(ListPreference p) {
		// The summary must end with ": " followed by the current entry's label; the failure
		// message names the key and the summary shown.
		assertTrue(p.getKey() + ": " + p.getSummary(), p.getSummary().toString().endsWith(": " + p.getEntry()));
	}

	/** A tap on the preference's row. */
	static void click(PreferenceActivity activity, String key) {
		// Idling first lets pending work rebuild the rows before the search.
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceScreen screen = activity.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == activity.findPreference(key))
				screen.onItemClick(null, null, i, 0);
		// Idling again lets click handlers, dialogs and preference listeners finish before the
		// caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screensOpenWithSummariesOfStoredValues() {
		for (Class<? extends PreferenceActivity> screen : SCREENS) {
			ActivityController<? extends PreferenceActivity> first = Robolectric.buildActivity(screen).setup();
			Map<String, String> stored = new HashMap<>();
			// Each list's next value differs from its current one, so a reopened screen that shows
			// it must have read the store.
			for (ListPreference p : lists(first.get()))
				stored.put(p.getKey(), next(p));
			// The first activity is destroyed before writing, so only the new one reads the
			// values.
			first.destroy();
			SharedPreferences.Editor editor = prefs.edit();
			stored.forEach(editor::putString);
			editor.commit();

			List<ListPreference> shown = lists(Robolectric.buildActivity(screen).setup().get());
			// Every list seen on the first opening must still be there, and none may be added.
			assertEquals(stored.size(), shown.size());
			for (ListPreference p : shown) {
				assertEquals(stored.get(p.getKey()), p.getValue());
				assertSummaryShowsValue(p);
			}
		}
	}

	@Test
	public void summaryFollowsAChangedValue() {
		for (Class<? extends PreferenceActivity> screen : SCREENS) {
			for (ListPreference p : lists(Robolectric.buildActivity(screen).setup().get())) {
				// The value is set in code rather than through the dialog, and the summary must
				// still follow it.
				p.setValue(next(p));
				assertSummaryShowsValue(p);
			}
		}
	}

	@Test
	public void bubbleSwitchRemovesAndRestoresBubbleOptions() {
		// Each row holds the switch key, then the group key, then three options the switch removes
		// from that group.
		String[][] keys = {{"bubble_onoff", "bubbles", "touchbubble", "bubble_direction", "bubble_size"},
				{"bubble_onoff1", "bubbles1", "touchbubble1", "bubble_direction2", "bubble_size2"}};
		// Only the side and photo screens are tested with a bubble switch.
		List<Class<? extends PreferenceActivity>> screens = SCREENS.subList(1, 3);
		for (int i = 0; i < 2; i++) {
			PreferenceActivity activity = Robolectric.buildActivity(screens.get(i)).setup().get();
			PreferenceGroup bubbles = (PreferenceGroup) activity.findPreference(keys[i][1]);
			click(activity, keys[i][0]);
			// The row tap turns the switch off and stores false. The default of true makes this
			// check fail if nothing was stored.
			assertFalse(prefs.getBoolean(keys[i][0], true));
			for (int k = 2; k < 5; k++)
				assertNull(bubbles.findPreference(keys[i][k]));
			// A freshly opened screen reads the stored false and leaves out the touch option as
			// well.
			bubbles = (PreferenceGroup) Robolectric.buildActivity(screens.get(i)).setup().get().findPreference(keys[i][1]);
			assertNull(bubbles.findPreference(keys[i][2]));

			click(activity, keys[i][0]);
			// The group is looked up again from the activity after the second tap, before its
			// options are checked.
			bubbles = (PreferenceGroup) activity.findPreference(keys[i][1]);
			for (int k = 2; k < 5; k++)
				assertNotNull(bubbles.findPreference(keys[i][k]));
		}
	}

	@Test
	public void directionDialogShowsAnImagePerEntryWithTheStoredOneChecked() {
		// Stored value "1" is expected to check the second of the three rows.
		prefs.edit().putString("fish_direction", "1").commit();
		PreferenceActivity activity = Robolectric.buildActivity(LeafSettingsActivity.class).setup().get();
		click(activity, "fish_direction");
		ListView list = ((AlertDialog) ((DialogPreference) activity.findPreference("fish_direction")).getDialog()).getListView();
		int[] images = {R.drawable.ic_left_all, R.drawable.ic_right_all, R.drawable.icon};
		String[] labels = {"fish_direction_left", "fish_direction_right", "fish_direction_both"};
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			CheckedTextView row = (CheckedTextView) list.getAdapter().getView(i, null, list);
			// Labels are looked up by resource name, so the row text must match the current string
			// resources.
			assertEquals(activity.getString(activity.getResources().getIdentifier(labels[i], "string", activity.getPackageName())), row.getText().toString());
			// The first compound drawable is the image at the row's start, and its centre colour
			// must match the drawable for that entry.
			Bitmap image = ((BitmapDrawable) row.getCompoundDrawables()[0]).getBitmap();
			assertEquals(WallpaperServicesTest.colour(images[i]), image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
			assertEquals(i == 1, row.isChecked());
		}
	}

	@Test
	public void seekBarStoresTheBubbleCountTheSideWallpaperDraws() throws Exception {
		PreferenceActivity activity = Robolectric.buildActivity(LeafSettingsActivity.class).setup().get();
		click(activity, "bubblenumber");
		AlertDialog dialog = (AlertDialog) ((DialogPreference) activity.findPreference("bubblenumber")).getDialog();
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(7);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's close and the preference's save run before the value is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The count is stored as an int and read back with getInt.
		assertEquals(7, prefs.getInt("bubblenumber", 0));

		WallpaperService.Engine engine = WallpaperHost.start(LeafFallingService.class, 200, 300);
		// A new side wallpaper engine reads the stored count when created and makes seven bubbles.
		assertEquals(7, WallpaperServicesTest.sprites(engine, "bubbles").size());
	}
}
