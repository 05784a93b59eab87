// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a drop-down field: value, caption, visibility. */
public class ValueMapItem {
    private String imageKey;
    private String value;
    private LocaleString name;
    private boolean itemVisible = true;

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
