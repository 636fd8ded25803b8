// Stand-in for the platform: the grid of an entry, with its columns and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(IFormView view, String key) {
        super(view, key);
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowClickListeners.add(l);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return new ArrayList<>(rowClickListeners);
    }

    /** One edit per field column of the entry. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> l = new ArrayList<>();
        for (DynamicProperty p : view.getModel().getEntryEntity(key).getDynamicObjectType().getProperties()) {
            if (!p.getType().equals("entry") && !p.getType().equals("long") && !p.getName().equals("seq")) {
                l.add(view.getControl(p.getName()));
            }
        }
        return l;
    }
}
