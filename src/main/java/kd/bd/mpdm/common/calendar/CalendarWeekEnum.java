package kd.bd.mpdm.common.calendar;

/**
 * The 17 columns of the production calendar import template, in column order: each with its
 * caption (the template's third row) and the calendar's field key (the fourth row). The seven
 * weekday rest flags are also the weekday names the import compares.
 */
public enum CalendarWeekEnum {

    EXPIRINGYEARFROM("有效期起始年", "expiringyearfrom"),
    EXPIRINGMONTHFROM("有效期起始月", "expiringmonthfrom"),
    EXPIRINGYEARTO("有效期结束年", "expiringyearto"),
    EXPIRINGMONTHTO("有效期结束月", "expiringmonthto"),
    NUMBER("编码", "number"),
    NAME("名称", "name"),
    ISSUNRESTIMPORT("周日休息", "issunrest"),
    ISMONRESTIMPORT("周一休息", "ismonrest"),
    ISTUERESTIMPORT("周二休息", "istuerest"),
    ISWEDRESTIMPORT("周三休息", "iswedrest"),
    ISTHURESTIMPORT("周四休息", "isthurest"),
    ISFRIRESTIMPORT("周五休息", "isfrirest"),
    ISSATRESTIMPORT("周六休息", "issatrest"),
    CREATEORG_NUMBER("创建组织.编码", "createorg.number"),
    CREATEORG_NAME("创建组织.名称", "createorg.name"),
    WORKDATE("日期", "workdate"),
    DATETYPE("日期类型", "datetype");

    private final String name;

    private final String value;

    CalendarWeekEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
