// Stand-in for the platform: show a list (an F7 pick list) with its filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
    private final FilterParameter listFilter = new FilterParameter(), treeFilter = new FilterParameter();

    public FilterParameter getListFilterParameter() {
        return listFilter;
    }

    public FilterParameter getTreeFilterParameter() {
        return treeFilter;
    }

    public static class FilterParameter {
        private final List<QFilter> qFilters = new ArrayList<>();
        private QFilter filter;

        public List<QFilter> getQFilters() {
            return qFilters;
        }

        public QFilter getFilter() {
            return filter;
        }

        public void setFilter(QFilter filter) {
            this.filter = filter;
        }
    }
}
