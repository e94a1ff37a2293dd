/*
 * Adapts the shared address search screen to drop-off addresses, with its own layout, and sends
 * searches to the CreateOrderController found through ScreenController. refreshHistory sets
 * editingOrder from isEditingAddrTo. When editing, it fills the search field with the address at
 * the controller's editIndex. A chosen address either overwrites that index or is appended to the
 * list, and the controller's onPause is called in both cases. Next either pauses the
 * ScreenController or calls closeAddrToSearch.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.adapter.AddressItem;
import ru.calbeto.maximaclient.api.GeoSearch;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.CreateOrderController;
import ru.calbeto.maximaclient.org458.disp2.R;

/**
 * Выбор промежуточного адреса доставки
 */
public class AddressToSearchFragment extends AddressSearchFragment {

    CreateOrderController model;
    boolean editingOrder;

    public static BaseFragment2 newInstance() {
        AddressToSearchFragment f1 = new AddressToSearchFragment();

        return f1;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment__create_order__address_to_search;
    }

    @Override
    protected void handleAddress(Address address) {
        // When editing, updateAddrTo is called and the same slot of the Vector is also set,
        // followed by resetState. editIndex must be a valid index, or Vector.set throws.
        Vector<Address> addresses = onNextClicked().getAddressList();
        if (editingOrder) {
            onNextClicked().updateAddrTo(onNextClicked().editIndex, address);

            addresses.set(onNextClicked().editIndex, address);
            onNextClicked().resetState();

        }
        else {
            // A null list is replaced with a new Vector so the first address can be added, and
            // setAddrToList hands the list back so that a newly created Vector reaches the
            // controller.
            if (addresses == null)
                addresses = new Vector<Address>();

            addresses.add(address);
            onNextClicked().setAddrToList(addresses);
        }

        onNextClicked().onPause();
    }

    @Override
    protected int getTitleResId() {
        return R.string.create_order__addr_to__title;
    }

    @Override
    public String getFragmentClassName() {
        return "Новый заказ: Поиск адреса доставки";
    }

    @Override
    protected List<AddressItem> searchAddresses(String text) {
        return onNextClicked().searchAddresses(text);
    }

    @Override
    protected int getHintResId() {
        return R.string.address_search_hint;
    }

    @Override
    protected void refreshHistory() {
        super.refreshHistory();

        editingOrder = onNextClicked().isEditingAddrTo();
        if (editingOrder) {
            searchField.requestFocus();
            // Reads the name at editIndex, so the list must already hold that index when editing.
            searchField.setText(onNextClicked().getAddressList().elementAt(onNextClicked().editIndex).name);
            nextButton.setText(getString(R.string.common_text_cancel_uppercase));
        }
    }

    @Override
    protected void onLoadContent() {
        ScreenController.getInstance().onPause();
    }

    /**
     * When editing, next acts as cancel and pauses the ScreenController; otherwise the
     * controller's closeAddrToSearch is called.
     */
    @Override
    protected void onNextAction() {
        if (editingOrder)
            ScreenController.getInstance().onPause();
        else
            onNextClicked().closeAddrToSearch();
    }

    /**
     * Returns the CreateOrderController, looked up through ScreenController on the first call and
     * cached after that.
     */
    CreateOrderController onNextClicked() {
        if (model == null)
            model = (CreateOrderController)ScreenController.getInstance().findStateOfType(CreateOrderController.class);

        return model;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The search callback is assigned before the base onCreateView and forwards the request
        // id, the typed text and the result callback to the controller's search.
        searchService = new GeoSearch.SearchCallback() {
            @Override
            public void onSearch(long request_id, String part, GeoSearch.ResultCallback callback) {
                onNextClicked().search(request_id, part, callback);
            }
        };
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
