/*
 * Shows the active-order screen once a crew is assigned: it inflates the layout, wires the call,
 * cancel and car-location buttons, and renders the order state, crew details, arrival time and map
 * markers. The map is never touched directly; each map change is posted as an envelope object
 * through ServiceProxy.getInstance().addObject. Incoming envelopes reach handleMessage, which
 * switches on their code to reload the order, refresh the call button, show crew info, open a
 * message dialog, toggle the car controls or reload the driver photo. Order data comes from an
 * ActiveOrderPresenter that ScreenController supplies on first use. crewInfo, carOffset and the
 * photo fields are state shared between these paths. beforeDetach removes the two address markers.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.ActiveOrderPresenter;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.OrderNotifications;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.event.Bounds;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.ItemEnvelope;
import ru.calbeto.maximaclient.event.RangeEnvelope;
import ru.calbeto.maximaclient.event.SelectionEnvelope;
import ru.calbeto.maximaclient.event.SlotEnvelope;
import ru.calbeto.maximaclient.event.TargetEnvelope;
import ru.calbeto.maximaclient.b.a.ScreenStatus;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;
import ru.calbeto.util.log.LogUtils;

/**
 * Implements ScreenStatus: getMode reports carOffset, and the pin, enabled and blocked flags are
 * constants.
 */
public class ActiveOrderFragment extends BaseFragment2 implements ScreenStatus {

    public static ActiveOrderFragment newInstance() {
        ActiveOrderFragment fragment = new ActiveOrderFragment();
        return fragment;
    }

    View arriveContainer;
    TextView arriveTime;
    TextView title;
    TextView description;

    /**
     * Vertical pixel distance from the fragment's center to the map cover's center, set once by
     * the pre-draw listener and sent as the index of each TargetEnvelope that carries the car
     * position; e.g. a root 1000 px tall at top 0 has center 500, a cover at top 0 and 600 px tall
     * has center 300, giving 200.
     */
    int carOffset = 0;
    /**
     * Becomes true after the first pre-draw that finds a root view, so carOffset is measured and
     * the map placed only once.
     */
    boolean mapPositioned = false;
    /**
     * Crew last shown; it is assigned only after updateMap runs, so updateMap compares the
     * previous crew with the new one, and while it is null photo envelopes are ignored.
     */
    CarInfo crewInfo;

    View mapCover;
    View cancelButton;

    View callButton;

    /**
     * Path and end value of the last accepted photo envelope; lastOrderId holds the driverCrc for
     * which submitRating was last called.
     */
    String photoPath;
    long photoTimestamp = 0;
    long lastOrderId = 0;
    ImageView photoView;
    Bitmap photoBitmap = null;

