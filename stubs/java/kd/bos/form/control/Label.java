// Stand-in for the platform: a label.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Label extends Control {
    public Label(IFormView view, String key) {
        super(view, key);
    }
}
