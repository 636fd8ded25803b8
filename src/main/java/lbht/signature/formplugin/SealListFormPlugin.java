/*
 * Handles the seal tree list's sync button. Pressing it sends the selected tree node, loaded as a
 * fxyz_sign_mechanism object, to the integration service's seal_sync flow and then refreshes the
 * list.
 */
package lbht.signature.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SealListFormPlugin extends StandardTreeListPlugin {
	 
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }
 
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "fxyz_update_seal":
                ListView listView = (ListView) this.getView();		// 获取页面视图对象
                ITreeListView treeListView = (ITreeListView) listView.getTreeListView();
                TreeListModel treeListModel = (TreeListModel) treeListView.getTreeModel();
                Object currentNodeId = treeListModel.getCurrentNodeId();
                // With no tree node selected the button does nothing.
                if (null != currentNodeId) {
                    List input = new ArrayList(1);
                    try {
                        input.add(BusinessDataServiceHelper.loadSingle(currentNodeId, "fxyz_sign_mechanism"));
                        // The flow receives a one-element list holding the loaded mechanism
                        // object.
                        DispatchServiceHelper.invokeBizService("isc", "iscb",
                                "IscFlowService", "execute", new Object[]{"seal_sync", input});
                        this.getView().invokeOperation("refresh");
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.getView().showTipNotification("印章同步失败：" + e.getMessage());
                    }
                }
                break;
        }
    }
}
