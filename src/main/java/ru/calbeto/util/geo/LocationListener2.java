/*
 * Callback that receives each location fix as a GeoPoint2.
 */
package ru.calbeto.util.geo;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

public interface LocationListener2 {
    void onLocation(GeoPoint2 point);
}
