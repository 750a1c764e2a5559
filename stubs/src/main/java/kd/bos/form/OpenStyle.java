package kd.bos.form;

/**
 * Stand-in for the platform: how a form opens.
 */
public class OpenStyle {

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    @Override
    public String toString() {
        return String.valueOf(showType);
    }
}
