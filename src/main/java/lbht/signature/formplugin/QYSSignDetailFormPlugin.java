/*
 * Implements the contract-signing bill plugin, active only when the bill's sign mechanism equals
 * SignUtil.IS_QYS; otherwise every handler returns without acting. Signers are rows of
 * fxyz_entity_qys_sign, each with action subrows in fxyz_sub_qys_action. Picking an action type
 * derives that action's name and number. initActionNoItem gathers every named action into the
 * combo used by the signing-location rows in fxyz_entity_qys_file. Before save or submit, each
 * location's chosen action number must match an existing action. Row-delete and row-click handlers
 * keep template-required locations and actions from being removed or edited.
 */
package lbht.signature.formplugin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

import lbht.signature.util.QYSPublicUtils;
import lbht.signature.util.SignUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 合同签约页面插件
 **/
public class QYSSignDetailFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (isQYS()) {
            BasedataEdit edit = getView().getControl("fxyz_qys_document");
            edit.addBeforeF7SelectListener(this);
            edit = getView().getControl("fxyz_qys_action_type");
            edit.addBeforeF7SelectListener(this);

            EntryGrid entryGrid = this.getControl("fxyz_entity_qys_sign");
            entryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (isQYS()) {
            String key = e.getProperty().getName();
            if ("fxyz_qys_action_type".equals(key)) {
                // 选择签约手类型则更行动作名称
                int parentRow = getModel().getEntryCurrentRowIndex("fxyz_entity_qys_sign");
                int row = getModel().getEntryCurrentRowIndex("fxyz_sub_qys_action");
                String signNumber = (String) getModel().getValue("fxyz_qys_sign_no", parentRow);
                DynamicObject type = (DynamicObject) getModel().getValue("fxyz_qys_action_type", row, parentRow);
                if (null!=type) {
                    // For example, sign number "S1", type name "Company" and action row 0 give
                    // "S1-Company-1". Because the number is a Base64 encoding of this name, the
                    // same name always yields the same number.
                    String rowActionName = signNumber + "-" + type.getString("name") + "-" + (row + 1);
                    getModel().setValue("fxyz_qys_action_name", rowActionName);

                    // 动作编号取动作名称的Base64编码
                    String actionNo = Base64.getEncoder().encodeToString(rowActionName.getBytes());
                    getModel().setValue("fxyz_qys_action_no", actionNo);
                } else {
                    getModel().setValue("fxyz_qys_action_name", "");
                    getModel().setValue("fxyz_qys_action_no", "");
                }
                // The combo is rebuilt so that location rows can pick the renamed action right
                // away.
                initActionNoItem();
            } else if ("fxyz_qys_sign_obj_action".equals(key)) {
                ChangeData[] changeSet = e.getChangeSet();
                for (int i = 0; i < changeSet.length; i++) {
                    // Each changed location row has its chosen combo value copied into
                    // fxyz_qys_sign_action_no on the same row.
                    getModel().setValue("fxyz_qys_sign_action_no", getModel().getValue("fxyz_qys_sign_obj_action", changeSet[i].getRowIndex()), changeSet[i].getRowIndex());
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (isQYS()) {
            initActionNoItem();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (isQYS()) {
            int fileRowCount = getModel().getEntryRowCount("fxyz_entity_qys_file");
            for (int i = 0; i < fileRowCount; i++) {
                // Location rows are locked field by field on every row, so positions and their
                // action links are not edited here.
                getView().setEnable(false, i, new String[]{"fxyz_qys_document", "fxyz_qys_document_key", "fxyz_qys_location_x", "fxyz_qys_location_y", "fxyz_qys_sign_class", "fxyz_qys_page", "fxyz_qys_index", "fxyz_qys_sign_obj_action"});
            }
            // Selecting the first signer row gives propertyChanged and the action grid a current
            // parent row to work from.
            getModel().setEntryCurrentRowIndex("fxyz_entity_qys_sign", 0);
            initActionNoItem();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (isQYS()) {
            FormOperate operate = (FormOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                Map<String, String> actionMap = new HashMap<>();
                // Every action number across all signer rows is mapped to its name. If a number
                // repeats, the later row's name wins, but the number still counts as present.
                DynamicObject billObj = getModel().getDataEntity(true);
                DynamicObjectCollection signObjectCollection = billObj.getDynamicObjectCollection("fxyz_entity_qys_sign");
                int signCount = signObjectCollection.size();
                for (int i = 0; i < signCount; i++) {
                    DynamicObject signObject = signObjectCollection.get(i);
                    DynamicObjectCollection subActionCollection = signObject.getDynamicObjectCollection("fxyz_sub_qys_action");
                    int actionCount = subActionCollection.size();
                    for (int j = 0; j < actionCount; j++) {
                        String actionno = (String) getModel().getValue("fxyz_qys_action_no", j, i);
                        String actionname = (String) getModel().getValue("fxyz_qys_action_name", j, i);
                        actionMap.put(actionno, actionname);
                    }
                }

                int locationCount = getModel().getEntryRowCount("fxyz_entity_qys_file");
                for (int i = 0; i < locationCount; i++) {
                    String actionNo = (String) getModel().getValue("fxyz_qys_sign_obj_action", i);
                    // A location whose action number is empty or missing from the map cancels the
                    // operation. Each such row gets its own message, counted from 1.
                    if (null == actionMap.get(actionNo)) {
                        getView().showMessage("签署位置的第" + (i+1) + "行签署动作不匹配，请修改！");
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    private void initActionNoItem() {
        if (isQYS()) {
            ComboEdit comboEdit = this.getControl("fxyz_qys_sign_obj_action");
            DynamicObject billObj = getModel().getDataEntity(true);
            DynamicObjectCollection signObjectCollection = billObj.getDynamicObjectCollection("fxyz_entity_qys_sign");
            int signCount = signObjectCollection.size();
            List<ComboItem> data = new ArrayList<ComboItem>();
            for (int i = 0; i < signCount; i++) {
                DynamicObject signObject = signObjectCollection.get(i);
                DynamicObjectCollection subActionCollection = signObject.getDynamicObjectCollection("fxyz_sub_qys_action");
                int actionCount = subActionCollection.size();
                for (int j = 0; j < actionCount; j++) {
                    String actionno = (String) getModel().getValue("fxyz_qys_action_no", j, i);
                    String actionname = (String) getModel().getValue("fxyz_qys_action_name", j, i);
                    // Actions still missing a name or number are skipped, which keeps half-filled
                    // rows out of the combo.
                    if (!StringUtils.isEmpty(actionno) && !StringUtils.isEmpty(actionname)) {
                        data.add(new ComboItem(new LocaleString(actionname), actionno));
                    }
                }
            }
            // The combo is replaced only when at least one action qualifies; otherwise its
            // previous items stay.
            if (0 < data.size()) {
                comboEdit.setComboItems(data);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        initActionNoItem();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (isQYS()) {
            if ("fxyz_qys_action_type".equals(beforeF7SelectEvent.getProperty().getName())) {
                // 按部署平台类型过滤签约动作类型
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                // Action types are limited to those flagged for the deployment type that
                // QYSPublicUtils reports, true meaning private.
                if (QYSPublicUtils.getDeploymentPlatformType()) {
                    qFilters.add(new QFilter("fxyz_is_private", QCP.equals, "1"));
                } else {
                    qFilters.add(new QFilter("fxyz_is_public", QCP.equals, "1"));
                }
            } else if ("fxyz_qys_document".equals(beforeF7SelectEvent.getProperty().getName())) {
                // 签约文件，过滤出当前合同单据，当前合同附件
                QFilter qFilter = new QFilter("fbilltype", QCP.equals, getModel().getValue("fxyz_draft_bill"));
                qFilter.and(new QFilter("fattachmentpanel", QCP.in, "attachmentpanel"));
                qFilter.and(new QFilter("finterid", QCP.in, getModel().getValue("fxyz_contract_fid")));
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // A single required row among those selected cancels the whole delete, not just that row.
        if (isQYS()) {
            int[] rowIndexs = e.getRowIndexs();
            String name = e.getEntryProp().getName();
            if ("fxyz_entity_qys_file".equals(name)) {
                for (int i = 0; i < rowIndexs.length; i++) {
                    // 签约签章文件，不能删除  fxyz_qys_is_must
                    Boolean isMust = (Boolean) getModel().getValue("fxyz_qys_is_must", rowIndexs[i]);
                    // Location rows flagged fxyz_qys_is_must come from the template and must stay.
                    if (isMust) {
                        getView().showTipNotification("范本签章位置，不能修改！");
                        e.setCancel(true);
                    }
                }
            }
            if ("fxyz_sub_qys_action".equals(name)) {
                for (int i = 0; i < rowIndexs.length; i++) {
                    Boolean isMust = (Boolean) getModel().getValue("fxyz_qys_is_must_act", rowIndexs[i]);
                    // Action rows flagged fxyz_qys_is_must_act are the contract's required
                    // counterpart actions; entryRowClick also locks their type and sequence.
                    if (isMust) {
                        getView().showTipNotification("该合同的相对方签章类型，不能修改！");
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (isQYS()) {
            int row = evt.getRow();
            int actionCount = getModel().getEntryRowCount("fxyz_sub_qys_action");
            // On the clicked signer row, every required action gets its type and sequence fields
            // disabled, while other actions stay editable.
            for (int i=0;i<actionCount;i++) {
                if ((Boolean)getModel().getValue("fxyz_qys_is_must_act", i, row)) {
                    getView().setEnable(false, i, new String[]{"fxyz_qys_action_type", "fxyz_qys_sign_seq"});
                }
            }
        }
    }

    private boolean isQYS() {
        return SignUtil.IS_QYS.equals(getModel().getValue("fxyz_sign_mechanism"));
    }
}
