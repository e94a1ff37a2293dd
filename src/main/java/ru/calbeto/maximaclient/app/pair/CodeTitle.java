/*
 * Mutable pair of an integer code and a title string.
 */
package ru.calbeto.maximaclient.app.pair;

public class CodeTitle {

    public int code;
    public String title;

    public CodeTitle( int code, String title ) {
        this.code = code;
        this.title = title;
    }

}
