/*
 * Binds a list of NavigationItem objects to RecyclerView rows. onCreateViewHolder inflates a row
 * and caches its title and icon views in a RowHolder, and onBindViewHolder fills them from the
 * item at that position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrotix.aquarium.live.wallpaper.free.R;

import java.util.List;

import model.NavigationItem;

/**
 * Shows the navigation drawer items, one nav_drawer_row per item.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.RowHolder> {

	private final LayoutInflater inflater;
	/**
	 * The caller's list is kept, not copied, so later changes to it appear only after the adapter
	 * is notified.
	 */
	private final List<NavigationItem> items;

	public DrawerAdapter(Context context, List<NavigationItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// With attachToRoot false, RecyclerView adds the row itself; parent only supplies the
		// layout params.
		return new RowHolder(inflater.inflate(R.layout.nav_drawer_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		NavigationItem item = items.get(position);
		holder.title.setText(item.getTitle());
		holder.icon.setImageResource(item.getIcon());
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final ImageView icon;

		RowHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.nav_title);
			icon = itemView.findViewById(R.id.nav_icon);
		}
	}
}
