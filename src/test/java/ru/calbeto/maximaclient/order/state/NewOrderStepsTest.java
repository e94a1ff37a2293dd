/*
 * Each test builds a fresh ScreenController through start and drives it only through the
 * controller's own inputs: canHandleOwn with a command code, enter for "next" and onPause for
 * "back". It reads the current screen from onRefresh and the new-order step from getMode.
 * AppConfig and OrdersCache are static, so start resets positionSaved and initializes the cache
 * before every controller is made.
 */
package ru.calbeto.maximaclient.order.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.calbeto.maximaclient.activeorder.CreateOrderController;
import ru.calbeto.maximaclient.activeorder.CreateOrderController.Screen;
import ru.calbeto.maximaclient.activeorder.DebugScreen;
import ru.calbeto.maximaclient.activeorder.HistoryScreen;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AddressDisplayMode;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.db.OrdersCache;

/**
 * The new-order screen walks its steps through the screen controller: "next" (enter) moves it
 * forward from the pickup search to the summary, "back" (onPause) walks the same steps back to
 * the map. "My orders" without an active order shows the list of current orders, and back from
 * that list returns to a new order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewOrderStepsTest {

    /**
     * OrdersCache is initialized before the controller is built, and ensureState runs before any
     * input, so onRefresh already returns a screen.
     */
    private ScreenController start() {
        AppConfig.positionSaved = false;
        OrdersCache.init(RuntimeEnvironment.getApplication());
        ScreenController controller = new ScreenController(RuntimeEnvironment.getApplication());
        controller.ensureState();
        return controller;
    }

    @Test
    public void newOrderStepsGoForwardAndBack() {
        ScreenController controller = start();
        CreateOrderController order = (CreateOrderController) controller.onRefresh();
        assertEquals(Screen.AddrFromMap, order.getMode());

        controller.canHandleOwn(6);
        assertEquals(Screen.AddrFromList, order.getMode());

        // The pickup address is set before the first enter; the test expects enter to lead from
        // the list to the confirmation step.
        order.setAddrFrom(new Address(1, "Lenina 1", "Moscow, Lenina 1", 55.75, 37.61, "", AddressDisplayMode.Default));
        controller.enter();
        assertEquals(Screen.AddrFromConfirm, order.getMode());
        controller.enter();
        assertEquals(Screen.AddrToSelector, order.getMode());
        controller.enter();
        assertEquals(Screen.AddrToList, order.getMode());
        controller.enter();
        assertEquals(Screen.Summary, order.getMode());

        // The way back is not the forward path reversed. From Summary it goes to AddrToList and
        // then straight to AddrFromConfirm, skipping AddrToSelector. So four backs, not five,
        // reach the map.
        assertTrue(controller.onPause());
        assertEquals(Screen.AddrToList, order.getMode());
        assertTrue(controller.onPause());
        assertEquals(Screen.AddrFromConfirm, order.getMode());
        assertTrue(controller.onPause());
        assertEquals(Screen.AddrFromList, order.getMode());
        assertTrue(controller.onPause());
        assertEquals(Screen.AddrFromMap, order.getMode());

        // At the map step onPause returns false, meaning back was not handled here. The same
        // CreateOrderController instance is still current, so the entered steps are not rebuilt.
        assertFalse(controller.onPause());
        assertSame(order, controller.onRefresh());
    }

    @Test
    public void myOrdersWithoutActiveOrderShowsCurrentOrdersList() {
        ScreenController controller = start();

        controller.canHandleOwn(10);
        // No order is active after start, so this command shows the order list rather than an
        // order.
        assertTrue(controller.onRefresh() instanceof HistoryScreen);

        // Back from the list is handled and leaves a DebugScreen current, the screen this test
        // treats as a new order.
        assertTrue(controller.onPause());
        assertTrue(controller.onRefresh() instanceof DebugScreen);
    }
}
