/*
 * Lets the user pick a pickup address from the map location, with all updates arriving as
 * envelopes in handleMessage. An envelope with code 29 either hides and clears the current
 * address, or, for a new location, may record it as the order source and then starts a geocode
 * through ServiceProxy, keeping the returned id in geocodeRequestId. Replies are matched against
 * that id, or against reverseGeocodeRequestId for prediction results, so older answers are
 * dropped. A matching reply fills selectedAddress and shortText. While regionNotSupported is set,
 * short-text updates are suppressed and submitAddress refuses; otherwise the next button hands
 * selectedAddress to the DebugScreen state and calls enter.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.calbeto.maximaclient.response.GeocoderResponse;
import ru.calbeto.maximaclient.response.PredictionResponse;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.order.OrderSource;
import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.CountEnvelope;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.TotalsEnvelope;
import ru.calbeto.maximaclient.b.a.ScreenStatus;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.DebugScreen;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.log.LogUtils;

/**
 * Выбор адреса подачи с помощью фокусировки на странице
 */
public class AddressFromMapFragment extends BaseFragment2 implements ScreenStatus {
    TextView shortText;
    View spinner;
    View nextButton;
    View addressLayout;
    View findAddressButton;
    View hintView;
    /**
     * Id returned by the latest geocode call, zero before the first one. Replies carrying any
     * other id are ignored, so only the newest request can change the screen.
     */
    private long geocodeRequestId = 0;

    /**
     * True once a map location has been written into the order source. It makes
     * updateNextVisibility hide the hint, and it is cleared whenever an address is shown or a
     * geocode returns nothing.
     */
    boolean addressFromMap = false;
    /**
     * The address that submitAddress passes on. It is null until a geocode reply arrives and is
     * set back to null by clearSelectionRunnable.
     */
    protected Address selectedAddress;
    /**
     * Taken from code 24 envelopes, and only while AppConfig.positionSaved is set. While true,
     * setShortText writes nothing and submitAddress shows the not-supported dialog.
     */
    boolean regionNotSupported = false;
    View bonusesInfoView;
    TextView bonusesValueView;
    /**
     * Compared with CommandResult ids in handleMessage to pick out prediction replies.
     */
    long reverseGeocodeRequestId;

