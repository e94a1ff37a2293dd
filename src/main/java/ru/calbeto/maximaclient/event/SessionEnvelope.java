/*
 * Groups an order update, car markers and a CarInfo under code 16. The message, retries, ready and
 * details fields start at null, 0 or false. Callers set them through the public fields.
 */
package ru.calbeto.maximaclient.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.CarMarker;
import ru.calbeto.maximaclient.app.order.OrderUpdate;
import ru.calbeto.maximaclient.app.order.Trip;

public class SessionEnvelope extends Envelope {

    public String message;
    public Vector<CarMarker> items;

    public OrderUpdate request;

    public CarInfo owner;

    public int retries;

    public boolean ready;
    public Trip details;

    public SessionEnvelope(OrderUpdate firstup, Vector<CarMarker> cars, CarInfo taxi) {
        super(16);

        request = firstup;
        items = cars;
        owner = taxi;
    }
}
