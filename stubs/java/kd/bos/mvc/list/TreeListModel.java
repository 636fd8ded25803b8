// Stand-in for the platform: the tree's current node, set by the host.
package kd.bos.mvc.list;

public class TreeListModel {
    private Object currentNodeId;

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
