/*
 * Map marker for a car: a type code and a position, plus a lookup from type code to drawable
 * resource.
 */
package ru.calbeto.maximaclient.app;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.org458.disp2.R;

public final class CarMarker {
    public CarMarker(int carType, double latitude, double longitude) {
        this.carType = carType;
        location = new GeoPoint2(latitude, longitude);
    }

    public int carType;
    public GeoPoint2 location;

    /**
     * Types 2, 3 and 5 use the reserved-car drawable and type 1 the plain car; any other type
     * returns 0, which is no resource.
     */
    public final static int getDrawableForType(int carType) {
        switch (carType) {
            case 3:
            case 5:
            case 2:
                return R.drawable.reserved_car;
            case 1:
                return R.drawable.car;
        }

        return 0;
    }
}
