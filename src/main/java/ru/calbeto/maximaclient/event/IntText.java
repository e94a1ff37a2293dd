/*
 * Turns an int into its decimal text by string concatenation, for example 42 becomes "42".
 */
package ru.calbeto.maximaclient.event;

import ru.calbeto.maximaclient.app.AppConfig;

public class IntText {

    public static String toText( int value ) {
        return AppConfig.isLogEnabled() ?
                "" + value
                : "" + value;
    }
}
