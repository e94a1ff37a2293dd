/*
 * Runs the main screen, built around an osmdroid map: a location overlay, an overlay of car icons,
 * a folder of order markers, a navigation drawer and a container that holds one BaseFragment2 at a
 * time. Most behaviour comes through handleEvent. It first passes each Envelope to the attached
 * fragments, then branches on envelope.code to move markers, zoom or centre the map, open dialogs,
 * start calls or payments, or swap screens. Screen swaps go through showFragment, which holds the
 * fragment back while the app is not visible; onResume shows it later. Drawer buttons mostly hand
 * off to the ScreenController singleton, and handleEvent also reads that controller's DebugScreen,
 * ActiveOrderPresenter and FavoritesScreen states to decide what to draw. Permission, payment and
 * cancellation results go back as envelopes through ServiceProxy.addObject.
 */
package ru.calbeto.maximaclient.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import ru.calbeto.maximaclient.reporting.SharedState;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.CarMarker;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.keys.HashedKey;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.db.ConnectionsStore;
import ru.calbeto.maximaclient.event.DetailsEnvelope;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.FlaggedText;
import ru.calbeto.maximaclient.event.FlagsEnvelope;
import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.event.IndexedListEnvelope;
import ru.calbeto.maximaclient.event.NamedListEnvelope;
import ru.calbeto.maximaclient.event.EntriesEnvelope;
import ru.calbeto.maximaclient.event.PriceEnvelope;
import ru.calbeto.maximaclient.event.RecordsEnvelope;
import ru.calbeto.maximaclient.event.RequestEnvelope;
import ru.calbeto.maximaclient.event.ResultEnvelope;
import ru.calbeto.maximaclient.event.SelectionEnvelope;
import ru.calbeto.maximaclient.event.SlotEnvelope;
import ru.calbeto.maximaclient.event.TargetEnvelope;
import ru.calbeto.maximaclient.event.VectorEnvelope;
import ru.calbeto.maximaclient.fragments.AddressFromConfirmFragment;
import ru.calbeto.maximaclient.fragments.AddressFromMapFragment;
import ru.calbeto.maximaclient.fragments.AddressSearchFromFragment;
import ru.calbeto.maximaclient.fragments.AddressToListFragment;
import ru.calbeto.maximaclient.fragments.AddressToSearchFragment;
import ru.calbeto.maximaclient.fragments.ArchiveOrdersFragment;
import ru.calbeto.maximaclient.fragments.BaseFragment2;
import ru.calbeto.maximaclient.fragments.CreateInProcessFragment;
import ru.calbeto.maximaclient.fragments.ActiveOrderFragment;
import ru.calbeto.maximaclient.fragments.CardStoreFragment;
import ru.calbeto.maximaclient.fragments.CancelOrderReasonFragment;
import ru.calbeto.maximaclient.fragments.EmptyFragment2;
import ru.calbeto.maximaclient.fragments.EmptyHistoryFragment;
import ru.calbeto.maximaclient.fragments.ContactSelectorFragment;
import ru.calbeto.maximaclient.fragments.OrderValuesFragment;
import ru.calbeto.maximaclient.fragments.HistoryFragment;
import ru.calbeto.maximaclient.fragments.MessagesFragment;
import ru.calbeto.maximaclient.fragments.ActivationPinFragment;
import ru.calbeto.maximaclient.fragments.NewsFragment;
import ru.calbeto.maximaclient.fragments.CommentFragment;
import ru.calbeto.maximaclient.fragments.OrderStatus;
import ru.calbeto.maximaclient.fragments.OrderSummaryFragment;
import ru.calbeto.maximaclient.fragments.DateTimeFragment;
import ru.calbeto.maximaclient.fragments.OrdersFragment;
import ru.calbeto.maximaclient.fragments.OrderOptionsFragment;
import ru.calbeto.maximaclient.fragments.RegisterPhoneFragment;
import ru.calbeto.maximaclient.fragments.CompletedOrderFragment;
import ru.calbeto.maximaclient.fragments.SettingsFragment;
import ru.calbeto.maximaclient.fragments.ServiceDeskFragment;
import ru.calbeto.maximaclient.fragments.ActiveOrderSearchFragment;
import ru.calbeto.maximaclient.fragments.TaxiFragment;
import ru.calbeto.maximaclient.fragments.TutorialFragment;
import ru.calbeto.maximaclient.fragments.TripRatingFragment;
import ru.calbeto.maximaclient.fragments.FeedbackAnswersFragment;
import ru.calbeto.maximaclient.fragments.WebViewFragment;
import ru.calbeto.maximaclient.b.a.ScreenStatus;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.ActiveOrderPresenter;
import ru.calbeto.maximaclient.activeorder.CreateOrderController;
import ru.calbeto.maximaclient.activeorder.DebugScreen;
import ru.calbeto.maximaclient.activeorder.FavoritesScreen;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.geo.Polygon;
import ru.calbeto.maximaclient.geo.RegionRegistry;
import ru.calbeto.maximaclient.api.GeoSearch;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.maximaclient.tiles.ResourceTileSource;
import ru.calbeto.maximaclient.util.AppInfo;
import ru.calbeto.maximaclient.util.DoubleUtils;
import ru.calbeto.maximaclient.util.MapTypeParser;
import ru.calbeto.maximaclient.util.net.HttpClient;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.util.VersionResult;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.ShareUtils;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.VersionComparator;
import ru.calbeto.util.geo.GeoUtils;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.scheduler.BaseTask;
import ru.calbeto.scheduler.TaskScheduler;
import ru.tinkoff.acquiring.sdk.Money;

/**
 * Acts as the ErrorReporter listener for payment results (onSuccess, onError, onCancelled) and as
 * the fragment host, so fragments report attach and detach here and the toolbar can follow them.
 */
public class MainActivityOsmNew extends ActivityBaseServiceConnected implements ErrorReporter.Listener, ru.calbeto.maximaclient.ui.controls.FragmentHostActivity {

    /**
     * Holds the last location fix that updateCurrentLocation accepted. Being static, it is shared
     * by every instance of the activity. Code 15 sets it to null, so the next fix is not treated
     * as a duplicate and the map can recentre on it.
     */
    static GeoPoint currentLocation;

    private MapView mapView;
    View containerView;

    InputMethodManager inputMethodManager;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View leftDrawer;
    private View makeCallButton;
    View backButton;
    View promoButton;
    private View newOrderButton;
    private View registerButton;
    private View archiveButton;
    private View refButton;
    private View serviceDeskButton;
    private View bankCardsButton;


    TextView orgNameView;
    TextView bonusesValue;
    private TextView ordersTextView;
    private View ordersButton;


    View waitingIndicator;
    TextView waitingMessageView;
    TextView pinTextView;
    View pinView;

    /**
     * Taken from mapView in onCreate. Every setCenter and setZoom that is not animated goes
     * through it.
     */
    private org.osmdroid.api.IMapController mapController;

    /**
     * Set from ScreenStatus.isEnabled in updateToolbarForFragment and reset to false for any other
     * fragment.
     */
    private boolean fragmentShowsMenu;

    /**
     * Set on the first ACTION_DOWN over the container view and returned by isMapTouched.
     */
    boolean mapTouched;
    /**
     * Time of the last ACTION_DOWN, in milliseconds. While it is 0 the elapsed-time clause in
     * updateCurrentLocation cannot pass.
     */
    long lastTouchTime = 0;
    /**
     * Set together with lastTouchTime. updateCurrentLocation treats a false value as permission to
     * recentre.
     */
    boolean userTouchedMap = false;

    /**
     * Mirrors the waiting indicator's visibility as set by code 40. onKeyDown ignores Back while
     * it is true.
     */
    boolean waitingVisible = false;

    /**
     * Makes RegionRegistry.load run at most once per activity instance, on the first region lookup
     * in updateGisSearchMode.
     */
    boolean geoSearchInitialized = false;

    org.osmdroid.views.overlay.ItemizedIconOverlay<org.osmdroid.views.overlay.OverlayItem> markerOverlay;
    org.osmdroid.bonuspack.overlays.FolderOverlay ordersOverlay;

    org.osmdroid.views.overlay.SimpleLocationOverlay locationOverlay;

    /**
     * Passed as the gesture-listener argument of markerOverlay in onCreate.
     */
    ResourceTileSource itemGestureListener;

    /**
     * Copied from ScreenStatus.isBlocked. When true the back button is hidden.
     */
    private boolean fragmentHidesBackButton;
    /**
     * The fragment most recently committed by showFragment. handleEvent uses it when the
     * FragmentManager lists no fragments, and onKeyDown asks it whether it consumes Back.
     */
    BaseFragment2 currentFragment;

    /**
     * A fragment requested while the app was not visible. A later request replaces it, so only the
     * last one is kept, and onResume shows it and clears the field.
     */
    BaseFragment2 pendingFragment;

    int pendingCount = 0;
    /**
     * Time of the last scheduled search-mode update, used to throttle scheduleGisSearchModeUpdate
     * to one run per 5 seconds.
     */
    long lastAutoRefreshTime = 0;

    /**
     * True once updateCurrentLocation has centred the map on a fix. Code 15 resets it so the next
     * fix recentres.
     */
    boolean locationFollowing = false;

    /**
     * The id created by the latest sendOrderRequest call. Each call overwrites it.
     */
    long lastOrderRequestId = 0;

    long lastRequestTime = 0;

    /**
     * Emptied by clearMapObjects together with orderObjectsById.
     */
    HashMap<Integer, org.osmdroid.views.overlay.OverlayItem> markersById = new HashMap<Integer, org.osmdroid.views.overlay.OverlayItem>();
    /**
     * Order markers keyed by the indexId given to updateMapObject. A new marker for the same id
     * replaces the old entry after the old marker is removed from ordersOverlay.
     */
    HashMap<Integer, org.osmdroid.bonuspack.overlays.OverlayWithIW> orderObjectsById = new HashMap<Integer, org.osmdroid.bonuspack.overlays.OverlayWithIW>();
    /**
     * Read by updateMapObject to decide whether a replacement marker opens its info window at
     * once. A missing id counts as true.
     */
    HashMap<Integer, Boolean> markerAnimatedById = new HashMap<Integer, Boolean>();

