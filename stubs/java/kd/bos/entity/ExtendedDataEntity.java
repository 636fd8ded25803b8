// Stand-in for the platform: a data entity handed to validators.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject data;

    public ExtendedDataEntity(DynamicObject data) {
        this.data = data;
    }

    public DynamicObject getDataEntity() {
        return data;
    }
}
