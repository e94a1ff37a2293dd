/*
 * Car details with optional driver info, read from and written to JSON. fromJson requires color,
 * mark and num and treats id, pos and driver_info as optional. toJson writes the fields back under
 * the same keys and includes driver_info only when it was present on read.
 */
package ru.calbeto.maximaclient.app;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

public class CarInfo {
    public CarInfo(String color, String mark, String number) {
        this.color = color;
        this.mark = mark;
        this.number = number;
    }

    /**
     * Set by fromJson from whether driver_info is present, and decides whether toJson writes it;
     * cars made with the constructor have it false.
     */
    private boolean hasDriver;

    public String color;
    public String mark;
    public String number;

    public int carId;

    public GeoPoint2 position;

    public int driverId;
    public long driverCrc;
    public String driverName;


    /**
     * A missing color, mark or num throws JSONException; inside driver_info, id, crc_small and fio
     * are all required.
     */
    public static final CarInfo fromJson(JSONObject aobj) throws JSONException {
        CarInfo aci = new CarInfo(aobj.getString("color"), aobj.getString("mark"), aobj.getString("num"));
        if (aobj.has("id"))
            aci.carId = aobj.getInt("id");

        if (aobj.has("pos")) {
            JSONObject pos = aobj.getJSONObject("pos");
            aci.position = new GeoPoint2(pos.getDouble("lat"),
                    pos.getDouble("lon"));
        }

        if (aobj.has("driver_info")) {
            JSONObject driver = aobj.getJSONObject("driver_info");
            aci.hasDriver = true;
            aci.driverId = driver.getInt("id");
            aci.driverCrc = driver.getLong("crc_small");
            aci.driverName = driver.getString("fio");
        } else {
            aci.hasDriver = false;
        }
        return aci;
    }

    /**
     * position isn't written, so it is lost going through toJson and back through fromJson; carId
     * is written as 0 when it was absent on read.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject bobj = new JSONObject();
        bobj.put("color", color);
        bobj.put("mark", mark);
        bobj.put("num", number);
        bobj.put("id", carId);

        if (hasDriver) {
            JSONObject oDriver = new JSONObject();
            oDriver.put("id", driverId);
            oDriver.put("crc_small", driverCrc);
            oDriver.put("fio", driverName);
            bobj.put("driver_info", oDriver);
        }

        return bobj;
    }


}
