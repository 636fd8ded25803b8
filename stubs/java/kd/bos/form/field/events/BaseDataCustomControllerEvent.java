// Stand-in for the platform: a base data's F7 list being narrowed by its filter controller.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent {
    private final ListShowParameter listShowParameter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public void addQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
