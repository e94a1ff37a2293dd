/*
 * Adapts the shared address search screen to the pickup address, sending searches, result lookups
 * and the chosen address to the CreateOrderController found through ScreenController.
 * refreshHistory reads isEditingAddrFrom into editingOrder. That flag then decides whether a
 * picked address replaces the edited pickup or is set as a new one, and whether next pauses the
 * ScreenController or the controller. The search callback is assigned before the base onCreateView
 * is called.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.calbeto.maximaclient.adapter.AddressItem;
import ru.calbeto.maximaclient.api.GeoSearch;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.CreateOrderController;
import ru.calbeto.maximaclient.org458.disp2.R;

/**
 * Поиск адреса подачи
 */
public class AddressSearchFromFragment extends AddressSearchFragment {
    CreateOrderController model;
    boolean editingOrder;

    public static AddressSearchFromFragment newInstance() {

        AddressSearchFromFragment f1 = new AddressSearchFromFragment();

        return f1;
    }

    /**
     * When editing, the pickup is replaced with replaceAddrFrom and nothing is paused. Otherwise
     * the address is set as the pickup and the controller's onPause is called.
     */
    @Override
    protected void handleAddress(Address address) {
        if (editingOrder)
            onNextClicked().replaceAddrFrom(address);
        else {
            onNextClicked().setAddrFrom(address);
            onNextClicked().onPause();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.create_order__addr_from__title;
    }

    @Override
    public String getFragmentClassName() {
        return "Новый заказ: Поиск адреса подачи по строке";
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

        // When editing, the search field is filled with the edited address name and the next
        // button is relabelled as cancel.
        editingOrder = onNextClicked().isEditingAddrFrom();
        if (editingOrder) {
            searchField.requestFocus();
            searchField.setText(onNextClicked().editedAddress.name);
            nextButton.setText(getString(R.string.common_text_cancel_uppercase));
        }
    }

    @Override
    protected void onLoadContent() {
        ScreenController.getInstance().onPause();
    }

    /**
     * editingOrder comes from the most recent refreshHistory, so that method must have run before
     * next is pressed.
     */
    @Override
    protected void onNextAction() {
        if (editingOrder)
            ScreenController.getInstance().onPause();
        else
            onNextClicked().onPause();
    }

    /**
     * Returns the CreateOrderController, looked up through ScreenController on the first call and
     * cached after that.
     */
    CreateOrderController onNextClicked() {
        if (model == null)
            model = (CreateOrderController) ScreenController.getInstance().findStateOfType(CreateOrderController.class);

        return model;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchService = new GeoSearch.SearchCallback() {
            @Override
            public void onSearch(long request_id, String part, GeoSearch.ResultCallback callback) {
                onNextClicked().search(request_id, part, callback);
            }
        };
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
