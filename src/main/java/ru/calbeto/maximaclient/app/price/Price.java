/*
 * Single price choice: an amount, a wait value and default and selected flags, with helpers that
 * subtract an already paid sum. The value field is package-visible so PriceList can fill it while
 * parsing.
 */
package ru.calbeto.maximaclient.app.price;

import ru.calbeto.maximaclient.util.DoubleUtils;
import ru.calbeto.util.StringUtils;

public final class Price {

    Double value;

    /**
     * Defaults used by PriceList parsing: value 0.0, wait -1, neither default nor selected.
     */
    Price() {
        this( 0.0, -1, false, false );
    }

    public Price( Double value, int wait, boolean isDefault, boolean selected) {
        this.value = value;
        this.wait = wait;
        this.isDefault = isDefault;
        this.selected = selected;
    }

    public int wait;
    public boolean isDefault;
    public boolean selected;

    public String getFormattedValue() {
        return StringUtils.formatDouble(value, '.', 1);
    }

    /**
     * Same rule as getValueAfter, returned as a formatted string.
     */
    public String getFormattedValueAfter(double sum) {
        return ( sum <= 0.0 || DoubleUtils.isZero(sum) )
                ? getFormattedValue()
                : StringUtils.formatDouble(Math.max(0,value-sum), '.', 1);
    }

    public double getValue() {
        return value;
    }

    /**
     * A sum that is not positive, or that DoubleUtils treats as zero, leaves value unchanged;
     * otherwise the result is floored at 0, so value 200 with sum 50 gives 150 and with sum 250
     * gives 0.
     */
    public double getValueAfter(double sum) {
        return ( sum <= 0.0 || DoubleUtils.isZero(sum) )
                ? value
                : Math.max(0,value-sum);
    }
}