    /**
     * Set from ScreenStatus.getMode when a fragment attaches, and from the index of a code 38
     * envelope, even when that index is 0.
     */
    int scrollOffset = 0;

    /**
     * Like most show methods here, it wraps showFragment in try/catch, so a failure in newInstance
     * or in the transaction is reported through ErrorReporter and does not reach handleEvent. It
     * is reached through status 26 of code 25.
     */
    private void showDefaultScreen() {
        try {
            showFragment(CancelOrderReasonFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Reached through status 25 of code 25. It leaves the drawer as it is.
     */
    private void showUserScreen() {
        try {
            showFragment(AddressToSearchFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Reached through status 23 of code 25.
     */
    private void showSettingsScreen() {
        try {
            showFragment(OrderOptionsFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Reached through status 27 of code 25.
     */
    private void showHelpScreen() {
        try {
            showFragment(OrderValuesFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Reached through status 22 of code 25.
     */
    private void showProfileScreen() {
        try {
            showFragment(ActivationPinFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Reached through status 5 of code 25.
     */
    private void showPromoScreen() {
        try {
            showFragment(RegisterPhoneFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Called at the end of the code 25 branch, just before it returns.
     */
    private void doNothing() {
    }

    /**
     * Status 20 of code 25. It calls prepareMap, shows OrdersFragment, then closes the drawer. The
     * drawer is closed only if the transaction did not throw.
     */
    private void openOrderScreen() {
        try {
            prepareMap();
            showFragment(OrdersFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 17 of code 25. It shows CompletedOrderFragment and closes the drawer.
     */
    private void showRouteScreen() {
        try {
            showFragment(CompletedOrderFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 28 of code 25. It shows CreateInProcessFragment and closes the drawer.
     */
    private void showCallScreen() {
        try {
            showFragment(CreateInProcessFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 16 of code 25. It shows ActiveOrderFragment and closes the drawer.
     */
    private void showCarScreen() {
        try {
            showFragment(ActiveOrderFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 15 of code 25. After the fragment is committed, the zoom is set three levels below
     * the map's maximum; for example, a maximum of 18 gives zoom 15.
     */
    private void showTariffScreen() {
        try {
            showFragment(ActiveOrderSearchFragment.newInstance());
            mapController.setZoom(mapView.getMaxZoomLevel() - 3);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Shared by statuses 9 and 14 of code 25, so both open HistoryFragment.
     */
    private void showHistoryScreen() {
        try {
            showFragment(HistoryFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 13 of code 25.
     */
    private void showPayScreen() {
        try {
            showFragment(DateTimeFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 12 of code 25.
     */
    private void showLoyaltyScreen() {
        try {
            showFragment(CommentFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 11 of code 25.
     */
    private void showAboutScreen() {
        try {
            showFragment(OrderSummaryFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    private void onEmptyAction() {
    }

    /**
     * Status 3 of code 25. Here the drawer is closed before the fragment is shown, so it closes
     * even if showFragment throws.
     */
    private void showArchiveOrdersScreen() {
        try {
            drawerLayout.closeDrawers();
            prepareMap();

            showFragment(ArchiveOrdersFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 7 of code 25. It closes the drawer first, then shows SettingsFragment.
     */
    private void showOrderScreen() {
        try {
            drawerLayout.closeDrawers();
            prepareMap();
            showFragment(SettingsFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 8 of code 25. It defers to showSupportScreen, so statuses 8, 34 and 36 all end in
     * WebViewFragment.
     */
    private void refreshMainContent() {
        showSupportScreen();
    }

    /**
     * Status 4 of code 25. It closes the drawer before the fragment is shown.
     */
    private void showNewsScreen() {
        try {
            prepareMap();
            drawerLayout.closeDrawers();
            showFragment(NewsFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Looks up the DebugScreen state in ScreenController. The result is true only when such a
     * state exists and its mode is AddrFromMap; with no DebugScreen state it is false.
     */
    private boolean isPickingAddressFromMap() {
        Screen screen = ScreenController.getInstance().findStateOfType(DebugScreen.class);
        return screen == null ? false : ((DebugScreen) screen).getMode() == CreateOrderController.Screen.AddrFromMap;
    }

    /**
     * Reads the onboarding flag, which defaults to false. onCreate writes true the first time it
     * runs the version-change block.
     */
    private boolean isOnboardingShown() {
        return prefs.getBoolean(AppConfig.KEY_ONBOARDING_SHOWN, false);
    }

    /**
     * Compares the saved version name with the installed one through VersionComparator, passing 2
     * as its third argument. Any result other than Equal counts as a change. onCreate stores the
     * new version right after this check passes.
     */
    private boolean isVersionChanged() {
        String version = AppInfo.readVersionName(this);
        String savedVersion = prefs.getString(AppConfig.KEY_APP_VERSION, "");

        return VersionComparator.compareVersions(savedVersion, version, 2) != VersionResult.Equal;
    }

    private void prepareStartup() {
    }

    private void prepareMap() {
    }

    /**
     * The work is posted to handler, so the caller returns at once and the overlay and map are
     * changed in the handler's turn.
     */
    private void updateCurrentLocation(final double lat, final double lon) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty fix removes the location marker but keeps currentLocation, so a later
                // fix at the old point is still dropped as a duplicate.
                if (GeoUtils.isEmptyLocation(lat, lon)) {
                    locationOverlay.setLocation((GeoPoint) null);
                } else {
                    // A fix equal to the stored one returns early, skipping the invalidate at the
                    // end as well.
                    if (currentLocation != null) {
                        if (DoubleUtils.isEqual(lat, currentLocation.getLatitude()) && DoubleUtils.isEqual(lon, currentLocation.getLongitude()))
                            return;
                    }

                    // The overlay receives a separate GeoPoint built from currentLocation instead
                    // of the stored object itself.
                    currentLocation = new GeoPoint(lat, lon);

                    locationOverlay.setLocation(new GeoPoint(currentLocation));
                    // follow the location unless the user has moved the map recently
                    if (!locationFollowing || !userTouchedMap || lastTouchTime != 0
                            && (System.currentTimeMillis() - lastTouchTime) > 15000) {
                        // Because && binds tighter than ||, the test reads (!locationFollowing) ||
                        // (!userTouchedMap) || (lastTouchTime != 0 && elapsed > 15000). Example:
                        // the first fix has locationFollowing false, so the map recentres. With a
                        // touch 5000 ms ago, the first two clauses are false and 5000 is not over
                        // 15000, so the map stays put. Twenty seconds after that touch it
                        // recentres again.
                        locationFollowing = true;
                        mapController.setCenter(currentLocation);
                        // Only while an address is being picked from the map does the new fix also
                        // become the source point of the order status held by ServiceProxy.
                        if (isPickingAddressFromMap())
                            ServiceProxy.getInstance().getStatus().setSource(new GeoPoint2(lat, lon));
                        mapView.postInvalidate();

                        // ScreenController is told about the new location only when the map
                        // actually recentres, not on every accepted fix.
                        ScreenController.getInstance().onLocationChanged(lat, lon);
                    }
                }

                // Reached by empty fixes and by accepted fixes alike; only the duplicate case
                // skips it.
                mapView.invalidate();
            }
        });
    }

    /**
     * All three outcomes end in an IndexedListEnvelope carrying requestCode. If every permission
     * is granted, the envelope is posted at once with null results. A denial without a rationale
     * goes straight to the system request, whose answer arrives in onRequestPermissionsResult. A
     * denial with a rationale first shows a dialog: OK starts the system request, while Cancel or
     * dismissing the dialog posts an empty results array.
     */
    private void checkAndRequestPermissions(final int requestCode, final String[] permissions, String rationale) {
        boolean denied = false;
        boolean showWhy = false;

        for (int i = 0; i < permissions.length; i++) {
            int result = ContextCompat.checkSelfPermission(this, permissions[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                // A non-blank rationale is enough to show the explanation dialog for any denied
                // permission, whatever the platform's shouldShow answer. The loop stops at the
                // first permission that needs explaining.
                if (!StringUtils.isBlank(rationale) || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    showWhy = true;
                    break;
                }
            }
        }

        if (denied) {
            if (showWhy) {
                try {
                    // The array is captured for the OK listener. The Cancel and cancel listeners
                    // capture the parameter itself, which is effectively final.
                    final String[] lpermissions = permissions;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(getString(R.string.empty));
                    builder.setMessage(rationale);

                    builder.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(MainActivityOsmNew.this, lpermissions, requestCode);
                        }
                    });
                    builder.setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // An empty int array, rather than null, marks the request as declined
                            // by the user. Null is used only when everything was already granted.
                            ServiceProxy.getInstance().addObject(new IndexedListEnvelope(requestCode, permissions, new int[0]));
                            dialog.dismiss();
                        }
                    });

                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing by Back or by touching outside reports the same empty
                            // result as pressing Cancel.
                            ServiceProxy.getInstance().addObject(new IndexedListEnvelope(requestCode, permissions, new int[0]));
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception ex) {
                    ErrorReporter.report(this, "Ошибка при показе запроса (checkPermission)", ex);
                }
            } else {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            ServiceProxy.getInstance().addObject(new IndexedListEnvelope(requestCode, permissions, null));
        }
    }

    /**
     * The stored mode defaults to 1. Modes 2, 3 and 4 pick MAPQUESTOSM, PUBLIC_TRANSPORT and
     * MAPNIK; every other value, 1 included, falls to CYCLEMAP. Each branch also installs a new
     * TilesOverlay over the map's current tile provider, so the tiles layer follows the source
     * that was just set.
     */
    private void applyMapSource(SharedPreferences prefs) {

        int mapMode = prefs.getInt(AppConfig.ymapModeKey, 1);

        switch (mapMode) {
            case 2:
                mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPQUESTOSM);
                mapView.getOverlayManager().setTilesOverlay(new org.osmdroid.views.overlay.TilesOverlay(mapView.getTileProvider(), mapView.getResourceProxy()));
                break;
            case 3:
                mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.PUBLIC_TRANSPORT);
                mapView.getOverlayManager().setTilesOverlay(new org.osmdroid.views.overlay.TilesOverlay(mapView.getTileProvider(), mapView.getResourceProxy()));
                break;
            case 4:
                mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
                mapView.getOverlayManager().setTilesOverlay(new org.osmdroid.views.overlay.TilesOverlay(mapView.getTileProvider(), mapView.getResourceProxy()));
                break;
            default:
                mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.CYCLEMAP);
                mapView.getOverlayManager().setTilesOverlay(new org.osmdroid.views.overlay.TilesOverlay(mapView.getTileProvider(), mapView.getResourceProxy()));
                break;
        }
        mapView.postInvalidate();
    }

    /**
     * Bound to the debug-only test button in onCreate. It shows a toast, opens an external map at
     * a fixed point, clears stored connections and reloads the instance cache, all inside one
     * try/catch.
     */
    private void runTestActions(View v) {
        try {
            Toast.makeText(MainActivityOsmNew.this, "test", Toast.LENGTH_SHORT).show();

            showTestPin(new GeoPoint2(55.810455, 37.516023));

            ConnectionsStore.getInstance().clearConnections();
            InstanceCache.getInstance().reload();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Converts the price to an amount in rubles through the acquiring SDK's Money, then hands over
     * to the base class's startPayment with the card-payment title. The outcome comes back through
     * onSuccess, onError or onCancelled.
     */
    private void startCardPayment(String message, double price, String orderId, String phone) {
        Money amount = Money.ofRubles(price);
        startPayment(amount, message, getString(R.string.payment_by_card), orderId, phone);
    }

    /**
     * Writes the value only when the key is absent, so a mode the user already chose survives
     * later version changes. commit writes synchronously.
     */
    private void putDefaultInt(String key, int defaultValue) {
        if (!prefs.contains(key))
            prefs.edit().putInt(key, defaultValue).commit();
    }

    /**
     * Each newline becomes a <br></br> tag before Html.fromHtml runs, so "a\nb" shows on two
     * lines. An iconRes of 0 or less keeps the layout's default icon. The close button always
     * appears, labelled common_text_close when closeText is blank. The positive button appears
     * only when positiveText is non-blank. onClose runs on the close button and on cancel, and
     * exceptions thrown by either callback are logged without reaching the caller.
     */
    private void showMessageDialog(String message, int iconRes, String positiveText, final RequestEnvelope.Callback onPositive, String closeText, final RequestEnvelope.Callback onClose) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog__extra_message, null, false);
            TextView messageView = (TextView) dialogLayout.findViewById(R.id.message);
            messageView.setText(Html.fromHtml(message.replaceAll("\n", "<br></br>")));

            if (iconRes > 0) {
                ImageView iconView = (ImageView) dialogLayout.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
                iconView.setImageResource(iconRes);
            }

            builder.setView(dialogLayout);

            builder.setCancelable(true).setNegativeButton(StringUtils.isBlank(closeText) ? getString(R.string.common_text_close) : closeText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            if (onClose != null) {
                                try {
                                    onClose.run();
                                } catch (Exception ex) {
                                    LogUtils.logError(ex);
                                }
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (onClose != null) {
                        try {
                            onClose.run();
                        } catch (Exception ex) {
                            LogUtils.logError(ex);
                        }
                    }
                }
            });

            if (!StringUtils.isBlank(positiveText)) {
                builder.setPositiveButton(positiveText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                if (onPositive != null) {
                                    try {
                                        onPositive.run();
                                    } catch (Exception ex) {
                                        LogUtils.logError(ex);
                                    }
                                }
                            }
                        });
            }


            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * The raw List cast hands the Vector straight to zoomToPoints with no copy.
     */
    private void showOrdersOnMap(Vector<GeoPoint2> items) {
        zoomToPoints((List) items);
    }

    /**
     * Like the other drawer actions, it passes an integer to ScreenController.canHandleOwn and
     * leaves the choice of screen to the controller. The same value 2 is used by the registration
     * prompt of code 47.
     */
    private void openRegistration() {
        try {
            ScreenController.getInstance().canHandleOwn(2);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Unlike its neighbours, it neither closes the drawer nor catches exceptions.
     */
    private void openArchive() {
        ScreenController.getInstance().canHandleOwn(8);
    }

    private void openAbout() {
        try {
            ScreenController.getInstance().canHandleOwn(9);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    private void openBecomeDriver() {
        try {
            ScreenController.getInstance().canHandleOwn(11);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Uses the controller's showLoginState rather than an integer code.
     */
    private void openPromo() {
        try {
            ScreenController.getInstance().showLoginState();
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    private void openNewOrder() {
        try {
            ScreenController.getInstance().canHandleOwn(3);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    private void openProfile() {
        try {
            ScreenController.getInstance().canHandleOwn(5);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * The drawer is closed before the controller is called, so it closes even if the controller
     * throws.
     */
    private void openMyOrders() {
        try {
            drawerLayout.closeDrawers();
            ScreenController.getInstance().canHandleOwn(10);
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }

    }

    private void openNews() {
        try {
            drawerLayout.closeDrawers();
            ScreenController.getInstance().canHandleOwn(7);
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Starts an order request carrying Trip.EMPTY through sendOrderRequest, which gives it a fresh
     * request id.
     */
    private void openCallDriver() {
        try {
            drawerLayout.closeDrawers();
            sendOrderRequest(Trip.EMPTY);
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * In debug mode the contact line shows the name and the uid; otherwise it is hidden when the
     * name is blank. A registered client, or a stored client_id above 0 while positionSaved is
     * false, hides the register, archive and orders buttons. Every caller here runs
     * updateDrawerVisibility next, which sets archive and orders to visible again in that same
     * case.
     */
    private void updateDrawerContact() {
        if (AppConfig.isDebugMode(this))
            ((TextView) findViewById(R.id.tvDrawerContactFIO)).setText(String.format("%s\nuid = %s", ClientProfile.getInstance().getName(), ClientProfile.getInstance().getUid()));
        else {
            findViewById(R.id.tvDrawerContactFIO).setVisibility(View.VISIBLE);
            if (StringUtils.isBlank(ClientProfile.getInstance().getName()))
                findViewById(R.id.tvDrawerContactFIO).setVisibility(View.GONE);
            else
                ((TextView) findViewById(R.id.tvDrawerContactFIO)).setText(String.format("%s", ClientProfile.getInstance().getName()));
        }
        ((TextView) findViewById(R.id.tvDrawerContactPhone)).setText(ClientProfile.getInstance().getPhone());

        // "client_id" is read straight from preferences with 0 as the default, so a missing key
        // counts as not registered.
        if (ClientProfile.getInstance().isRegistered() || (prefs.getInt("client_id", 0) > 0 && AppConfig.positionSaved == false)) {
            registerButton.setVisibility(View.GONE);
            archiveButton.setVisibility(View.GONE);
            ordersButton.setVisibility(View.GONE);
        }

        // The bonus value is written only when positionSaved is true. Otherwise onCreate hides the
        // bonus block.
        if (AppConfig.positionSaved) {
            if(bonusesValue != null) {
                bonusesValue.setText(""+ClientProfile.getInstance().getBonusAmount());
            }
        }
    }

    /**
     * Reached through status 0 of code 25. It catches Throwable instead of Exception, then both
     * logs the error and reports it.
     */
    private void showInitialScreen() {
        try {
            prepareStartup();
            drawerLayout.closeDrawers();
            showFragment(AddressFromMapFragment.newInstance());
        } catch (Throwable ex) {
            LogUtils.logError(ex);
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Runs only when positionSaved is true and center is non-null, at most once per 5000 ms. The
     * timestamp is updated before scheduling, so calls inside the window are dropped, not queued.
     * Example: calls at 0, 3000 and 6000 ms start updates at 0 and 6000 only. The update itself
     * runs later as a TaskScheduler task.
     */
    private void scheduleGisSearchModeUpdate(final GeoPoint2 center) {
        if (AppConfig.positionSaved && center != null && System.currentTimeMillis() - lastAutoRefreshTime > 5000) {
            lastAutoRefreshTime = System.currentTimeMillis();
            TaskScheduler.getInstance().schedule(new BaseTask() {
                @Override
                protected void doRun() {
                    updateGisSearchMode(center);
                }
            });
        }
    }

    /**
     * Acts only while an address is being picked from the map. GeoSearch.enabled and current
     * are reset first, then set again from the cached instance's retry count. A missing instance
     * counts as 0. Values 0 and 3 select a named source, 0 and 2 run the region lookup, 1 turns
     * 2Gis off, and any other value re-enables the address source.
     */
    private void updateGisSearchMode(GeoPoint2 center) {
        try {
            if (isPickingAddressFromMap()) {
                // GeoSearch fields are static and shared by the whole app, so resetting them here
                // affects every search until the code below sets them again.
                GeoSearch.enabled = false;
                GeoSearch.current = null;

                // Finds the cached instance nearest to the given center. Its retry count selects
                // one of the branches described in the Javadoc above.
                CachedInstance currentInstance = InstanceCache.getInstance().findNearby(center);
                int state = 0;
                if (currentInstance != null) {
                    state = currentInstance.getRetryCount();
                    if (state == 0 || state == 3) {
                        GeoSearch source = GeoSearch.findAddressSource(currentInstance.serverAddress, true);
                        GeoSearch.current = source;
                    }
                } else
                    state = 0;

                // 2Gis use is then decided by region: it is off when center is null or no loaded
                // polygon contains it, and on when one does, in which case that polygon's regionId
                // is applied.
                if (state == 0 || state == 2) {
                    // region polygons are loaded on first use
                    if (!geoSearchInitialized) {
                        RegionRegistry.load(this);
                        geoSearchInitialized = true;
                    }

                    boolean changed = false;
                    boolean useOld = GeoSearch.use2Gis;
                    String regionId = "";
                    String regionName = "";
                    if (center == null) {
                        GeoSearch.use2Gis = false;
                    } else {
                        Polygon region = RegionRegistry.findRegion(center.latitude, center.longitude);
                        if (region == null)
                            GeoSearch.use2Gis = false;
                        else {
                            GeoSearch.use2Gis = true;
                            // setRegion reports whether the region actually changed; that result
                            // only affects the debug toast below.
                            changed = GeoSearch.setRegion(region.regionId);
                            regionId = region.regionId;
                            regionName = region.regionName;
                        }
                    }
                    // In debug builds a toast appears only when the region changed or the use2Gis
                    // flag flipped, so repeated updates inside one region stay silent.
                    if (AppConfig.isDebugBuild && (changed || useOld != GeoSearch.use2Gis)) {
                        showToastAsync(String.format("Изменился режим поиска по 2Gis: %s (%s - %s)", "" + GeoSearch.use2Gis, regionId, regionName));
                    }
                } else if (state == 1) {
                    GeoSearch.use2Gis = false;
                } else
                    GeoSearch.enabled = true;
            }
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Opens the service desk through ScreenController. This button's visibility is set in
     * updateDrawerVisibility.
     */
    private void openServiceDesk() {
        try {
            ScreenController.getInstance().showServiceDesk();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Bank cards open through ScreenController.openCards. updateDrawerVisibility shows this button
     * only when payments are active and the client is registered.
     */
    private void openBankCards() {
        try {
            ScreenController.getInstance().openCards();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Does nothing unless positionSaved is true, which matches the visibility rule for refButton.
     */
    private void openReferral() {
        try {
            if (AppConfig.positionSaved) {
                ScreenController.getInstance().requestParams();
            }
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Opens an order chat when the start intent carries EXTRA_PARAM__OPEN_ORDER_INFO and it parses
     * to a non-empty Trip. It is called from onCreate, onNewIntent and onRestoreInstanceState, and
     * it reads the extra without removing it.
     */
    private void handleStartIntent() {
        if (AppConfig.isDebugMode(this))
            LogUtils.logDebug("MainActivityOsmNew.checkStartIntent");
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                if (extras.containsKey("EXTRA_PARAM__OPEN_ORDER_INFO")) {
                    String info = extras.getString("EXTRA_PARAM__OPEN_ORDER_INFO");
                    Trip item = Trip.parse(info);
                    if (!Trip.isNullOrEmpty(item)) {
                        ScreenController.getInstance().openChatById(item);
                    }
                }
            }
        }
    }

    /**
     * Status 37 of code 25.
     */
    private void showBalanceScreen() {
        try {
            showFragment(CardStoreFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 38 of code 25. That case already checks positionSaved before calling here.
     */
    private void showTeamScreen() {
        try {
            showFragment(TutorialFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 35 of code 25.
     */
    private void showReviewsScreen() {
        try {
            showFragment(EmptyFragment2.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Target of statuses 34 and 36, and of status 8 through refreshMainContent.
     */
    private void showSupportScreen() {
        try {
            showFragment(WebViewFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 33 of code 25. FeedbackAnswersFragment is built with create, not newInstance.
     */
    private void showDiscountsScreen() {
        try {
            showFragment(FeedbackAnswersFragment.create());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 32 of code 25.
     */
    private void showBonusesScreen() {
        try {
            showFragment(ServiceDeskFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 31 of code 25.
     */
    private void showChatScreen() {
        try {
            showFragment(MessagesFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 29 of code 25. When positionSaved is false no fragment is shown, but the drawer still
     * closes.
     */
    private void showTaxiScreen() {
        try {
            if (AppConfig.positionSaved)
                showFragment(TaxiFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Status 30 of code 25. It has the same positionSaved gate as showTaxiScreen.
     */
    private void showOnlineScreen() {
        try {
            if (AppConfig.positionSaved)
                showFragment(ContactSelectorFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Runs from code 42, code 26 and the end of onCreate. The registration test matches
     * updateDrawerContact: registered, or client_id above 0 with positionSaved false.
     */
    private void updateDrawerVisibility() {
        ScreenController screen = ScreenController.getInstance();

        if (ClientProfile.getInstance().isRegistered() || (prefs.getInt("client_id", 0) > 0 && AppConfig.positionSaved == false)) {
            registerButton.setVisibility(View.GONE);
            archiveButton.setVisibility(View.VISIBLE);
            ordersButton.setVisibility(View.VISIBLE);

            if (AppConfig.positionSaved && !StringUtils.isBlank(ClientProfile.getInstance().getUid()))
                newOrderButton.setVisibility(View.VISIBLE);
        } else {
            registerButton.setVisibility(View.VISIBLE);

            if(AppConfig.positionSaved && ClientProfile.getInstance().isRegistered() == false)
                newOrderButton.setVisibility(View.GONE);

            archiveButton.setVisibility(View.GONE);
            ordersButton.setVisibility(View.GONE);
        }

        // This chain sets newOrderButton in every case, so it decides the final visibility over
        // the assignments above. The button is hidden while an ActiveOrderPresenter or DebugScreen
        // state exists, or while positionSaved is true for an unregistered client; otherwise it is
        // shown.
        if(screen.findStateOfType(ActiveOrderPresenter.class) != null)
            newOrderButton.setVisibility(View.GONE);
        else if(screen.findStateOfType(DebugScreen.class) != null)
            newOrderButton.setVisibility(View.GONE);
        else if (AppConfig.positionSaved && ClientProfile.getInstance().isRegistered() == false)
            newOrderButton.setVisibility(View.GONE);
        else
            newOrderButton.setVisibility(View.VISIBLE);

        // Precedence groups this as (!positionSaved && !serviceDeskEnabled) || blank URL || not
        // registered. Example: positionSaved true, serviceDeskEnabled false, a URL set and a
        // registered client leave the button visible.
        if (!AppConfig.positionSaved && !AppConfig.serviceDeskEnabled || StringUtils.isBlank(AppConfig.serviceDeskUrl) || ClientProfile.getInstance().isRegistered() == false)
            setViewVisibility(serviceDeskButton, View.GONE);
        else
            setViewVisibility(serviceDeskButton, View.VISIBLE);

        // Bank cards need both TinkoffSettings.isActive and a registered client.
        if (TinkoffSettings.isActive() && ClientProfile.getInstance().isRegistered())
            setViewVisibility(bankCardsButton, View.VISIBLE);
        else
            setViewVisibility(bankCardsButton, View.GONE);

        // The referral button appears only when positionSaved is true and the client is
        // registered.
        if (!AppConfig.positionSaved) {
            setViewVisibility(refButton, View.GONE);
        } else {
            if (ClientProfile.getInstance().isRegistered() == false) {
                setViewVisibility(refButton, View.GONE);
            } else
                setViewVisibility(refButton, View.VISIBLE);
        }

        // The promo button needs positionSaved together with push enabled in the client profile.
        if (AppConfig.positionSaved && ClientProfile.getInstance().isPushEnabled()) {
            setViewVisibility(promoButton, View.VISIBLE);
        } else {
            setViewVisibility(promoButton, View.GONE);
        }

        ((TextView) findViewById(R.id.companyName)).setText(AppConfig.dispatcherName);
    }

    /**
     * The app-active flag is cleared before the base class closes, so anything it triggers already
     * sees the app as inactive.
     */
    @Override
    protected void close() {
        AppConfig.appActive = false;
        super.close();
    }

    /**
     * ordersOverlay is added back if it is missing. A marker already stored under indexId has its
     * info window closed and is taken off the overlay, and its animate flag is carried over. An
     * empty position only drops the stored entry. Otherwise a new marker is built, anchored
     * bottom-centre, and stored under indexId. Code 34 calls this with the slot's position as
     * indexId, its target as the point and its count as the icon resource.
     */
    public void updateMapObject(int indexId, GeoPoint2 position, int newIconRes, Bitmap image, String caption) {
        try {
            if (!mapView.getOverlayManager().contains(ordersOverlay))
                mapView.getOverlayManager().add(ordersOverlay);

            boolean animate;

            org.osmdroid.bonuspack.overlays.OverlayWithIW existingObject;

            if (orderObjectsById.containsKey(indexId)) {
                existingObject = orderObjectsById.get(indexId);
                animate = markerAnimatedById.containsKey(indexId) ? markerAnimatedById.get(indexId) : true;
                ((org.osmdroid.bonuspack.overlays.Marker) existingObject).closeInfoWindow();
            } else {
                existingObject = null;
                animate = true;
            }

            ordersOverlay.remove(existingObject);

            if (GeoUtils.isEmptyPoint(position)) {
                if (existingObject != null) {
                    orderObjectsById.remove(indexId);
                    mapView.postInvalidate();
                }
            } else {
                // PinIconProvider is passed as the marker's resource proxy, so any bitmap the
                // marker asks it for resolves to the provider's single icon.
                org.osmdroid.bonuspack.overlays.Marker orderMarker = new org.osmdroid.bonuspack.overlays.Marker(mapView, new PinIconProvider());
                orderMarker.setPosition(new GeoPoint(position.latitude, position.longitude));
                // An anchor of (0.5, 1.0) puts the bottom-centre of the icon on the geographic
                // point.
                orderMarker.setAnchor(0.5f, 1.0f);
                orderMarker.setIcon(getResources().getDrawable(newIconRes));

                if (image != null) {
                    Drawable photo = new BitmapDrawable(getResources(), image);
                    orderMarker.setImage(photo);
                }

                if (!StringUtils.isBlank(caption))
                    orderMarker.setTitle(caption);

                // The info bubble is attached only when there is an image or a caption to show. It
                // opens at once only when animate is true.
                if (image != null || !StringUtils.isBlank(caption)) {
                    orderMarker.setInfoWindow(new DriverInfoBubble(mapView));
                    if (animate)
                        orderMarker.showInfoWindow();
                }

                orderObjectsById.put(indexId, orderMarker);
                ordersOverlay.add(orderMarker);

                mapView.postInvalidate();
            }
        } catch (Resources.NotFoundException ex) {
            LogUtils.logError(getString(R.string.error_map__update_object_position), ex);
        }
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
        // Fragments attached by the FragmentManager get the same toolbar setup that showFragment
        // applies.
        updateToolbarForFragment(fragment);
    }

    /**
     * A null or empty list does nothing, and one point only pans. Several points are fitted to
     * their bounding box, with latitude span/6 and longitude span/4.5 added on every side.
     * Example: latitudes 55.0 to 55.6 add 0.1 each way, giving 54.9 to 55.7; longitudes 37.0 to
     * 37.9 add 0.2, giving 36.8 to 38.1. The map then animates to the box centre, 55.3 and 37.45.
     * Identical points give a zero-size box.
     */
    public void zoomToPoints(List<GeoPoint2> geoPoints) {
        try {
            if (geoPoints != null && geoPoints.size() != 0) {
                if (geoPoints.size() == 1) {
                    GeoPoint2 point = geoPoints.get(0);
                    mapView.getController().animateTo(new GeoPoint(point.latitude, point.longitude));
                } else {
                    double maxLatitude = -Double.MAX_VALUE;
                    double maxLongitude = -Double.MAX_VALUE;
                    double minLatitude = Double.MAX_VALUE;
                    double minLongitude = Double.MAX_VALUE;
                    for (int i = 0; i < geoPoints.size(); i++) {
                        GeoPoint2 point = geoPoints.get(i);
                        double latitude = point.latitude;
                        double longitude = point.longitude;
                        if (latitude > maxLatitude)
                            maxLatitude = latitude;
                        if (latitude < minLatitude)
                            minLatitude = latitude;
                        if (longitude > maxLongitude)
                            maxLongitude = longitude;
                        if (longitude < minLongitude)
                            minLongitude = longitude;
                    }

                    double latitudeSpan = Math.abs(maxLatitude - minLatitude);
                    double longitudeSpan = Math.abs(maxLongitude - minLongitude);

                    double latSpan = 6;
                    double lonSpan = 4.5;

                    // add a margin around the points
                    double shiftLat = latitudeSpan / latSpan;
                    double shiftLon = longitudeSpan / lonSpan;

                    double minLat = minLatitude - shiftLat;
                    double minLon = minLongitude - shiftLon;
                    double maxLat = maxLatitude + shiftLat;
                    double maxLon = maxLongitude + shiftLon;

                    // BoundingBoxE6 takes north, east, south and west in that order, so the maxima
                    // come first.
                    mapView.zoomToBoundingBox(new BoundingBoxE6(maxLat, maxLon, minLat, minLon));

                    double latitudeCenter = (minLat + maxLat) / 2.0;
                    double longitudeCenter = (minLon + maxLon) / 2.0;

                    mapView.getController().animateTo(new GeoPoint(latitudeCenter, longitudeCenter));
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Builds a geo: URI whose query holds the latitude, the longitude and a bracketed label, and
     * restricts it to one map package. The activity starts only if that package resolves the
     * intent, so on a device without it nothing happens.
     */
    void showTestPin(GeoPoint2 point) {
        String pinLabel = "test pin";

        String mapUri = "geo:0,0?q="
                + java.lang.Double.toString(point.latitude) + ","
                + java.lang.Double.toString(point.longitude)
                + "(" + pinLabel + ")";

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapUri));
        intent.setPackage("com.google.android.apps.maps");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Car icons go into markerOverlay with empty title and snippet and a centred hotspot. They are
     * not tracked by id, so only removeAllItems in clearMapObjects removes them. A missing
     * drawable is logged and the icon skipped.
     */
    public void addCarMarker(GeoPoint2 point, int newIconRes) {
        try {
            if (!mapView.getOverlayManager().contains(markerOverlay))
                mapView.getOverlayManager().add(markerOverlay);

            org.osmdroid.views.overlay.OverlayItem markerItem = new org.osmdroid.views.overlay.OverlayItem("", "", new GeoPoint(point.latitude, point.longitude));
            markerItem.setMarker(getResources().getDrawable(newIconRes));
            markerItem.setMarkerHotspot(org.osmdroid.views.overlay.OverlayItem.HotspotPlace.CENTER);
            markerOverlay.addItem(markerItem);

            mapView.postInvalidate();
        } catch (Resources.NotFoundException ex) {
            LogUtils.logError(getString(R.string.error_map__add_object), ex);
        }
    }

    /**
     * A fresh id from IdGenerator is stored in lastOrderRequestId before ServiceProxy.setStatus
     * receives the id and the trip, so the field names the newest request.
     */
    public void sendOrderRequest(Trip data) {
        long requestId = IdGenerator.nextLongId();
        lastOrderRequestId = requestId;
        ServiceProxy.getInstance().setStatus(requestId, data);
    }

    /**
     * The keyboard is hidden even when the fragment is only deferred. While the app is not visible
     * the fragment is just stored, and onResume calls back here. Otherwise the switch from the
     * previous fragment class name ("" if none) to the new one is reported to SharedState, the
     * container is replaced and committed, and the toolbar is set up for the new fragment.
     */
    void showFragment(BaseFragment2 fragment) {
        hideKeyboard();
        // while the activity is in background the fragment is shown on resume
        if (!AppConfig.isVisibleNow()) {
            pendingFragment = fragment;
            return;
        }

        String page = currentFragment == null ? "" : currentFragment.getFragmentClassName();
        currentFragment = fragment;
        String newPage = currentFragment == null ? "" : currentFragment.getFragmentClassName();
        if (currentFragment != null)
            SharedState.getInstance().report(page, newPage);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

        updateToolbarForFragment(fragment);
    }

    @Override
    protected void handleEvent(Envelope envelope) {
        // Every BaseFragment2 the FragmentManager holds receives the envelope, not only the one in
        // the container. currentFragment is used only when that list is null or empty.
        List<Fragment> currentFragments = getSupportFragmentManager().getFragments();
        if (currentFragments != null && currentFragments.size() > 0) {
            for (Fragment currentFragment : currentFragments) {
                if (currentFragment instanceof BaseFragment2)
                    ((BaseFragment2) currentFragment).processMessage(envelope);
            }
        } else {
            if (currentFragment != null)
                currentFragment.processMessage(envelope);
        }

        // Code 29 carries a GeoPoint2. It schedules a search-mode update only when positionSaved
        // is true, and then only in debug builds or when the configured default coordinates are
        // valid.
        if (AppConfig.positionSaved && envelope.code == 29) {
            GeoPoint2 p = (GeoPoint2) envelope.payload;
            if (p != null) {
                if (AppConfig.isDebugBuild || !GeoUtils.isInvalidCoordinate(AppConfig.defaultLat, AppConfig.defaultLon)) {
                    scheduleGisSearchModeUpdate(p);
                }
            }
        }

        if (envelope.code == 34) {
            Envelope lenvelope = envelope;
            SlotEnvelope renvelope = (SlotEnvelope) lenvelope;
            // Code 34 moves or removes one order marker, with no image and no caption.
            updateMapObject(renvelope.position, renvelope.target, renvelope.count, null, null);
        } else if (envelope.code == 64) {
            PriceEnvelope lenvelope = (PriceEnvelope) envelope;
            // Code 64 starts a card payment, passing the envelope's description, amount, order id
            // and card id.
            startCardPayment(lenvelope.getDescription(), lenvelope.getAmount(), lenvelope.getOrderId(), lenvelope.getCardId());
        } else if (envelope.code == 62) {
            SelectionEnvelope lenvelope = (SelectionEnvelope) envelope;
            Vector<GeoPoint2> items = lenvelope.getItems();
            // Code 62 fits the map to the points in the selection.
            showOrdersOnMap(items);
        } else if (envelope.code == 42) {
            updateDrawerVisibility();
        } else if (envelope.code == 21) {
            // Code 21 removes every marker first, so even the early returns below leave the map
            // empty. With positionSaved, cars are drawn only while a DebugScreen is in AddrFromMap
            // mode or, with no DebugScreen, while the active order exists in state Created or
            // Unknown. A return here also skips invalidateMap and super.handleEvent.
            clearMapObjects();

            // car markers are shown only while an order is being created or is not yet taken
            if (AppConfig.positionSaved) {
                DebugScreen screen = (DebugScreen) ScreenController.getInstance().findStateOfType(DebugScreen.class);
                if (screen != null) {
                    if (screen.getMode() != CreateOrderController.Screen.AddrFromMap)
                        return;
                } else {
                    ActiveOrderPresenter presenter = (ActiveOrderPresenter) ScreenController.getInstance().findStateOfType(ActiveOrderPresenter.class);
                    if (presenter == null)
                        return;

                    Order2 order = presenter.requestParams();
                    if (order == null)
                        return;

                    OrderStatus state = order.getState();
                    if (state != OrderStatus.Created && state != OrderStatus.Unknown)
                        return;
                }
            }

            VectorEnvelope previousEnvelope = (VectorEnvelope) envelope;
            Vector<CarMarker> vector = previousEnvelope.items;
            if (vector != null && vector.size() > 0) {
                int markerResId;
                for (CarMarker item : vector) {
                    // A car type whose drawable id is 0 is skipped, not drawn with a default icon.
                    markerResId = CarMarker.getDrawableForType(item.carType);
                    if (markerResId != 0) {
                        addCarMarker(item.location, markerResId);
                    }
                }
            }

            invalidateMap();
        } else if (envelope.code == 67) {
            // envelope.payload must be an Integer here.
            mapController.setZoom((Integer) envelope.payload);
            invalidateMap();
        } else if (envelope.code == 27) {
            // Code 27 is a location fix. It is dropped, and super.handleEvent skipped, while the
            // active order's first address has a name. Otherwise the location is updated, and
            // outside debug builds with positionSaved a search-mode update is scheduled from the
            // same point.
            Screen screen = ScreenController.getInstance().findStateOfType(ActiveOrderPresenter.class);
            if (screen != null && ((ActiveOrderPresenter) screen).requestParams() != null
                    && ((ActiveOrderPresenter) screen).requestParams().getFirstAddress() != null && ((ActiveOrderPresenter) screen).requestParams().getFirstAddress() != null
                    && ((ActiveOrderPresenter) screen).requestParams().getFirstAddress().name != null) {
                return;
            }
            GeoPoint2 point = (GeoPoint2) envelope.payload;
            updateCurrentLocation(point.latitude, point.longitude);
            if (!AppConfig.isDebugBuild && AppConfig.positionSaved) {
                scheduleGisSearchModeUpdate(point);
            }
        } else if (envelope.code == 40) {
            // Code 40 shows or hides the blocking waiting indicator. Hiding also clears its text,
            // and waitingVisible is kept in step for onKeyDown.
            FlaggedText flaggedText = (FlaggedText) envelope;
            if (flaggedText.flag == false) {
                waitingVisible = false;
                waitingIndicator.setVisibility(View.GONE);
                waitingMessageView.setText("");
            } else {
                waitingVisible = true;
                waitingIndicator.setVisibility(View.VISIBLE);
                waitingMessageView.setText(flaggedText.text);
            }
        } else if (envelope.code == 32) {
            // Code 32 asks for the current map centre to be sent to ScreenController again.
            sendMapCenterEvent();
        } else if (envelope.code == 26) {
            // Code 26 refreshes the drawer's contact details and then its button visibility, in
            // that order.
            updateDrawerContact();
            updateDrawerVisibility();
        } else if (envelope.code == 39) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else if (envelope.code == 31) {
            // Code 31 sets the pin caption. A blank or null caption leaves the previous text and
            // visibility as they are.
            String cap = (String) envelope.payload;
            if (pinTextView != null && !StringUtils.isBlank(cap)) {
                pinTextView.setVisibility(View.VISIBLE);
                pinTextView.setText(cap);
            }
        } else if (envelope.code == 25) {
            IndexEnvelope inenv = (IndexEnvelope) envelope;
            // Code 25 selects a screen by status. Values with no case, such as 1, 2, 19 or
            // anything above 38, show a message only in debug mode. This branch returns, so
            // super.handleEvent never sees code 25.
            switch (inenv.getStatus()) {
                case 0:
                    showInitialScreen();
                    break;
                case 3:
                    showArchiveOrdersScreen();
                    break;
                case 4:
                    showNewsScreen();
                    break;
                case 5:
                    showPromoScreen();
                    break;
                case 6:
                    showPaymentScreen();
                    break;
                case 7:
                    showOrderScreen();
                    break;
                case 8:
                    refreshMainContent();
                    break;
                case 9:
                    showHistoryScreen();
                    break;
                case 10:
                    openSavedAddresses();
                    break;
                case 11:
                    showAboutScreen();
                    break;
                case 12:
                    showLoyaltyScreen();
                    break;
                case 13:
                    showPayScreen();
                    break;
                case 14:
                    showHistoryScreen();
                    break;
                case 15:
                    showTariffScreen();
                    break;
                case 16:
                    showCarScreen();
                    break;
                case 17:
                    showRouteScreen();
                    break;
                case 18:
                    openSavedAddresses();
                    break;
                case 20:
                    openOrderScreen();
                    break;
                case 21:
                    showSearchScreen();
                    break;
                case 22:
                    showProfileScreen();
                    break;
                case 23:
                    showSettingsScreen();
                    break;
                case 24:
                    showLoyaltyRules();
                    break;
                case 25:
                    showUserScreen();
                    break;
                case 26:
                    showDefaultScreen();
                    break;
                case 27:
                    showHelpScreen();
                    break;
                case 28:
                    showCallScreen();
                    break;
                case 29:
                    showTaxiScreen();
                    break;
                case 30:
                    showOnlineScreen();
                    break;
                case 31:
                    showChatScreen();
                    break;
                case 32:
                    showBonusesScreen();
                    break;
                case 33:
                    showDiscountsScreen();
                    break;
                case 34:
                    showSupportScreen();
                    break;
                case 35:
                    showReviewsScreen();
                    break;
                case 36:
                    showSupportScreen();
                    break;
                case 37:
                    showBalanceScreen();
                    break;
                case 38:
                    if (AppConfig.positionSaved) {
                        showTeamScreen();
                    }
                    break;
                default:
                    if (AppConfig.isDebugMode(this))
                        showMessage(getString(R.string.cannot_show_view) + ": id=2");
            }
            doNothing();
            return;
        } else if (envelope.code == 38) {
            // Code 38 first centres the map on the target when there is one, then scrolls
            // vertically by index pixels, so the point can sit off the view's centre. scrollOffset
            // records the index even when it is 0.
            TargetEnvelope lenvelope = (TargetEnvelope) envelope;
            if (lenvelope.target != null)
                centerMapOnPoint(lenvelope.target);
            if (lenvelope.index != 0)
                mapView.scrollBy(0, lenvelope.index);
            scrollOffset = lenvelope.index;
        }
        else if (envelope.code == 15) {
            // Code 15 stops location following and forgets the last fix, so the next fix recentres
            // instead of being dropped as a duplicate, and then starts a background reload.
            locationFollowing = false;
            currentLocation = null;
            reloadDataInBackground();
        } else if (envelope.code == 53) {
            // Code 53 passes name as the message, kind as the icon resource, token and onFail as
            // the positive button, onDone as the close callback, and a close label taken from
            // string resource count when it is non-zero, otherwise from value.
            RequestEnvelope renv = (RequestEnvelope) envelope;

            showMessageDialog(renv.name, renv.kind, renv.token, renv.onFail,
                    renv.count != 0 ? getString(renv.count) : renv.value, renv.onDone);
        } else if (envelope.code == 54) {
            // Code 54 adds the entries to the FavoritesScreen state if one exists; otherwise it
            // pushes a new FavoritesScreen holding them.
            EntriesEnvelope lenv = (EntriesEnvelope) envelope;

            FavoritesScreen state = (FavoritesScreen) ScreenController.getInstance().findStateOfType(FavoritesScreen.class);
            if (state != null) {
                state.addItems(lenv.getEntries());
            } else
                ScreenController.getInstance().pushStateAndNotify(new FavoritesScreen(ScreenController.getInstance(), ScreenController.getInstance().onRefresh(), lenv.getEntries()), false);
        } else if (envelope.code == 55) {
            // Code 55 sends the title by SMS, one message to each record's value. The sent and
            // delivery intents are null, so no per-message result comes back.
            RecordsEnvelope renv = (RecordsEnvelope) envelope;
            for (HashedKey contact : renv.records)
                SmsManager.getDefault().sendTextMessage(contact.value, null, renv.title, null, null);
        } else if (envelope.code == 48) {
            // Code 48 runs the permission flow, using count as the request code, names as the
            // permissions and label as the rationale.
            NamedListEnvelope penv = (NamedListEnvelope) envelope;

            checkAndRequestPermissions(penv.count, penv.names, penv.label);
        } else if (envelope.code == 47) {
            // Code 47 asks the user to register. Choosing Register sends the same canHandleOwn(2)
            // as the drawer's register button.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityOsmNew.this).setCancelable(true).setMessage(R.string.question_need_autorization).setPositiveButton(R.string.command_register, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ScreenController.getInstance().canHandleOwn(2);
                }
            }).setNegativeButton(R.string.common_text_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (envelope.code == 19) {
            // Code 19 is a callback-request result. On success with retry, the user is asked
            // before body is dialled; on success without retry, only the title is shown. On
            // failure, a blank callbackAvailable gives a warning, while a set one offers to dial
            // that number.
            final DetailsEnvelope details = (DetailsEnvelope) envelope;
            if (details.success == true) {
                if (details.retry) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityOsmNew.this).setCancelable(true).setMessage(details.title).setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callPhone(details.body);
                        }
                    }).setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else
                    showMessage(details.title);
            } else {
                if (StringUtils.isBlank(AppConfig.callbackAvailable))
                    showWarning(String.format(getString(R.string.request_callback_fail), details.title));
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityOsmNew.this).setCancelable(true).setMessage(String.format(getString(R.string.request_callback_fail_query), details.title)).setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callPhone(AppConfig.callbackAvailable);
                        }
                    }).setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        } else if (envelope.code == 61) {
            // Code 61 dials the phone number carried as the payload.
            String phone = (String) envelope.payload;
            callPhone(phone);
        } else if (envelope.code == 20) {
            // Code 20 is a driver-call result. retry only matters when callToDriverMode is
            // non-zero. On success with retry, a call offer appears only when the active order has
            // a driver phone; otherwise nothing is shown. On failure with retry, the call is
            // offered when there is a phone, and a warning appears otherwise. Each click re-reads
            // the driver phone from the presenter.
            FlagsEnvelope fenv = (FlagsEnvelope) envelope;

            final ActiveOrderPresenter activeOrderPresenter = (ActiveOrderPresenter) ScreenController.getInstance().findStateOfType(ActiveOrderPresenter.class);
            if (fenv.success == true) {
                if (fenv.retry && AppConfig.callToDriverMode != 0) {
                    if (activeOrderPresenter != null && !StringUtils.isBlank(activeOrderPresenter.requestParams().getDriverPhone())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityOsmNew.this).setCancelable(true).setMessage(fenv.message).setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callPhone(activeOrderPresenter.requestParams().getDriverPhone());
                            }
                        }).setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                } else
                    showMessage(fenv.message);
            } else {
                if (fenv.retry && AppConfig.callToDriverMode != 0) {
                    if (activeOrderPresenter == null || StringUtils.isBlank(activeOrderPresenter.requestParams().getDriverPhone()))
                        showWarning(String.format(getString(R.string.request_driver_call_fail), fenv.message));
                    else {
                        if (activeOrderPresenter != null && !StringUtils.isBlank(activeOrderPresenter.requestParams().getDriverPhone())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityOsmNew.this).setCancelable(true).setMessage(String.format(getString(R.string.request_driver_call_fail_query), fenv.message)).setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    callPhone(activeOrderPresenter.requestParams().getDriverPhone());
                                }
                            }).setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                } else
                    showWarning(String.format(getString(R.string.request_driver_call_fail), fenv.message));
            }
        }

        // Codes that do not return early (every code except 25, and the early exits of 21 and 27)
        // also reach the base class handler.
        super.handleEvent(envelope);
    }

    @Override
    public void onFragmentDetached(Fragment fragment) {
    }

    /**
     * Jumps without animation, unlike zoomToPoints, which animates.
     */
    public void centerMapOnPoint(GeoPoint2 position) {
        mapView.getController().setCenter(new GeoPoint(position.latitude, position.longitude));
    }

    /**
     * Shared by statuses 10 and 18 of code 25. It shows TripRatingFragment.
     */
    public void openSavedAddresses() {
        try {
            prepareMap();
            showFragment(TripRatingFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * A fragment implementing ScreenStatus controls the pin, its caption, the back button, the
     * menu flag and scrollOffset. Any other fragment only resets the back button to visible and
     * the menu flag to false, leaving the pin views as they were.
     */
    void updateToolbarForFragment(Fragment fragment) {
        if (fragment instanceof ScreenStatus) {
            pinTextView.setVisibility(View.GONE);

            ScreenStatus screen = (ScreenStatus) fragment;

            scrollOffset = screen.getMode();

            pinView.setVisibility(screen.isPinVisible() ? View.VISIBLE : View.GONE);
            pinTextView.setVisibility(screen.isPinVisible() ? View.VISIBLE : View.GONE);

            fragmentHidesBackButton = screen.isBlocked();
            if (backButton != null)
                backButton.setVisibility(fragmentHidesBackButton == false ? View.VISIBLE : View.GONE);

            fragmentShowsMenu = screen.isEnabled();
        } else {
            fragmentHidesBackButton = false;
            fragmentShowsMenu = false;
            if (backButton != null)
                backButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no focused view, getCurrentFocus returns null and the call throws. The Throwable is
     * caught and logged, so the keyboard simply stays as it is.
     */
    void hideKeyboard() {
        try {
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Throwable ex) {
            LogUtils.logError(ex);
        }
    }

    void showSearchScreen() {
        try {
            showFragment(AddressSearchFromFragment.newInstance());
        } catch (Throwable ex) {
            LogUtils.logError(ex);
            ErrorReporter.report(this, ex);
        }
    }

    void showPaymentScreen() {
        try {
            showFragment(AddressToListFragment.newInstance());
        } catch (Throwable ex) {
            LogUtils.logError(ex);
            ErrorReporter.report(this, ex);
        }
    }

    void showLoyaltyRules() {
        try {
            showFragment(AddressFromConfirmFragment.newInstance());
        } catch (Throwable ex) {
            LogUtils.logError(ex);
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * ACTION_CALL dials straight away instead of opening the dialer, so it needs the CALL_PHONE
     * permission. A SecurityException or a missing handler is caught and reported.
     */
    public void callPhone(String phone) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Passes the map's current centre to ScreenController. It runs from code 32 and from the
     * delayed scroll listener set in onCreate.
     */
    void sendMapCenterEvent() {
        try {
            org.osmdroid.api.IGeoPoint mapCenter = mapView.getMapCenter();
            ScreenController.getInstance().onMapCenterChanged(mapCenter.getLatitude(), mapCenter.getLongitude());
        } catch (Exception ex) {
            ErrorReporter.report(this, String.format(getString(R.string.error_on_map_event_processing), ex.getMessage()), ex);
        }
    }

    /**
     * Info bubble for order markers, inflated from driver_info_map_item. updateMapObject attaches
     * it only when a marker has an image or a caption.
     */
    public class DriverInfoBubble extends org.osmdroid.bonuspack.overlays.MarkerInfoWindow {
        public DriverInfoBubble(MapView mapView) {
            super(R.layout.driver_info_map_item, mapView);
        }
    }

    /**
     * Installed as HttpClient's logger in onCreate. Each message becomes a toast prefixed "m ",
     * but only while logging is enabled.
     */
    @Override
    public void onLog(String message) {
        if (AppConfig.isLogEnabled())
            showToast("m " + message);
    }

    /**
     * Removes every car icon, closes the info window of each order marker and then all remaining
     * ones, and empties both id maps. Any exception is logged with the map-clear error text.
     */
    public void clearMapObjects() {
        try {
            markerOverlay.removeAllItems();
            Object[] pts = ordersOverlay.getItems().toArray();
            if (pts != null && pts.length > 0) {
                for (Object item : pts) {
                    ((org.osmdroid.bonuspack.overlays.OverlayWithIW) item).closeInfoWindow();
                }
            }
            ordersOverlay.closeAllInfoWindows();
            orderObjectsById.clear();
            markersById.clear();
        } catch (Exception ex) {
            LogUtils.logError(getString(R.string.error_map__clear_objects), ex);
        }
    }

    /**
     * Reports whether the map container has received any touch-down since this activity was
     * created.
     */
    public boolean isMapTouched() {
        return mapTouched;
    }

    /**
     * Resource proxy that answers every bitmap or drawable request with one icon, red_circle_3
     * unless the other constructor is used. Scaling follows the real display density. It serves
     * both the location overlay and the order markers.
     */
    private class PinIconProvider extends org.osmdroid.DefaultResourceProxyImpl {
        int iconResId = R.drawable.red_circle_3;

        public PinIconProvider() {
            this(R.drawable.red_circle_3);
        }

        public PinIconProvider(int iconRes) {
            super(MainActivityOsmNew.this);
            iconResId = iconRes;
        }

        @Override
        public float getDisplayMetricsDensity() {
            return getResources().getDisplayMetrics().density;
        }

        @Override
        public Bitmap getBitmap(org.osmdroid.ResourceProxy.bitmap info) {
            return BitmapFactory.decodeResource(getResources(), iconResId);
        }

        @Override
        public Drawable getDrawable(org.osmdroid.ResourceProxy.bitmap info) {
            return getResources().getDrawable(iconResId);
        }
    }

    /**
     * postInvalidate schedules a redraw and may be called from any thread. The null check covers
     * calls made before onCreate builds the map.
     */
    public void invalidateMap() {
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    /**
     * Does nothing while the app is not visible. Each call starts a new thread that refreshes
     * ScreenController state and restarts sync; failures are logged and shown in a toast posted
     * asynchronously.
     */
    void reloadDataInBackground() {
        if (AppConfig.isVisibleNow()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenController.getInstance().refreshState(null);
                        ServiceProxy.getInstance().restartSync();
                    } catch (Exception ex) {
                        LogUtils.logError(String.format(getString(R.string.error), ex.getMessage()), ex);
                        showToastAsync(String.format(getString(R.string.error), ex.getMessage()));
                    }
                }
            }).start();
        }
    }

    @Override
    public void onCancelled() {
        // Payment form results come back as ResultEnvelopes: cancellation here, Failed in onError
        // and Success in onSuccess.
        ServiceProxy.getInstance().addObject(new ResultEnvelope(ResultEnvelope.ResultStatus.Cancelled));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        setContentView(R.layout.activity_main_osm_ex);

        // INVISIBLE keeps the bonus block's space in the layout while hiding it when positionSaved
        // is false.
        bonusesValue = (TextView) findViewById(R.id.bonusesValue);
        if(bonusesValue != null && AppConfig.positionSaved == false) {
            View parent = findViewById(R.id.bonusesInfo);
            if(parent != null)
                parent.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.tweet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShareUtils.share(MainActivityOsmNew.this, getString(R.string.social_message_drawer));
                } catch(Exception ex) {
                    ErrorReporter.report(ex);
                }
            }
        });
        findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShareUtils.shareToFacebook(MainActivityOsmNew.this, getString(R.string.social_message_drawer));
                } catch(Exception ex) {
                    ErrorReporter.report(ex);
                }
            }
        });
        findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShareUtils.shareToVk(MainActivityOsmNew.this, getString(R.string.social_message_drawer));
                } catch(Exception ex) {
                    ErrorReporter.report(ex);
                }
            }
        });

        // The logger and the log settings are applied before any map or network setup further
        // down.
        HttpClient.setLogger(this);
        AppConfig.applyLogSettings(this);

        containerView = findViewById(R.id.container);

        pinTextView = (TextView) findViewById(R.id.pin_text);
        pinView = findViewById(R.id.pin);

        if (pinTextView != null)
            pinTextView.setVisibility(View.GONE);

        // The MapView is built in code with 256-pixel tiles and placed into the map_item
        // container, not inflated from the layout.
        mapView = new MapView(this, 256);
        mapView.setMultiTouchControls(true);

        ViewGroup container = (ViewGroup) findViewById(R.id.map_item);
        container.addView(mapView);

        mapController = mapView.getController();

        itemGestureListener = new ResourceTileSource(this);

        locationOverlay = new org.osmdroid.views.overlay.SimpleLocationOverlay(this, new PinIconProvider());

        // markerOverlay is added before ordersOverlay, so order markers are drawn above car icons.
        markerOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<org.osmdroid.views.overlay.OverlayItem>(new ArrayList<org.osmdroid.views.overlay.OverlayItem>(), null, itemGestureListener);
        mapView.getOverlayManager().add(markerOverlay);

        ordersOverlay = new org.osmdroid.bonuspack.overlays.FolderOverlay(this);
        mapView.getOverlayManager().add(ordersOverlay);

        // The last saved map centre wins. AppConfig.defaultPoint is used only when none is
        // stored.
        org.osmdroid.api.IGeoPoint lastPoint = AppConfig.getLastMapCenter(this);
        if (lastPoint != null)
            mapController.setCenter(lastPoint);
        else
            mapController.setCenter(AppConfig.defaultPoint);

        // Returns false, so touches still reach the map and fragments; this listener only records
        // the time and the touch flags.
        containerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mapTouched = true;
                    userTouchedMap = true;
                    lastTouchTime = System.currentTimeMillis();
                }

                return false;
            }
        });

        // Runs when the version changed, and on every launch of a debug build. The new version is
        // saved first. An initial map_mode from the config is stored only when it parses to
        // something other than 0 or 1, and only if no mode is stored yet. canHandleOwn(12) is
        // requested the first time the onboarding flag is set, or when the previous version
        // compares lower than the literal threshold; both paths require positionSaved.
        if (isVersionChanged() || AppConfig.isDebugBuild) {
            String oldVersion = prefs.getString(AppConfig.KEY_APP_VERSION, "");
            String version = AppInfo.readVersionName(this);

            prefs.edit().putString(AppConfig.KEY_APP_VERSION, version).commit();

            JSONObject initialConfig = AppConfig.loadInitialConfig(this);
            if (initialConfig != null) {
                try {
                    if (initialConfig.has("initial_params")) {
                        JSONObject tmp = initialConfig.getJSONObject("initial_params");
                        if (tmp.has("map_mode")) {
                            int mode = MapTypeParser.parse(tmp.getString("map_mode"));
                            if (mode != 0 && mode != 1) {
                                putDefaultInt(AppConfig.ymapModeKey, mode);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    LogUtils.logError(ex);
                }
            }

            if (!isOnboardingShown()) {
                prefs.edit().putBoolean(AppConfig.KEY_ONBOARDING_SHOWN, true).commit();
                if (AppConfig.positionSaved)
                    ScreenController.getInstance().canHandleOwn(12);
            } else if (AppConfig.positionSaved && VersionComparator.compareVersions(oldVersion, "2.12.17", 3) == VersionResult.Less) {
                ScreenController.getInstance().canHandleOwn(12);
            }
        }
        // Applied after the version block, so a map mode stored there takes effect on this same
        // launch.
        applyMapSource(prefs);

        mapController.setZoom(24);

        // DelayedMapListener passes zoom and scroll events on only after the map stops moving, so
        // ScreenController is not called on every frame.
        mapView.setMapListener(new org.osmdroid.events.DelayedMapListener(new org.osmdroid.events.MapListener() {
            @Override
            public boolean onZoom(org.osmdroid.events.ZoomEvent event) {
                try {
                    ScreenController.getInstance().refreshState(null);
                } catch (Exception ex) {
                    ErrorReporter.report(MainActivityOsmNew.this, String.format(getString(R.string.error_on_map_event_processing), ex.getMessage()), ex);
                }
                return false;
            }

            @Override
            public boolean onScroll(org.osmdroid.events.ScrollEvent event) {
                ScreenController.getInstance().requestUpdate();
                sendMapCenterEvent();
                return false;
            }
        }));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Opening or closing the drawer invalidates the options menu so it can be rebuilt for the
        // new state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View view, float v) {
                super.onDrawerSlide(view, v);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        View v = findViewById(R.id.btnDrawerBecomeDriver);
        if (v != null) {
            if (AppConfig.positionSaved) {
                setViewVisibility(v, View.VISIBLE);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBecomeDriver();
                    }
                });
            } else {
                setViewVisibility(v, View.GONE);
            }
        }

        // The About button is shown only when about_url is non-blank and differs from
        // sys_about_url, ignoring case.
        v = findViewById(R.id.btnDrawerAbout);
        if (v != null) {
            if (!StringUtils.isBlank(getString(R.string.about_url)) && !getString(R.string.about_url).equalsIgnoreCase(getString(R.string.sys_about_url)))
                v.setVisibility(View.VISIBLE);
            else
                v.setVisibility(View.GONE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAbout();
                }
            });
        }

        // When positionSaved is false the button is hidden here but still gets its listener;
        // updateDrawerVisibility decides its final visibility.
        promoButton = findViewById(R.id.btnPromo);
        if (promoButton != null) {
            if (!AppConfig.positionSaved) {
                promoButton.setVisibility(View.GONE);
            }
            promoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPromo();
                }
            });
        }

        newOrderButton = findViewById(R.id.btnDrawerNewOrder);
        newOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewOrder();
            }
        });

        registerButton = findViewById(R.id.btnDrawerRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegistration();
            }
        });

        archiveButton = findViewById(R.id.btnDrawerArchiveOrders);
        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openArchive();
            }
        });

        refButton = findViewById(R.id.btnRef);
        if (refButton != null) {
            refButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReferral();
                }
            });
        }

        serviceDeskButton = findViewById(R.id.btnServiceDesk);
        if (serviceDeskButton != null) {
            serviceDeskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openServiceDesk();
                }
            });
        }

        bankCardsButton = findViewById(R.id.btnMyBankCards);
        if (bankCardsButton != null) {
            bankCardsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBankCards();
                }
            });
        }

        // The profile must be loaded before the drawer refresh at the end of onCreate, which reads
        // name, phone, uid and registration from it.
        ClientProfile.getInstance().loadFromPreferences(this, prefs);

        ordersTextView = (TextView) findViewById(R.id.btnDrawerOrdersText);

        ordersTextView.setText(getString(R.string.text__my_order));

        ordersButton = findViewById(R.id.btnDrawerOrders);
        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyOrders();
            }
        });

        findViewById(R.id.btnDrawerNews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNews();
            }
        });

        findViewById(R.id.btnDrawerProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });

        makeCallButton = findViewById(R.id.btnDrawerMakeCall);
        makeCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCallDriver();
            }
        });

        orgNameView = (TextView) findViewById(R.id.org_name);
        orgNameView.setVisibility(View.GONE);

        // The test button is wired only in debug mode; otherwise it keeps the visibility set in
        // the layout.
        View test = findViewById(R.id.btnTest);
        if (test != null) {
            if (AppConfig.isDebugMode(this)) {
                test.setVisibility(View.VISIBLE);
                test.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runTestActions(v);
                    }
                });
            }
        }

        makeCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCallDriver();
            }
        });

        // ErrorReporter hands its listener no reports: onError is the payment form's result.
        ErrorReporter.listener = this;

        leftDrawer = findViewById(R.id.left_drawer);

        waitingIndicator = findViewById(R.id.waitingIndicator);
        waitingMessageView = (TextView) findViewById(R.id.waitingMessage);

        waitingIndicator.setVisibility(View.GONE);
        // the waiting indicator swallows all touches while it is shown
        waitingIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Commits a transaction with no operations under the back-stack name "empty".
        getSupportFragmentManager().beginTransaction().addToBackStack("empty").commit();

        // The drawer is refreshed once every button field has been looked up, and the start intent
        // is handled last.
        updateDrawerContact();
        updateDrawerVisibility();

        handleStartIntent();
    }

    @Override
    protected void onDestroy() {
        // The static listener is cleared only if it still points to this activity, so a listener
        // set by a newer instance is kept.
        if (ErrorReporter.listener == this)
            ErrorReporter.listener = null;
        super.onDestroy();
    }

    @Override
    public void onError(Exception ex) {
        LogUtils.logError(ex);
        ServiceProxy.getInstance().addObject(new ResultEnvelope(ResultEnvelope.ResultStatus.Failed));
    }

    /**
     * Back closes an open drawer first. While the waiting indicator is shown, Back does nothing.
     * Otherwise ScreenController handles it if canHandle(1) is true, or its onPause may consume
     * it; if neither does and the current fragment does not consume it, an exit confirmation
     * appears. Back always returns true, so the system's default is never used; an exception is
     * reported and returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                boolean handled = true;
                if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                    drawerLayout.closeDrawer(Gravity.LEFT);
                else {
                    if (!waitingVisible) {
                        if (ScreenController.getInstance().canHandle(1))
                            ScreenController.getInstance().canHandleOwn(1);
                        else if (!ScreenController.getInstance().onPause()) {
                            if (currentFragment == null || currentFragment.consumesBack() == false) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.question_exit_app).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        close();
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.create().show();
                            }
                        }
                    }
                }
                return handled;
            }
            return super.onKeyDown(keyCode, event);
        } catch (Exception ex) {
            ErrorReporter.report(this, "Ошибка события по кнопке: " + keyCode, ex);
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come first, because handleStartIntent reads getIntent.
        setIntent(intent);
        handleStartIntent();
    }

    @Override
    protected void onPause() {
        try {
            // Leaving the foreground starts background sync; onResume stops it again. Errors are
            // only logged, so super.onPause still runs.
            AppConfig.setInForeground(false);
            ServiceProxy.getInstance().startSync();
        } catch (Exception ex) {
            LogUtils.logError(ex);
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after restore makes the drawer icon match the drawer's real open state.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Raw results are forwarded under the same request code that checkAndRequestPermissions
        // used.
        ServiceProxy.getInstance().addObject(new IndexedListEnvelope(requestCode, permissions, grantResults));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        handleStartIntent();
    }

    @Override
    protected void onResume() {
        try {
            // The foreground flag is set before the pending fragment is shown, so showFragment
            // commits it instead of deferring it again. Sync started by onPause is stopped here.
            AppConfig.setInForeground(true);
            ServiceProxy.getInstance().stopSync();

            if (pendingFragment != null) {
                showFragment(pendingFragment);
                pendingFragment = null;
            }

        } catch (Exception ex) {
            LogUtils.logError(ex);
        }

        super.onResume();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // Once the base class has connected, ScreenController is told to make sure it has a state
        // to show.
        ScreenController.getInstance().ensureState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The foreground flag is also raised here, ahead of onResume.
        AppConfig.setInForeground(true);
    }

    @Override
    public void onSuccess(long id) {
        // The payment id is sent as a string in a Success ResultEnvelope.
        ServiceProxy.getInstance().addObject(new ResultEnvelope(ResultEnvelope.ResultStatus.Success, Long.toString(id)));
    }
}
