package kd.bos.entity.param;

/**
 * Stand-in for the platform: names the parameters of one application for one organization.
 */
public class AppParam {

    private final String appId;

    private final Long orgId;

    public AppParam(String appId, Long orgId, Long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
