// Stand-in for the platform: app lookup by number.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String number) {
        return new AppInfo(number);
    }
}
