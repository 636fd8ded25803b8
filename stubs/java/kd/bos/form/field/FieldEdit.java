// Stand-in for the platform: the edit of a field.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(IFormView view, String key) {
        super(view, key);
    }

    public String getFieldKey() {
        return key;
    }

    public void setVisible(String fieldKey, boolean visible) {
        view.setVisible(visible, fieldKey);
    }
}
