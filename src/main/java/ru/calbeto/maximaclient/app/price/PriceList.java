/*
 * Holds the price choices for an order plus the bonus points applied to it, read from and written
 * back to JSON. Selection lives on the Price objects themselves, and selectIndex, clearSelection,
 * findPriceIndex, getSelectedPrice and isSelectedPaid all set or read those flags. Bonuses are a
 * count of points (bonusUsed) and a money-per-point factor (bonusKoeff), which toMoney and
 * getBonusForAmount convert between. toJson writes the same keys the JSON constructor reads.
 */
package ru.calbeto.maximaclient.app.price;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.util.DoubleUtils;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class PriceList {

    /**
     * Never null in instances built by these constructors.
     */
    Vector<Price> prices;
    int bonusUsed;
    /**
     * Money per bonus point; stays 0.0 when the JSON has no bonuses object, and becomes 1.0 when
     * bonuses exist without koeff.
     */
    double bonusKoeff;

    public PriceList(String priceString) throws JSONException {
        this(new JSONObject(priceString));
    }

    public PriceList(Vector<Price> prices) {
        this.prices = (prices != null) ? prices : new Vector<Price>();
    }

    public PriceList(JSONObject json) throws JSONException {
        prices = new Vector<>();
        if (json.has("prices")) {
            JSONArray pricesArray = json.getJSONArray("prices");
            for (int i = 0; i < pricesArray.length(); i++) {
                JSONObject jo = pricesArray.getJSONObject(i);
                // Starts from the Price() defaults, so any key missing from this entry keeps its
                // default.
                Price price = new Price();

                if (jo.has("value"))
                    price.value = jo.getDouble("value");

                if (jo.has("wait"))
                    price.wait = jo.getInt("wait");

                if (jo.has("default"))
                    price.isDefault = jo.getBoolean("default");

                if (jo.has("selected"))
                    price.selected = jo.getBoolean("selected");

                prices.add(price);
            }
        }

        if (json.has("bonuses")) {
            JSONObject jsonBonuses = json.getJSONObject("bonuses");

            if (jsonBonuses.has("used"))
                bonusUsed = jsonBonuses.getInt("used");
            else
                bonusUsed = 0;

            if (jsonBonuses.has("koeff"))
                bonusKoeff = jsonBonuses.getDouble("koeff");
            else
                bonusKoeff = 1.0;
        }
    }

    /**
     * Uses every bonus point when their money value fits into amount; otherwise returns as many
     * points as amount buys, truncated. With used 100 and koeff 0.5 the value is 50: amount 80
     * gives 100, amount 30 gives (int)(30 / 0.5) = 60. A zero koeff is treated as 1 in the
     * division.
     */
    public int getBonusForAmount( double amount ) {
        if ( toMoney( bonusUsed ) <= amount ) {
            return bonusUsed;
        }
        else {
            return (int)(amount / (DoubleUtils.isZero(bonusKoeff) ? 1.0 : bonusKoeff ));
        }
    }

    /**
     * Lookup order: a price whose formatted value equals value ignoring case, then the first
     * selected price, then the first default price, else -1. A blank value skips the first step.
     */
    public int findPriceIndex(String value) {
        if (!StringUtils.isBlank(value)) {
            for (int i = 0; i < prices.size(); i++) {
                if (value.equalsIgnoreCase(prices.elementAt(i).getFormattedValue())) {
                    return i;
                }
            }
        }

        for (int i = 0; i < prices.size(); i++) {
            if (prices.elementAt(i).selected) {
                return i;
            }
        }

        return findDefaultIndex();
    }


    /**
     * Values are written as the strings from getFormattedValue; default and selected appear only
     * when true, and bonuses only when bonusUsed is positive, so a zero count drops koeff as well.
     * On JSONException the error is logged and an empty string is returned.
     */
    public String toJson() {
        String json = "";
        try {
            JSONObject jo = new JSONObject();

            JSONArray ja = new JSONArray();
            for (Price p : prices) {
                JSONObject o = new JSONObject();
                o.put("value", p.getFormattedValue() );
                o.put("wait", p.wait);
                if (p.isDefault)
                    o.put("default", true);
                if (p.selected)
                    o.put("selected", true);
                ja.put(o);
            }
            jo.put("prices", ja);

            if ( bonusUsed > 0 ) {
                JSONObject o = new JSONObject();
                o.put("used", bonusUsed);
                o.put("koeff", bonusKoeff);
                jo.put("bonuses", o);
            }
            json = jo.toString();
        } catch (JSONException e) {
            LogUtils.logError(e);
        }
        return json;
    }

    /**
     * Marks only the given index as selected and clears the rest; an index outside the list, such
     * as the -1 passed by clearSelection, clears every price.
     */
    public void selectIndex(int index) {
        for (int i = 0; i < prices.size(); i++)
            prices.elementAt(i).selected = (i == index);
    }

    public void setBonus(int bonusUsed, double bonusKoeff ) {
        this.bonusUsed = bonusUsed;
        this.bonusKoeff = bonusKoeff;
    }

    public double toMoney(int bonusUsed) {
        return bonusUsed * bonusKoeff;
    }

    public Price getSelectedPrice() {
        for (Price p : prices)
            if (p.selected)
                return p;
        return null;
    }

    public Price getDefaultPrice() {
        for(Price p : prices)
            if(p.isDefault)
                return p;
        return null;
    }


    public Vector<Price> getPrices() {
        return (prices == null) ? new Vector<Price>() : prices;
    }

    public void clearSelection() {
        selectIndex(-1);
    }

    /**
     * True when the first selected price is not the default one; false when nothing is selected.
     */
    public boolean isSelectedPaid() {
        for (Price p : prices)
            if (p.selected)
                return ! p.isDefault;
        return false;
    }

    public int findDefaultIndex() {
        for (int i = 0; i < prices.size(); i++)
            if (prices.elementAt(i).isDefault)
                return i;
        return -1;
    }

    public boolean hasBonus() {
        return bonusUsed > 0;
    }
}
