// Stand-in for the platform: a form's data model. An entry field without a row means its entry's
// current row; a sub-entry without a parent row means the parent entry's current row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    int getEntryRowCount(String entry);

    DynamicObjectCollection getEntryEntity(String entry);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    int insertEntryRow(String entry, int index);

    void deleteEntryRow(String entry, int row);

    void deleteEntryData(String entry);

    void moveEntryRowUp(String entry, int row);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    DynamicObjectType getDataEntityType();
}
