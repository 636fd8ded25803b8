// Stand-in for the platform: the edit of a combo field; keeps the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();

    public ComboEdit(IFormView view, String key) {
        super(view, key);
    }

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
