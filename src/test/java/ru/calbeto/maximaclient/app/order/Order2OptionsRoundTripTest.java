/*
 * Parses one order in the server's JSON form into Order2, writes it back with toJsonString and
 * parses that again. It then checks that both options keep their order, their values and their
 * display texts.
 */
package ru.calbeto.maximaclient.app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.app.params.BoolParam;
import ru.calbeto.maximaclient.app.params.ListParam;

/**
 * An order with options, as the server sends it, goes through the orders cache as its own JSON
 * (toJsonString, then new Order2): every option must come back with its value and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Order2OptionsRoundTripTest {

    /**
     * Both options carry a value different from their default: true against false, and item id 2
     * against 0. A round trip that dropped the values would fall back to the defaults and fail the
     * checks.
     */
    private static final String SERVER_ORDER = "{\"id\":7,\"state\":1,\"options\":["
            + "{\"type\":\"bool\",\"name\":\"conditioner\",\"uname\":\"Кондиционер\","
            + "\"param\":{\"default\":false,\"checked_text\":\"с кондиционером\"},\"value\":true},"
            + "{\"type\":\"list\",\"name\":\"child_seat\",\"uname\":\"Детское кресло\","
            + "\"param\":{\"default\":0,\"items\":[{\"id\":0,\"name\":\"нет\"},{\"id\":2,\"name\":\"два\"}]},\"value\":2}]}";

    @Test
    public void optionsSurviveTheCacheRoundTrip() throws Exception {
        Order2 received = new Order2(new JSONObject(SERVER_ORDER));
        // Checked before the round trip, so a lost option points at serialization, not at the
        // first parse.
        assertEquals(2, received.options.size());

        Order2 restored = new Order2(new JSONObject(received.toJsonString()));

        assertEquals(2, restored.options.size());
        // The casts rely on options keeping the server's order: bool first, list second.
        BoolParam conditioner = (BoolParam) restored.options.get(0);
        assertTrue(conditioner.isChecked());
        assertEquals("с кондиционером", conditioner.getDisplayValue());
        ListParam seat = (ListParam) restored.options.get(1);
        assertTrue(seat.isModified());
        // The display text comes from the item whose id equals the value, so the items list must
        // survive as well as the value.
        assertEquals("два", seat.getDisplayValue());
    }
}
