package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform: the size and entity of a form to show.
 */
public class FormConfig {

    private String entityTypeId;

    private LocaleString height;

    private LocaleString width;

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return "entity " + entityTypeId + ", " + width + " x " + height;
    }
}
