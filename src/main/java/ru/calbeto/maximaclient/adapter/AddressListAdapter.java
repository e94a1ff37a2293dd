/*
 * Backs a swipeable list that shows saved addresses first and search results after them, in one
 * index space: a position p below savedCount maps to savedItems[p], and any other position maps to
 * searchResults[p - savedCount]. savedCount and searchCount are kept by hand beside the two lists,
 * so each method here that changes a list also updates its count before notifying. Each row gets
 * one of three view types, which choose its layout and icon. sortByDistance reorders both lists
 * around a point and removes duplicate search results first.
 */
package ru.calbeto.maximaclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;

/**
 * Адаптер списка адресов с поддержкой свайпинга для удаления элементов
 */
public abstract  class AddressListAdapter extends BaseSwipeAdapter {

    /**
     * Both lists are held by reference, so sorting, deduplicating and deleting here also change
     * the lists the caller passed in.
     */
    List<SavedAddressItem> savedItems;
    List<AddressItem> searchResults;
    int searchCount;
    int savedCount;
    Context context;
    LayoutInflater inflater;

    public AddressListAdapter(Context context, LayoutInflater layoutInflater, List<SavedAddressItem> savedItems) {
        this.context=context;
        this.inflater = layoutInflater;
        this.savedItems=savedItems;
        // A null saved list counts as zero rows, so getItem never reads savedItems in that case.
        this.savedCount = this.savedItems==null?0:this.savedItems.size();
        this.searchCount = 0;
	}
 
	private List<AddressItem> identity(List<AddressItem> input0) {
		return input0;
	}

	/**
	 * Row view types; they must stay within 0..2 because getViewTypeCount returns 3.
	 */
	final int typeFavorite = 0;
    final int typeAddress = 1;
    final int typePlace = 2;

