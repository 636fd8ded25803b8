// Stand-in for the platform: the tree of a tree list form.
package kd.bos.list;

import kd.bos.mvc.list.TreeListModel;

public interface ITreeListView {
    TreeListModel getTreeModel();
}