    View carLocation;
    View carContainer;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment__active_order__with_auto, viewGroup, false);
        bindMainNavigation(view);

        arriveContainer = view.findViewById(R.id.arriveContainer);
        arriveTime = (TextView) view.findViewById(R.id.arriveTime);
        // Kept hidden until updateOrder sees the Leave state with an arrival time.
        setViewVisibility(arriveContainer, View.GONE);

        mapCover = view.findViewById(R.id.map_cover);
        photoView = (ImageView) view.findViewById(R.id.photo);
        title = (TextView) view.findViewById(R.id.title);

        callButton = view.findViewById(R.id.call);
        if (callButton != null)
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCallClick();
                }
            });

        setViewVisibility(carContainer, View.GONE);

        carLocation = view.findViewById(R.id.car_location);
        if (carLocation != null) {
            carLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCarLocationClick(view);
                }
            });
            // Hidden until a code-34 envelope for slot 1 carries a non-empty target.
            carLocation.setVisibility(View.GONE);
        }

        // Returning true marks every touch as handled, so views behind the locker never receive
        // it.
        view.findViewById(R.id.map_events_locker).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        description = (TextView) view.findViewById(R.id.description);
        cancelButton = view.findViewById(R.id.btnMain);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCancelConfirm();
                }
            });
        }

        mapCover.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Shift the map target by half of the cover's height change
                TargetEnvelope targetEnvelope = new TargetEnvelope(null);
                // E.g. a cover shrinking from 800 to 600 px tall gives (800 - 600) / 2 = 100, and
                // growing gives a negative shift; the null position makes the envelope carry only
                // this shift.
                targetEnvelope.index = ((oldBottom - oldTop) - (bottom - top)) / 2;
                ServiceProxy.getInstance().addObject(targetEnvelope);
            }
        });
        mapCover.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs before each frame but does work only until mapPositioned is set; if
                // getView() is still null the flag stays false and the next frame retries, and
                // returning true lets drawing go on.
                if (!mapPositioned)
                    try {
                        View fragmentWrapper = ActiveOrderFragment.this.getView();
                        if (fragmentWrapper != null) {
                            int wrapperTop = fragmentWrapper.getTop();
                            int wrapperCenter = wrapperTop + fragmentWrapper.getHeight() / 2;
                            int mapCenter = mapCover.getTop() + mapCover.getHeight() / 2;
                            carOffset = wrapperCenter - mapCenter;
                            // With a known crew position the car is centered using the fresh
                            // offset; otherwise the presenter is told to switch to its list state.
                            if (crewInfo != null && !GeoPoint2.isEmpty(crewInfo.position)) {
                                TargetEnvelope targetEnvelope = new TargetEnvelope(crewInfo.position);
                                targetEnvelope.index = carOffset;
                                ServiceProxy.getInstance().addObject(targetEnvelope);
                            } else {
                                getOrderController().showListState();
                            }
                            ActiveOrderFragment.this.mapPositioned = true;
                        }
                    } catch (Exception error) {
                        LogUtils.logError(error);
                    }
                return true;
            }
        });

        // A failure while filling the screen is logged and ScreenController is handed a null
        // screen, yet the view is still returned.
        try {
            updateOrder();
        } catch (Exception error) {
            LogUtils.logError(error);
            ScreenController.getInstance().refreshState((Screen) null);
        }
        return view;
    }

    private ActiveOrderPresenter orderController;

    /**
     * Builds a dialog from a custom layout holding the title and hint, with one negative button
     * labeled by button that only dismisses it; any Throwable is logged instead of thrown.
     */
    private void showExtraMessage(int code, String title, String hint, String button) {
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog__active_order__extra_message, null);
            TextView titleTv = (TextView) view.findViewById(R.id.title);
            titleTv.setText(title);
            TextView hintTv = (TextView) view.findViewById(R.id.hint);
            hintTv.setText(hint);
            builder.setView(view);
            builder.setCancelable(true)
                    .setNegativeButton(button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int id) {
                            di.dismiss();
                        }
                    })
                    .create()
                    .show();
        } catch (Throwable error) {
            LogUtils.logError(error);
        }
    }

    private void onCarLocationClick(View view) {
        getOrderController().requestCrewPosition();
    }

    /**
     * Fills the description from the crew's color, mark, number and driver name. A valid position
     * recenters the map by carOffset and places the car drawable in slot 1; an invalid one sends
     * slot 1 with a null point and the true flag. The car point and the order's first address,
     * when present, are then sent as a SelectionEnvelope of up to two points; if neither exists
     * nothing is sent.
     */
    private void showCrewInfo(CarInfo crewInfo) {
        String text = String.format(getString(R.string.active_order__crew_info),
                crewInfo.color, crewInfo.mark, crewInfo.number, crewInfo.driverName);
        description.setText(text);
        Vector<GeoPoint2> points = new Vector<>();
        if (!GeoUtils.isInvalidPoint(crewInfo.position)) {
            TargetEnvelope targetEnvelope = new TargetEnvelope(crewInfo.position);
            targetEnvelope.index = carOffset;
            ServiceProxy.getInstance().addObject(targetEnvelope);

            setViewVisibility(carContainer, View.VISIBLE);

            ServiceProxy.getInstance().addObject(new SlotEnvelope(1, crewInfo.position, R.drawable.car, false));
            points.add(crewInfo.position);
        } else {
            setViewVisibility(carContainer, View.GONE);
            ServiceProxy.getInstance().addObject(new SlotEnvelope(1, null, R.drawable.car, true));
        }

        // Must run before crewInfo is replaced, since updateMap reads the old crew to decide
        // whether to request anything.
        updateMap(crewInfo);

        this.crewInfo = crewInfo;

        // Reads the field rather than calling getOrderController, so before the presenter has been
        // looked up no pickup point is added.
        Order order = orderController == null ? null : orderController.requestParams();
        if (order != null) {
            Address from = order.getFirstAddress();
            if (from != null && !GeoPoint2.isEmpty(from.getLocation())) {
                points.add(from.getLocation());
            }
        }
        if (points.size() > 0) {
            ServiceProxy.getInstance().addObject(new SelectionEnvelope(points));
        }
    }

    /**
     * Calls submitRating for a crew whose driverId is positive unless the previous crew has the
     * same driverId and driverCrc and a photo bitmap is loaded, and at most once per driverCrc
     * value kept in lastOrderId; e.g. a crew with crc 42 replaced by one with crc 43 sets
     * lastOrderId to 43 and makes one call.
     */
    private void updateMap(CarInfo newCrewInfo) {
        boolean photoValid = crewInfo != null &&
                crewInfo.driverId == newCrewInfo.driverId &&
                crewInfo.driverCrc == newCrewInfo.driverCrc && photoBitmap != null;

        if (newCrewInfo.driverId > 0)
            if (!photoValid)
                if (lastOrderId != newCrewInfo.driverCrc) {
                    lastOrderId = newCrewInfo.driverCrc;
                    getOrderController().submitRating(newCrewInfo);
                }
    }

    /**
     * The container is shown even when s is null, in which case the previous text stays.
     */
    private void showArriveTime(String s) {
        setViewVisibility(arriveContainer, View.VISIBLE);
        if (s != null) {
            arriveTime.setText(s);
        }
    }

    /**
     * The cached entry is looked up by the order's ident; the button is visible only when that
     * entry exists, has params and its callback is not blank, and hidden in every other case.
     */
    private void updateCallButton() {
        CachedInstance orderTemplate = ServiceProxy.getInstance().fetchEntryById(getOrderController().requestParams().getIdent());
        if (orderTemplate == null || !orderTemplate.hasParams()) {
            callButton.setVisibility(View.GONE);
        } else {
            if (!StringUtils.isBlank(orderTemplate.getParams().getCallback())) {
                callButton.setVisibility(View.VISIBLE);
            } else {
                callButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Call-button clicks are passed to the presenter's requestPayment.
     */
    private void onCallClick() {
        getOrderController().requestPayment();
    }

    /**
     * After the switch every envelope, handled or not, is also passed to the base class.
     */
    @Override
    protected void handleMessage(Envelope envelope) {
        switch (envelope.code) {
            case 35:
                updateOrder();
                break;
            case 36: {
                updateCallButton();
                break;
            }
            // The Bounds fields carry resource ids: top is the title, right the hint, bottom the
            // button label, and left is passed as the code.
            case 41: {
                Bounds msg = (Bounds) envelope;
                showExtraMessage(msg.getLeft(),
                        getString(msg.getTop()),
                        getString(msg.getRight()),
                        getString(msg.getBottom()));
                break;
            }
            case 33: {
                showCrewInfo( ((ItemEnvelope)envelope).item );
                break;
            }
            // Only slot 1, where showCrewInfo places the car drawable, controls the car-location
            // button and car container.
            case 34: {
                SlotEnvelope event = (SlotEnvelope)envelope;
                if ( event.position == 1 ) {
                    if ( carLocation != null ) {
                        carLocation.setVisibility( GeoPoint2.isEmpty(event.target) ? View.GONE : View.VISIBLE );
                    }
                    setViewVisibility(carContainer, !GeoPoint2.isEmpty(event.target) ? View.VISIBLE : View.GONE);
                }
                break;
            }
            // The photo is reloaded when the envelope has a non-blank key with a new end value, or
            // when no bitmap is loaded yet; BitmapFactory.decodeFile returns null for a file it
            // cannot decode, which leaves photoBitmap null so the next envelope tries again.
            case 22: {
                if ( crewInfo != null ) {
                    RangeEnvelope uri = (RangeEnvelope) envelope;
                    if ( ( !StringUtils.isBlank( uri.key ) && photoTimestamp != uri.end ) || photoBitmap == null ) {
                        photoPath = uri.key;
                        photoTimestamp = uri.end;
                        photoBitmap = BitmapFactory.decodeFile(photoPath);
                        photoView.setImageBitmap(photoBitmap);
                    }
                }
                break;
            }
            default:
                break;
        }
        super.handleMessage(envelope);
    }

    /**
     * With no order the presenter is handed back to ScreenController.refreshState and nothing else
     * runs. Otherwise it shows crew info, shows the arrival time only in the Leave state, and sets
     * markers for the first and last addresses. A valid coordinate places the point_a or point_b
     * drawable in slot 1001 or 1002; otherwise that slot is sent with a null point, drawable 0 and
     * the true flag. The title follows the state and the preliminary flag, and the cancel button
     * is hidden once the state counts as running or done.
     */
    protected void updateOrder() {
        Order2 order = getOrderController().requestParams();
        if (order == null) {
            ScreenController.getInstance().refreshState(getOrderController());
            return;
        }

        if (order.hasCrew()) {
            showCrewInfo(order.getCrew());
        }
        if (order.getState() == OrderStatus.Leave) {
            if (order.hasArriveTime()) {
                showArriveTime(order.getArriveTime());
            } else {
                setViewVisibility(arriveContainer, View.GONE);
            }
        } else {
            setViewVisibility(arriveContainer, View.GONE);
        }

        // Markers for the order's first and last addresses
        Address addressFrom = order.getFirstAddress();
        if (addressFrom != null && !GeoUtils.isInvalidCoordinate(addressFrom.lat, addressFrom.lon)) {
            ServiceProxy.getInstance().addObject(new SlotEnvelope(1001,
                    new GeoPoint2(addressFrom.lat, addressFrom.lon), R.drawable.point_a, false));
        } else {
            ServiceProxy.getInstance().addObject(new SlotEnvelope(1001, null, 0, true));
        }

        Address addressTo = order.getLastAddress();
        if (addressTo != null && !GeoUtils.isInvalidCoordinate(addressTo.lat, addressTo.lon)) {
            ServiceProxy.getInstance().addObject(new SlotEnvelope(1002,
                    new GeoPoint2(addressTo.lat, addressTo.lon), R.drawable.point_b, false));
        } else {
            ServiceProxy.getInstance().addObject(new SlotEnvelope(1002, null, 0, true));
        }

        if (title != null) {
            String stateText = OrderNotifications.getStateText(getResources(), order.getState(), order.isPreliminary);
            title.setText(stateText);
        }

        if (OrderNotifications.isRunningOrDone(order.getState())) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "Yes" sits on the negative button and "No" on the positive one; only "Yes" calls the
     * presenter's hasState before dismissing, and any exception is reported through ErrorReporter
     * with the activity.
     */
    void showCancelConfirm() {
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setCancelable(true).setMessage(R.string.active_order__cancel__confirmation)
                    .setNegativeButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getOrderController().hasState();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            builder.create().show();

        } catch (Exception error) {
            ErrorReporter.report(getActivity(), error);
        }
    }

    /**
     * Returns a fixed label for this screen.
     */
    @Override
    public String getFragmentClassName() {
        return "Текущий заказ: найден авто";
    }

    @Override
    public boolean isPinVisible() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    /**
     * Is 0 until the first pre-draw measures the offset.
     */
    @Override
    public int getMode() {
        return carOffset;
    }

    /**
     * Sends the same removal envelopes updateOrder uses for missing addresses, so both address
     * markers are cleared when the screen leaves; slot 1 is not cleared here.
     */
    @Override
    protected void beforeDetach() {
        ServiceProxy.getInstance().addObject(new SlotEnvelope(1001, null, 0, true));
        ServiceProxy.getInstance().addObject(new SlotEnvelope(1002, null, 0, true));
        super.beforeDetach();
    }

    /**
     * Looks up the ActiveOrderPresenter from ScreenController on first call and keeps it in
     * orderController for later calls.
     */
    protected final ActiveOrderPresenter getOrderController() {
        if (orderController == null) {
            orderController = (ActiveOrderPresenter) ScreenController.getInstance().findStateOfType(ActiveOrderPresenter.class);
        }
        return orderController;
    }
}
