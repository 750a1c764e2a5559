package kd.bos.base;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormConfig;
import kd.bos.form.OpenStyle;

/**
 * Stand-in for the platform: what a plug-in asks the view to show; its text lists it all.
 */
public class BaseShowParameter {

    private final OpenStyle openStyle = new OpenStyle();

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    private String formId;

    private String caption;

    private FormConfig formConfig;

    private Object pkId;

    private boolean showTitle;

    private OperationStatus status;

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "form " + formId + " (" + formConfig + "), caption " + caption + (showTitle ? " shown" : "")
                + ", status " + status + ", pk " + pkId + ", params " + customParams + ", " + openStyle;
    }
}
