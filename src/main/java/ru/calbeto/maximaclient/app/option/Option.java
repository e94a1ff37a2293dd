/*
 * Option built from an id, name and tag, with all behaviour inherited from TaggedIdName.
 */
package ru.calbeto.maximaclient.app.option;

import ru.calbeto.maximaclient.app.model.TaggedIdName;

public class Option extends TaggedIdName {
    public Option(int id, String name, String tag) {
        super(id, name, tag);
    }
}
