// Stand-in for the platform: reads the fields of one data entity.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RowDataModel {
    private DynamicObject row;

    public RowDataModel(String entityKey, DynamicObjectType type) {
    }

    public void setRowContext(DynamicObject row) {
        this.row = row;
    }

    public Object getValue(String key) {
        return row.get(key);
    }
}
