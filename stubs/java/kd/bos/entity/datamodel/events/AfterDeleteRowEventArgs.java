// Stand-in for the platform: entry rows were deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterDeleteRowEventArgs extends BeforeDeleteRowEventArgs {
    public AfterDeleteRowEventArgs(DynamicProperty entryProp, int[] rowIndexs) {
        super(entryProp, rowIndexs);
    }
}
