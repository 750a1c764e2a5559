package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform: one item of a drop-down field, its stored code and its caption.
 */
public class ValueMapItem {

    private final String value;

    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
