package kd.bd.mpdm.common.enums;

/**
 * The operations by key, with the display names that messages name them by.
 */
public enum OperateEnum {

    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核"),
    UNSUBMIT("unsubmit", "撤销"),
    DELETE("delete", "删除");

    private final String key;

    private final String name;

    OperateEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * The display name of the operation key; an unknown key is given back as it is.
     */
    public static String getValue(String operateKey) {
        for (OperateEnum operate : values()) {
            if (operate.key.equals(operateKey)) {
                return operate.name;
            }
        }
        return operateKey;
    }
}
