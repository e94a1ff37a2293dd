/*
 * Item whose label adds its comment in parentheses when the comment is not blank, e.g. name "Seat"
 * and comment "2" give "Seat (2)".
 */
package ru.calbeto.maximaclient.app.order;

import ru.calbeto.util.StringUtils;

public class LabeledItem extends Item {

    public LabeledItem(String name) {
        super(name);
    }

    @Override
    public String getLabel() {
        return StringUtils.isBlank(getComment()) ? getName() : String.format("%s (%s)", getName(), getComment());
    }
}