    @Override
    public View generateView(int position, ViewGroup parent) {

        int type = getItemViewType(position);
        int resId = R.layout.address_info_item___wo_swipe2;
        switch (type) {
            case typeFavorite:
                resId = R.layout.address_info_item_with_swipe___wo_swipe;
                break;
            case typeAddress:
            case typePlace:
                resId = R.layout.address_info_item___wo_swipe2;
                break;
        }

        View view = inflater.inflate(resId, parent, false);

        // Only layouts that contain a delete view get this listener. It is attached once, at
        // inflation, and reads the row position from the tag that fillValues sets on every bind,
        // so a reused row deletes its current item.
        if (view.findViewById(R.id.delete)!=null) {
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteItem((Integer) view.getTag());
                }
            });
        }
        return view;
    }

    @Override
    public void fillValues(int position, View view) {

        int type = getItemViewType(position);
        AddressItem item = (AddressItem) getItem(position);

        View deleteView = view.findViewById(R.id.delete);
        if (deleteView!=null) {
            deleteView.setTag(position);
        }
        view.findViewById(R.id.llContent).setTag(position);

        TextView tvName = (TextView) view.findViewById(R.id.idAddressName);
        TextView tvFullName = (TextView) view.findViewById(R.id.idAddressFullName);

        tvName.setText(item.getName());
        tvFullName.setText(item.getFullAddress());


        switch (type) {
            case typeFavorite:
                // The icon view id comes from another package's R class. Saved rows get the
                // history icon, plain addresses get a search icon, and house or place results get
                // a place icon.
                ImageView icon = ((ImageView) view.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon));
                icon.setImageResource(R.drawable.history);
                break;
            case typeAddress:
                icon = ((ImageView) view.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon));
                icon.setImageResource(R.drawable.ic_search_grey600_36dp);
                break;
            case typePlace:
                icon = (ImageView) view.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
                icon.setImageResource(R.drawable.ic_place_grey600_36dp);
                break;
        }

    }

    public void setSearchResults(List<AddressItem> aResults) {
        this.searchResults = identity(aResults);
        // Recounting here keeps getCount in step with the list; a null list gives zero search
        // rows.
        searchCount = this.searchResults ==null?0:this.searchResults.size();
        this.notifyDataSetChanged();
    }

    public void setSavedItems(Vector<SavedAddressItem> addresses) {
        this.savedItems=addresses;
        // Unlike the constructor, this needs a non-null list.
        this.savedCount = this.savedItems.size();
        this.notifyDataSetChanged();
    }

    public void sortByDistance(final GeoPoint2 location) {
            // сортируем адреса по расстоянию от указанной точки: сохраненные и результаты поиска
            // отдельно, из результатов поиска предварительно удаляются дубли

            boolean changed = false;

            // When the point is missing or its coordinates fail the validity check, nothing is
            // sorted or notified.
            if (location==null || GeoUtils.isInvalidCoordinate(location.latitude,location.longitude)) {
                return;
            }

            DistanceComparator comparator = new DistanceComparator(location);

            // сохраненные
            if (savedItems !=null) {
                Collections.sort(savedItems,comparator);
                changed = true;
            }

            // результаты поиска
            if (searchResults !=null) {

                // Walks from the end and drops item i when any earlier item has the same full
                // address, ignoring case. The first occurrence survives, and removals never shift
                // the indexes still to be visited. Example: ["A St", "B St", "a st"] loses index
                // 2, and searchCount drops from 3 to 2. Every full address must be non-null.
                for (int i = searchResults.size() - 1; i >= 0; i--) {
                    AddressItem ai = searchResults.get(i);
                    for (int j = i - 1; j >= 0; j--) {
                        String sAddressFull = searchResults.get(j).getFullAddress();
                        if (sAddressFull.equalsIgnoreCase(ai.getFullAddress())) {
                            searchResults.remove(i);
                            searchCount--;
                            break;
                        }
                    }
                }

                // With logging on, each result's name gets its distance in km appended with two
                // decimals, e.g. " (1.25км)".
                if (AppConfig.logEnabled) {
                    for (int i=0; i< searchResults.size(); i++) {
                        AddressItem ai = searchResults.get(i);
                        double ailat = ai.getLatitude();
                        double ailon = ai.getLongitude();
                        searchResults.get(i).name +=
                                " (" + StringUtils.formatDouble(
                                GeoUtils.distanceKm(location.latitude,location.longitude,ailat,ailon),'.',
                                2) + "км)";
                    }
                }

                Collections.sort(searchResults,comparator);
                changed = true;
            }



            if (changed) {
                this.notifyDataSetChanged();
            }


    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeItem;
    }

    /**
     * If no results are held yet, the given list itself is adopted; otherwise its items are added
     * to the current list. setSearchResults then recounts and notifies, e.g. 3 held plus 2
     * appended gives searchCount 5.
     */
    public void appendResults(List<AddressItem> aResults) {
        if (searchResults ==null) {
            searchResults = aResults;
        } else if (aResults!=null) {
            searchResults.addAll(aResults);
        }
        this.setSearchResults(searchResults);
    }

    /**
     * position indexes savedItems directly, which holds because saved rows fill the first
     * savedCount positions. The server request goes out first with the item's savedId. Then the
     * row is removed locally, open swipe rows are closed and the list is redrawn.
     */
    protected void deleteItem(int position) {

        // send request to delete
        ServiceProxy.getInstance().cancelItem(savedItems.get(position).savedId);

        savedItems.remove(position);
        savedCount--;
        closeAllItems();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return savedCount + searchCount;
    }

    @Override
    public Object getItem(int position) {
        // searchResults is only read for positions at or after savedCount.
        return position < savedCount ? savedItems.get(position) : searchResults.get(position - savedCount);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        AddressItem item = (AddressItem) getItem(position);
        // Saved items are favorites. Other items are places when their type is "house" or "place"
        // in any case, and addresses otherwise, so search results need a non-null type.
        return (item instanceof SavedAddressItem) ? typeFavorite :
                (!item.getType().equalsIgnoreCase("house") && !item.getType().equalsIgnoreCase("place")) ? typeAddress : typePlace;
    }


    @Override
    public int getViewTypeCount() {
        return 3;
    }

    final class DistanceComparator implements Comparator {
        GeoPoint2 location;

        public DistanceComparator(GeoPoint2 geoPoint) {
            this.location = geoPoint;
        }

        /**
         * Returns the sign of d0 - d1 without subtracting, e.g. 2.5 against 1.0 gives 1.
         */
        int compareDoubles(double d0, double d1) {
            return d0 > d1 ? 1 : (d0 < d1 ? -1 : 0);
        }

        /**
         * Both distances from the stored point are recomputed on every comparison; the ascending
         * order puts the nearest item first.
         */
        public int compareDistance(AddressItem a1, AddressItem a2) {
            return compareDoubles(
                    GeoUtils.distanceKm(location.latitude,location.longitude,a1.getLatitude(),a1.getLongitude()),
                    GeoUtils.distanceKm(location.latitude,location.longitude,a2.getLatitude(),a2.getLongitude())
            );
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDistance((AddressItem)lhs,(AddressItem)rhs);
        }

        @Override
        public boolean equals(Object object) {
            return this== object;
        }


    }

}
