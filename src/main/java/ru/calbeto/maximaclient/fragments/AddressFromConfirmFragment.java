/*
 * Shows the pickup address found for a new order, with entrance and comment fields, and writes
 * those fields back to the shared CreateOrderController when the next button is pressed. The
 * controller is looked up once through ScreenController and then cached. onCreateView binds the
 * views and then calls fillFields. fillFields uses isEditingAddrFrom to choose the data source:
 * the controller's fromEntrance, fromComment and editedAddress, or the order's pickup address. The
 * flag it stores in editingOrder is read later by saveAddress and by the address click handler, so
 * both use the same branch.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.event.TargetEnvelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.CreateOrderController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.geo.GeoUtils;
import ru.calbeto.util.log.LogUtils;

/**
 * Подтверждение найденного адреса подачи
 */
public class AddressFromConfirmFragment extends BaseFragment2 {
    /**
     * Cached controller, filled on the first getModel call and reused after that.
     */
    CreateOrderController model;

    public static AddressFromConfirmFragment newInstance() {
        AddressFromConfirmFragment f1 = new AddressFromConfirmFragment();

        return f1;
    }

    private TextView addressNameView;
    EditText commentField;
    EditText entranceField;

    /**
     * Set only in fillFields. It chooses which controller fields are read and written, so
     * fillFields must run before either click handler fires.
     */
    boolean editingOrder;

    /**
     * When editing, the text goes into the controller's fromEntrance and fromComment. Otherwise it
     * goes onto the first element of getAllAddresses, which must hold at least one address because
     * Vector.firstElement throws on an empty Vector, and the entrance is also passed to
     * setEntrance. The controller's onPause is called only after the values are stored.
     */
    private void saveAddress() {
        CreateOrderController model = getModel();
        if (editingOrder) {
            model.fromEntrance = entranceField.getText().toString();
            model.fromComment = commentField.getText().toString();
        } else {
            Address addrFrom = model.getAllAddresses().firstElement();
            addrFrom.comment = commentField.getText().toString();
            addrFrom.entrance = entranceField.getText().toString();
            model.setEntrance(addrFrom.entrance);
        }

        model.onPause();
    }

    /**
     * Finds the CreateOrderController among the ScreenController states on first use and caches
     * it, so later calls return the same instance without a new lookup.
     */
    CreateOrderController getModel() {
        if (model == null)
            model = (CreateOrderController) ScreenController.getInstance().findStateOfType(CreateOrderController.class);

        return model;
    }

    /**
     * Writes straight into the three bound views, so it needs onCreateView to have found them
     * first; the address shown is editedAddress when editing and getAddrFrom otherwise.
     */
    void fillFields(View view) {
        CreateOrderController model = getModel();
        editingOrder = getModel().isEditingAddrFrom();
        Address address;

        if (editingOrder) {
            address = model.editedAddress;
            entranceField.setText(model.fromEntrance);
            commentField.setText(model.fromComment);
        } else {
            address = model.getAddrFrom();
            entranceField.setText(address.entrance);
            commentField.setText(address.comment);
        }

        addressNameView.setText(address.getDisplayName());
    }

    /**
     * Going back to main pauses the ScreenController, and a failure is passed to ErrorReporter
     * with the activity instead of propagating out of the navigation call.
     */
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
        return "Новый заказ: Подтверждение информации по адресу подачи";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__create_order__address_from_confirmation, container, false);

        bindMainNavigation(view);

        addressNameView = (TextView)view.findViewById(R.id.idAddressName);
        // Tapping the address name returns to choosing it. When editing, an editAddrFrom step is
        // pushed onto the controller's history before the refresh. Otherwise onBackPressed runs
        // first and the pickup coordinates are checked for null and validity before being sent as
        // a TargetEnvelope.
        addressNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (editingOrder) {
                        getModel().history.add(CreateOrderController.HistoryStep.editAddrFrom);
                        getModel().onRefresh();
                    }
                    else {
                        getModel().onBackPressed();
                        Address address = getModel().getAddrFrom();
                        // move the map to the current pickup address
                        if (address != null && !GeoUtils.isInvalidCoordinate(address.lat, address.lon)) {
                            ServiceProxy.getInstance().sendAction(new TargetEnvelope(new GeoPoint2(address.lat, address.lon)));
                        }
                        getModel().onRefresh();
                    }
                }
                catch (Exception ex) {
                    // Errors in this tap are only logged, so a failing controller call does not
                    // escape the click handler.
                    LogUtils.logError(ex);
                }
            }
        });

        commentField = (EditText) view.findViewById(R.id.comment);
        entranceField = (EditText) view.findViewById(R.id.entrance);

        View nextButton = view.findViewById(R.id.btnNext);
        // The layout may lack a next button, and in that case nothing calls saveAddress.
        if (nextButton != null)
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAddress();
                }
            });

        // Called last because it needs the address name, comment and entrance views already bound.
        fillFields(view);

        return view;
    }
}
