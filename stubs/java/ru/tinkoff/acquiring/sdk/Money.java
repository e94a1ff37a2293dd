// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.Money.
package ru.tinkoff.acquiring.sdk;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/** An amount of roubles, kept in kopecks. Serializable, so it travels in an Intent extra. */
public class Money implements Serializable {
    private final long coins;

    private Money(long coins) {
        this.coins = coins;
    }

    public static Money ofRubles(long rubles) {
        return new Money(rubles * 100);
    }

    /** Rounds to the nearest kopeck. */
    public static Money ofRubles(double rubles) {
        return new Money(BigDecimal.valueOf(rubles).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue());
    }

    public static Money ofCoins(long coins) {
        return new Money(coins);
    }

    public long getCoins() {
        return coins;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Money && ((Money) o).coins == coins;
    }

    @Override
    public int hashCode() {
        return (int) (coins ^ (coins >>> 32));
    }

    /** E.g. "12.50". */
    @Override
    public String toString() {
        return BigDecimal.valueOf(coins).movePointLeft(2).setScale(2).toPlainString();
    }
}
