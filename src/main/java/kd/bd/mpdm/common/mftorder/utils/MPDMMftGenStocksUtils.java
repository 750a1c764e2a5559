package kd.bd.mpdm.common.mftorder.utils;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Shared helpers of orders and their component lists.
 */
public class MPDMMftGenStocksUtils {

    /** The application ids: production, outsourcing ("om_" entities), process ("prop_" entities). */
    private static final String POM_APPID = "pom";
    private static final String OM_APPID = "1/OY+A2+47UY";
    private static final String PROP_APPID = "4+6BUQ6OXI8F";

    /**
     * The parameters of the application the entity belongs to, for the organization; never null.
     */
    public static Map<String, Object> getPmAppParameterMap(Long orgId, String entityNumber) {
        String appId = entityNumber.startsWith("om_") ? OM_APPID
                : entityNumber.startsWith("prop_") ? PROP_APPID : POM_APPID;
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId, 0L));
    }
}
