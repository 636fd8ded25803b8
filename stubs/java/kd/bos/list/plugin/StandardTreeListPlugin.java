// Stand-in for the platform: a plug-in of a tree list form.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class StandardTreeListPlugin extends AbstractFormPlugin {
}
