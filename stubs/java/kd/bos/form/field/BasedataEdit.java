// Stand-in for the platform: the edit of a (multi) base-data reference, with its F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(IFormView view, String key) {
        super(view, key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        listeners.add(l);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return new ArrayList<>(listeners);
    }
}
