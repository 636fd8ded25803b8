// Stand-in for the platform's list view: the rows of a base data, grouped by a tree of another base
// data whose current node the host sets; refresh reloads the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import host.Store;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;

public class ListView extends View {
    private final TreeListModel tree = new TreeListModel();
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(Meta meta, FormShowParameter param, View parent) {
        super(meta, param, parent);
    }

    public ITreeListView getTreeListView() {
        return () -> tree;
    }

    /** Host side: selects a tree node (a pk of the tree's base data, or null). */
    public void setTreeNode(Object nodeId) {
        tree.setCurrentNodeId(nodeId);
    }

    /** The rows as last loaded. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    @Override
    protected void open() {
        load();
        super.open();
    }

    @Override
    protected void refresh() {
        load();
        super.refresh();
    }

    private void load() {
        String field = meta.list().getString("treeField");
        Object node = tree.getCurrentNodeId();
        rows = Store.query(meta.type.getName(), node == null || field == null ? null : new QFilter(field, "=", node));
    }

    @Override
    protected OperationResult perform(String key) {
        if (!"refresh".equals(key)) {
            return super.perform(key);
        }
        refresh();
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        return r;
    }
}
