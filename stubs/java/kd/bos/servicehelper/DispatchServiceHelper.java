// Stand-in for the platform: calls a service registered with the host.
package kd.bos.servicehelper;

import host.Host;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return Host.service(cloud, app, service).invoke(method, args);
    }
}
