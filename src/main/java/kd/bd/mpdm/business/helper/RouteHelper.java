/*
 * Reports whether any pdm_route record exists; no filter is passed, so every route counts.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工艺路线相关查询
 */
public class RouteHelper {

    /**
     * 是否存在工艺路线
     */
    public static boolean isExistRoute() {
        return QueryServiceHelper.exists("pdm_route", null);
    }
}
