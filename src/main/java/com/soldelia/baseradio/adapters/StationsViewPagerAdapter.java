/*
 * Supplies the station list's tab pages, one StationsPage fragment per tab name. Each page reads
 * all stations from DatabaseManager and filters them by a search text, and on tab 1 also by the
 * favorite flag "Y". The adapter records each page it instantiates so refresh_data can reload it.
 * Each page reads the adapter's shared OnStationPlayListener when a row is tapped. Rows either
 * decode an inline Base64 logo or ask LazyBitmapManager to fetch one.
 */
package com.soldelia.baseradio.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.soldelia.baseradio.interfaces.OnStationPlayListener;
import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The station list's tabs: 0 all the stations, 1 the favourites.
 */
public class StationsViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Tab titles; their count sets the number of pages.
     */
    private final String[] tab_names;
    /**
     * Pages by position, filled in instantiateItem. A slot stays null until its page has been
     * created.
     */
    private final StationsPage[] pages;
    private OnStationPlayListener listener;

    public StationsViewPagerAdapter(FragmentManager fm, String[] tab_names) {
        // Only the visible fragment is resumed; the others stay in the started state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tab_names = tab_names;
        this.pages = new StationsPage[tab_names.length];
    }

    @Override
    public Fragment getItem(int position) {
        // Only the position goes into the arguments; load reads it to choose between all stations
        // and favorites.
        StationsPage page = new StationsPage();
        Bundle args = new Bundle();
        args.putInt("position", position);
        page.setArguments(args);
        return page;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns the fragment the FragmentManager already holds for this position when
        // there is one, so after a restore the page may not come from getItem here. Setting its
        // adapter reconnects it either way.
        pages[position] = (StationsPage) super.instantiateItem(container, position);
        pages[position].adapter = this;
        return pages[position];
    }

    @Override
    public int getCount() {
        return tab_names.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tab_names[position];
    }

    // Reloads that page, keeping the stations whose name holds the search text
    public void refresh_data(int position, String search) {
        // A page not created yet is skipped. When it is created later, it starts with an empty
        // search.
        if (pages[position] != null) {
            pages[position].search = search;
            pages[position].load();
        }
    }

    public void setOnStationPlay(OnStationPlayListener listener) {
        this.listener = listener;
    }

    /**
     * One tab: a list of stations, a tap on one plays it.
     */
    public static class StationsPage extends Fragment implements AdapterView.OnItemClickListener {

        /**
         * Set by the adapter in instantiateItem; onItemClick reads the listener through it.
         */
        private StationsViewPagerAdapter adapter;
        /**
         * Matched case-insensitively against station names; "" matches every name.
         */
        private String search = "";
        private ListView list;
        private Typeface typefaceRegular, typefaceFA5Solid;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            typefaceRegular = Typeface.createFromAsset(requireContext().getAssets(), "fonts/OpenSans/OpenSans-Regular.ttf");
            typefaceFA5Solid = Typeface.createFromAsset(requireContext().getAssets(), "fonts/FontAwesome5/FontAwesome5FreeSolid.otf");
            list = new ListView(getContext());
            list.setOnItemClickListener(this);
            load();
            return list;
        }

        private void load() {
            // refresh_data can reach a page before onCreateView has built its list. In that case
            // onCreateView does the load.
            if (list == null) {
                return;
            }
            // Position 1 is the favorites tab; any other position lists all stations.
            boolean favorites = requireArguments().getInt("position") == 1;
            List<Station> stations = new ArrayList<>();
            for (Station station : DatabaseManager.getInstance(getContext()).station_load_all()) {
                // With search "fm", "Radio FM" is kept and "Radio One" is not, since both sides
                // are lower-cased with the root locale.
                if ((!favorites || "Y".equals(station.getFavorite()))
                        && station.getName().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                    stations.add(station);
                }
            }
            list.setAdapter(new StationRows(stations));
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // If no listener has been set yet, the tap does nothing.
            if (adapter.listener != null) {
                adapter.listener.onStationPlay((Station) parent.getItemAtPosition(position));
            }
        }

        private class StationRows extends ArrayAdapter<Station> {

            /**
             * Resources are taken when the row adapter is built, which happens while the fragment
             * is attached.
             */
            private final Resources resources = getResources();
            private final String packageName = requireContext().getPackageName();

            StationRows(List<Station> stations) {
                super(requireContext(), 0, stations);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row each time, so a logo still loading lands on its own row
                View row = LayoutInflater.from(getContext()).inflate(resources.getIdentifier("row_station", "layout", packageName), parent, false);
                Station station = getItem(position);
                ImageView logo = row.findViewById(resources.getIdentifier("row_station_logo", "id", packageName));
                // An inline logo is decoded on the UI thread each time its row is drawn. An empty
                // one sends the nid to LazyBitmapManager, which fills the view later or leaves its
                // placeholder.
                if (!station.getImagen().equals("")) {
                    byte[] decoded = Base64.decode(station.getImagen(), Base64.DEFAULT);
                    logo.setImageBitmap(BitmapFactory.decodeByteArray(decoded, 0, decoded.length));
                    // Clears the placeholder background once a bitmap is set, as
                    // LazyBitmapManager.show also does.
                    logo.setBackgroundColor(Color.TRANSPARENT);
                }
                else {
                    LazyBitmapManager.getInstance().loadStationBitmap(station.getNid(), logo, Bitmap.CompressFormat.WEBP);
                }
                TextView name = row.findViewById(resources.getIdentifier("row_station_name", "id", packageName));
                name.setText(station.getName());
                name.setTypeface(typefaceRegular);
                TextView status = row.findViewById(resources.getIdentifier("row_station_status", "id", packageName));
                status.setTypeface(typefaceFA5Solid);
                // The status icon shows only for status 0, the not-working value.
                status.setVisibility(station.getStatus() == 0 ? View.VISIBLE : View.GONE);
                return row;
            }
        }
    }
}
