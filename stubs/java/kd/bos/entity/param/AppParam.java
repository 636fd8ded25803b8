// Stand-in for the platform: which app's parameters, for which org.
package kd.bos.entity.param;

public class AppParam {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOrgId(Long orgId) {
    }
}
