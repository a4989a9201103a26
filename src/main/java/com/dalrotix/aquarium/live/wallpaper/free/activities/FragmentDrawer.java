/*
 * A navigation-drawer fragment that lists labeled icons in a RecyclerView and reports taps to a
 * listener. onCreate loads the labels and icon ids into static arrays, and onCreateView builds the
 * list from them. setUp wires an ActionBarDrawerToggle into the host's DrawerLayout and stores
 * that layout and the drawer view in static fields. A tap on a row calls the selected-item
 * listener and then closes the drawer through those statics, so setUp and
 * setOnItemSelectedListener must both have run before the first tap. RecyclerTouchListener turns
 * raw touches into click and long-press callbacks without taking over the list's scrolling.
 */
package com.dalrotix.aquarium.live.wallpaper.free.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrotix.aquarium.live.wallpaper.free.R;

import java.util.ArrayList;
import java.util.List;

import adapter.DrawerAdapter;
import model.NavigationItem;

public class FragmentDrawer extends Fragment {
    /**
     * Static and filled in onCreate. getDrawerItems reads them, so it cannot run before onCreate has.
     */
    private static String[] drawerLabels;
    private static int[] drawerIcons;
    private OnItemSelectedListener itemListener;
    /**
     * Static, so these are shared by every instance and outlive this fragment; each setUp call
     * overwrites them.
     */
    public static View drawerView;
    public static DrawerLayout drawerLayout;
    public static boolean drawerShownOnce;
    private ActionBarDrawerToggle drawerToggle;
    DrawerAdapter adapter;

    /**
     * Labels and icons are paired by index, so the label array may not have more entries than the
     * eight icon ids. An empty label array yields an empty list.
     */
    public static List<NavigationItem> getDrawerItems() {
        List<NavigationItem> items = new ArrayList<>();
        for (int i = 0; i < drawerLabels.length; i++) {
            NavigationItem navigationItem = new NavigationItem();
            navigationItem.setTitle(drawerLabels[i]);
            navigationItem.setIcon(drawerIcons[i]);
            items.add(navigationItem);
        }
        return items;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(View view, int position);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.itemListener = listener;
    }

    /**
     * Needs an attached activity, because it looks up the drawer view by id there. Also replaces
     * any drawer listener already set on the layout with this toggle.
     */
    public void setUp(int id, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(id);
        FragmentDrawer.drawerLayout = drawerLayout;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                FragmentDrawer.this.getActivity().invalidateOptionsMenu();
                // Set to true whenever onDrawerOpened is invoked on this toggle, after the menu refresh.
                FragmentDrawer.drawerShownOnce = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                FragmentDrawer.this.getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar to half opacity as the drawer opens: offset 0 gives alpha 1.0,
                // offset 0.5 gives 0.75, and a fully open drawer gives 0.5.
                toolbar.setAlpha(1.0f - (slideOffset / 2.0f));
            }
        };
        this.drawerToggle = toggle;
        drawerLayout.setDrawerListener(toggle);
        // Posted so syncState() runs after the current call returns, from the layout's message queue.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                FragmentDrawer.this.drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerLabels = getActivity().getResources().getStringArray(R.array.nav_drawer_labels);
        // Eight icon ids in drawer order; the label array has to line up with this order.
        drawerIcons = new int[]{R.mipmap.homen, R.mipmap.raten, R.mipmap.morenn, R.mipmap.visuentertainment, R.mipmap.funny_photo_editor_icon, R.mipmap.video_editor_project_icon, R.mipmap.wedding_card_maker_app_icon, R.mipmap.romantic_frame_proj_icon};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        RecyclerView recyclerView = layout.findViewById(R.id.drawerList);
        // getDrawerItems reads the arrays set in onCreate, which the fragment lifecycle runs
        // before this method.
        adapter = new DrawerAdapter(getActivity(), getDrawerItems());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // itemListener is used without a null check, and drawerLayout and drawerView come
                // from setUp.
                FragmentDrawer.this.itemListener.onItemSelected(view, position);
                FragmentDrawer.drawerLayout.closeDrawer(FragmentDrawer.drawerView);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        return layout;
    }

    /**
     * Detects taps itself instead of using row click listeners. It feeds events to a
     * GestureDetector and never intercepts the list's own handling.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private ClickListener listener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(final Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.listener = clickListener;
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report true on the up event of a single
                    // tap, which onInterceptTouchEvent treats as a click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses are resolved to the row under the press point and forwarded
                    // with its adapter position.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Events over empty space, with no listener, or that do not complete a tap are
            // ignored. Because of the short-circuit order, the detector only sees events that land
            // on a row while a listener is set.
            if (child == null || this.listener == null || !this.gestureDetector.onTouchEvent(e)) {
                return false;
            }
            this.listener.onClick(child, rv.getChildAdapterPosition(child));
            // Always false, so the RecyclerView keeps handling the gesture and onTouchEvent below
            // is never called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Callback pair used by RecyclerTouchListener; positions come from getChildAdapterPosition.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
