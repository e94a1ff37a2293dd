/*
 * Lists the order's drop-off addresses in a drag-sort list built on the Vector returned by the
 * CreateOrderController. Deletes and reorders change that Vector and are followed by resetState
 * and an adapter refresh. A long press puts the adapter into edit mode and shows the ready button,
 * which turns edit mode off again. Rows of view type 3 cannot be dragged, and clicking one calls
 * addAddrTo. The next button calls enter on the ScreenController.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.Vector;

import ru.calbeto.maximaclient.adapter.AddressToAdapter;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.CreateOrderController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.log.LogUtils;

/**
 * Список адресов маршрута
 */
public class AddressToListFragment extends BaseFragment2 {
    /**
     * Cached controller, looked up on the first getModel call.
     */
    CreateOrderController model;
    DragSortListView listView;
    View readyButton;

    public static AddressToListFragment newInstance() {
        AddressToListFragment f1 = new AddressToListFragment();

        return f1;
    }

    /**
     * An error from enter is reported through ErrorReporter instead of leaving the click handler.
     */
    private void onNext() {
        try {
            ScreenController.getInstance().enter();
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    CreateOrderController getModel() {
        if (model == null)
            model = (CreateOrderController) ScreenController.getInstance().findStateOfType(CreateOrderController.class);

        return model;
    }

    @Override
    protected void navigateToMain() {
        try {
            ScreenController.getInstance().onPause();
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    @Override
    public String getFragmentClassName() {
        return "Новый заказ: Список адресов доставки";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__create_order__address_to_new, container, false);

        bindMainNavigation(view);

        listView = (DragSortListView) view.findViewById(R.id.items);

        // Delete and drop change the Vector from getAddressList by row position, so row positions
        // are used as indices into that Vector.
        final AddressToAdapter adapter = new AddressToAdapter(getActivity(), inflater, getModel().getAddressList()) {
            @Override
            protected void onDelete(int addrTo, Address addrToObject) {
                try {
                    // resetState follows each change to the list, here and in drop, before the
                    // adapter is refreshed.
                    getModel().getAddressList().remove(addrTo);
                    getModel().resetState();
                    notifyDataSetChanged();
                }
                catch (Exception ex) {
                    LogUtils.logError(ex);
                }
            }

            @Override
            protected void onEdit(int addrTo, Address addrToObject) {
                try {
                    // Editing is passed to the controller by index; the list itself is not changed
                    // here.
                    getModel().editAddrTo(addrTo);
                }
                catch (Exception ex) {
                    LogUtils.logError(ex);
                }
            }
        };

        readyButton = view.findViewById(R.id.ready);
        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    adapter.setEditMode(false);
                    v.setVisibility(View.GONE);
                }
                catch (Exception ex) {
                    LogUtils.logError(ex);
                }
            }
        });

        // A long press on any row turns on edit mode; returning true consumes the event, so no
        // item click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    adapter.setEditMode(true);
                    readyButton.setVisibility(View.VISIBLE);
                }
                catch (Exception ex) {
                    LogUtils.logError(ex);
                }
                return true;
            }
        });

        listView.setDropListener(new DragSortListView.DragSortListener() {
            @Override
            public void remove(int index) {
            }

            @Override
            public void drag(int from, int to) {
            }

            @Override
            public void drop(int from, int to) {
                // rows of view type 3 can't be reordered
                if (adapter.getItemViewType(from) != 3 && adapter.getItemViewType(to) != 3) {
                    // The move is a remove followed by an insert at the target index. Moving from
                    // 0 to 2 in [A, B, C] removes A to give [B, C], then inserts at 2 to give [B,
                    // C, A].
                    Vector<Address> items = getModel().getAddressList();
                    Address item = items.elementAt(from);
                    items.removeElementAt(from);
                    items.insertElementAt(item, to);
                    getModel().resetState();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> viewitem, View caller, int position, long rowid) {
                try {
                    // a row of view type 3 starts adding another address
                    if (adapter.getItemViewType(position) == 3) {
                        getModel().addAddrTo();
                    }
                } catch (Exception ex) {
                    ErrorReporter.report(getActivity(), ex);
                }
            }
        });

        // The next button may be absent from the layout, and is only wired when it is present.
        View nextButton = view.findViewById(R.id.btnNext);
        if (nextButton != null)
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNext();
                }
            });

        return view;
    }
}
