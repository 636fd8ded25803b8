// Stand-in for the platform: marker of SDK plug-ins.
package kd.sdk.plugin;

public interface Plugin {
}
