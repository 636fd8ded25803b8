// Stand-in for the platform: a control of a form, with its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected final IFormView view;
    protected final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Control(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener l) {
        clickListeners.add(l);
    }

    public void addItemClickListener(ItemClickListener l) {
        itemClickListeners.add(l);
    }

    public List<ClickListener> getClickListeners() {
        return new ArrayList<>(clickListeners);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return new ArrayList<>(itemClickListeners);
    }
}