    /**
     * Posted through the handler so the view changes run on the handler's thread. It hides the
     * address block while a new location is pending and leaves the spinner visible.
     */
    Runnable hideAddressRunnable = new Runnable() {
        @Override
        public void run() {
            addressLayout.setVisibility(View.INVISIBLE);

            spinner.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shows the address block with the spinner still visible; the spinner is hidden later by
     * showAddress, by an empty reply or by a code 29 value other than 1.
     */
    Runnable showAddressRunnable = new Runnable() {
        @Override
        public void run() {
            addressLayout.setVisibility(View.VISIBLE);

            spinner.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Clears the shown text and hint and drops selectedAddress, so submitAddress then reports that
     * no pickup address is chosen. Errors are reported instead of thrown on the handler thread.
     */
    Runnable clearSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                setShortText("");
                if (hintView != null)
                    hintView.setVisibility(View.GONE);

                selectedAddress = null;

                setMapState(View.GONE);
            }
            catch (Exception ex) {
                ErrorReporter.report(getActivity(), ex);
            }
        }
    };

    public static final AddressFromMapFragment newInstance() {
        return new AddressFromMapFragment();
    }

    private void setMapState(int state) {
    }

    /**
     * Shows the address block first, then starts the geocode and stores the new request id. If the
     * call throws, the error is reported with a formatted message and geocodeRequestId keeps its
     * previous value.
     */
    private void requestGeocode(GeoPoint2 location) {
        try {
            handler.post(showAddressRunnable);
            ServiceProxy proxy = ServiceProxy.getInstance();
            geocodeRequestId = proxy.geocode(location);
        }
        catch (Exception ex) {
            ErrorReporter.reportWithMessage(getActivity(), String.format(getString(R.string.error_message__on_geocoding), ex.getMessage()), ex);
        }
    }

    /**
     * addressFromMap is cleared before the visibility update, so the hint then depends on the
     * region flag alone. A null address only updates the views and leaves the previous
     * selectedAddress in place. A non-null address becomes the selection, and its name is shown
     * unless the region flag blocks the text.
     */
    private void showAddress(Address address) {
        addressFromMap = false;
        addressLayout.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
        updateNextVisibility();

        if (address != null) {
            setMapState(View.VISIBLE);
            setShortText(address.name);

            selectedAddress = address;
        }
    }

    /**
     * Asks the ScreenController for params only when AppConfig.positionSaved is set; otherwise the
     * tap has no effect.
     */
    private void openBonuses() {
        try {
            if (AppConfig.positionSaved)
                ScreenController.getInstance().requestParams();
        }
        catch (Exception ex) {
            LogUtils.logError(ex);
        }
    }

    /**
     * Skips the write when the view is absent or the region is flagged, so the not-supported text
     * set in handleMessage is not overwritten by an address name.
     */
    private void setShortText(String text) {
        if (shortText != null)
            if (!regionNotSupported)
                shortText.setText(text);
    }


    /**
     * Calls updateProgress(1, 6) on the ScreenController; any error is only logged.
     */
    private void findAddress() {
        try {
            ScreenController controller = ScreenController.getInstance();
            controller.updateProgress(1, 6);
        }
        catch (Exception ex) {
            LogUtils.logError(ex);
        }
    }

    /**
     * Sends a code 15 Envelope through ServiceProxy without waiting for a result.
     */
    private void autolocate() {
        ServiceProxy log = ServiceProxy.getInstance();
        log.sendAction(new Envelope(15));
    }

    /**
     * The hint is shown only when no map location was stored, the region is unsupported and
     * AppConfig.positionSaved is set; every other case hides it. For example, addressFromMap
     * false, regionNotSupported true and positionSaved true gives VISIBLE, and turning
     * addressFromMap to true gives GONE.
     */
    private void updateNextVisibility() {
        if (hintView != null) {
            if (addressFromMap)
                hintView.setVisibility(View.GONE);
            else if (regionNotSupported && AppConfig.positionSaved)
                hintView.setVisibility(View.VISIBLE);
            else
                hintView.setVisibility(View.GONE);
        }
    }

    /**
     * The region is checked before the selection, so an unsupported region blocks the submit even
     * when an address is chosen. On success the address is set on the DebugScreen state found in
     * ScreenController before enter is called, and any exception is only logged.
     */
    private void submitAddress() {
        try {
            if (regionNotSupported)
                showCloseDialog(getString(R.string.create_order__error__region_not_supported));
            else {
                if (selectedAddress == null)
                    showCloseDialog(getString(R.string.create_order__error__no_addr_from));
                else {

                    ((DebugScreen) ScreenController.getInstance().findStateOfType(DebugScreen.class)).setAddrFrom(selectedAddress);

                    ScreenController.getInstance().enter();
                }
            }
        }
        catch (Exception ex) {
            LogUtils.logError(ex);
        }
    }

    // messages are told apart by their numeric code
    @Override
    protected void handleMessage(Envelope envelope) {
        // Code 29 carries a CountEnvelope. Value 1 posts the hide and clear runnables. Any other
        // value hides the spinner, and value 2 also takes the GeoPoint2 payload as the new
        // location.
        if (envelope.code == 29) {
            CountEnvelope countEnvelope = (CountEnvelope) envelope;

            if (countEnvelope.getValue() == 1) {
                handler.post(hideAddressRunnable);
                handler.post(clearSelectionRunnable);
            }
            else {
                spinner.setVisibility(View.GONE);
                setMapState(View.VISIBLE);
                if (countEnvelope.getValue() == 2) {
                    GeoPoint2 location = (GeoPoint2) countEnvelope.payload;
                    // The location becomes the order source only when positions are saved and
                    // ServiceProxy returns a status; addressFromMap records that this happened.
                    if (AppConfig.positionSaved) {
                        OrderSource status = ServiceProxy.getInstance().getStatus();
                        if (status != null) {
                            status.setSource(location);
                            addressFromMap = true;
                        }
                    }

                    // The geocode starts for every value-2 location, whether or not the order
                    // source was updated.
                    handler.post(showAddressRunnable);
                    requestGeocode(location);
                }
            }
        }
        else if (envelope.code == 30) {
            TotalsEnvelope totals = (TotalsEnvelope) envelope;

            // only the answer to the last geocoding request is shown
            if (totals.getOffset() == geocodeRequestId) {
                // Code 30 is a TotalsEnvelope. A size of zero means no address was found: the
                // block is shown without a selection and the spinner is hidden. Any other size
                // takes the payload as the Address.
                if (totals.getSize() == 0) {
                    addressFromMap = false;
                    addressLayout.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    updateNextVisibility();
                }
                else
                    showAddress((Address) envelope.payload);
            }
        }
        else if (envelope.code == 24) {
            // The code 24 payload is a Boolean and is read only when positions are saved. The hint
            // is refreshed only once the spinner is gone, so a lookup in progress keeps its
            // current hint state.
            if (AppConfig.positionSaved) {
                regionNotSupported = (Boolean)envelope.payload;
                if (hintView != null && spinner.getVisibility() == View.GONE)
                    updateNextVisibility();

                // The text is written directly here because setShortText skips every write once
                // the flag is true.
                if (regionNotSupported)
                    shortText.setText(getString(R.string.quick_area_not_supported));
            }
        }
        else if (envelope.code == 10) {
            // Code 10 is a CommandResult, and its id picks the branch. A prediction reply's text
            // is forwarded as a code 31 Envelope. A geocoder reply is parsed from the HttpRequest
            // payload, and the first geo object is shown. Results with errors, with an empty list
            // or with unmatched ids are ignored.
            CommandResult result = (CommandResult)envelope;
            if (result.commandId == reverseGeocodeRequestId && !result.hasError) {
                PredictionResponse response = PredictionResponse.fromObject(result.payload);
                if (!response.isError()) {
                    String text = response.getPrediction();
                    ServiceProxy proxy = ServiceProxy.getInstance();
                    proxy.sendAction(new Envelope(31, text));
                }
            }
            else if (result.commandId == geocodeRequestId && !result.hasError) {
                GeocoderResponse response = new GeocoderResponse(((HttpRequest)result.payload).getResponse());
                if (!response.isError() && response.getGeoObjects() != null && response.getGeoObjects().size() != 0)
                    showAddress(Address.fromLocation(response.getGeoObjects().get(0)));
            }
        }
        else if (envelope.code == 26) {
            // Code 26 shows the bonus block and refreshes the amount from ClientProfile, but only
            // when positions are saved.
            if (AppConfig.positionSaved) {
                setViewVisibility(bonusesInfoView, View.VISIBLE);

                if (bonusesValueView != null)
                    bonusesValueView.setText(String.valueOf(ClientProfile.getInstance().getBonusAmount()));
            }
        }
        // Every envelope, whether handled above or not, is still passed to the base class.
        super.handleMessage(envelope);
    }

    @Override
    public String getFragmentClassName() {
        return "Новый заказ: Выбор адреса подачи на карте";
    }

    /**
     * Fixed ScreenStatus answers for this screen: pin visible, enabled, blocked, mode 0.
     */
    @Override
    public boolean isPinVisible() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isBlocked() {
        return true;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The next, find, autolocate and bonus views are checked for null, but addressLayout,
        // spinner and shortText are later used without checks, so the layout must contain them.
        View view = inflater.inflate(R.layout.fragment__create_order__address_from_map_new, container, false);

        bindMainNavigation(view);

        addressLayout = view.findViewById(R.id.address_layout);

        nextButton = view.findViewById(R.id.btnNext);
        if (nextButton != null)
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitAddress();
                }
            });

        findAddressButton = view.findViewById(R.id.findAddress);
        if (findAddressButton != null)
            findAddressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findAddress();
                }
            });

        shortText = (TextView) view.findViewById(R.id.short_text);
        spinner = view.findViewById(R.id.spinner);
        View autolocate = view.findViewById(R.id.autolocate);
        if (autolocate != null)
            autolocate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    autolocate();
                }
            });

        bonusesInfoView = view.findViewById(R.id.bonusesInfo);
        if (bonusesInfoView != null) {
            // The bonus block is shown and clickable only when AppConfig.positionSaved is set.
            // bonusesValueView is looked up only in that case and otherwise stays null, which the
            // null check in the code 26 handler allows for.
            if (AppConfig.positionSaved) {
                bonusesInfoView.setVisibility(View.VISIBLE);
                bonusesInfoView.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           openBonuses();
                                                       }
                                                   }
                );

                bonusesValueView = (TextView) view.findViewById(R.id.bonusesValue);
                bonusesValueView.setText(String.valueOf(ClientProfile.getInstance().getBonusAmount()));
            }
            else
                bonusesInfoView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
