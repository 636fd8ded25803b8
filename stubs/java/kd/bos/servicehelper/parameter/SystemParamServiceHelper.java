// Stand-in for the platform: an app's parameters, as the host seeded them.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import host.Host;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return Host.appParams(param.getAppId());
    }
}
