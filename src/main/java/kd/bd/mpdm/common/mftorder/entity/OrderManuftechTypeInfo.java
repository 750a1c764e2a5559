/*
 * Holds the process-plan entity name for an order entity, derived once in the constructor by
 * EntityNameUtils.getEntityName with the arguments 0 and 2 and the order entity number.
 */
package kd.bd.mpdm.common.mftorder.entity;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;

/**
 * 工单实体对应的工序计划实体
 */
public class OrderManuftechTypeInfo {

    private final String tarname;

    /**
     * @param orderEntityNumber 工单实体标识（pom_mftorder、om_mftorder、prop_mftorder、pom_mroorder）
     */
    public OrderManuftechTypeInfo(String orderEntityNumber) {
        this.tarname = EntityNameUtils.getEntityName(0, 2, orderEntityNumber);
    }

    /** 工序计划实体标识；其他工单实体为 sfc_manftech */
    public String getTarname() {
        return tarname;
    }
}
