/*
 * Runs a sign-detail bill form that is opened as a child of a contract bill. When the form is
 * created or loaded, it copies signing data from the parent contract according to the chosen sign
 * mechanism. After save or submit, it writes its own id and bill number back onto the parent.
 * Operation hooks guard and complete the signer entry rows, open a URL for manual CA signing, and
 * open a keyword-choosing modal whose result returns through closedCallBack into the nested
 * sign-file rows. The parent view's page cache holds this form's page id under
 * "fxyz_contract_sign_detail_pageid" while the form is tied to a contract.
 */
package lbht.signature.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.sm4.SM4Encrypter;
import kd.bos.encrypt.sm4.SM4EncrypterImpl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import lbht.common.util.ContractAttachmentServiceHelper;
import lbht.signature.common.QYSActionTypeConstant;
import lbht.signature.common.SealMechanismConstant;
import lbht.signature.util.AESTool;
import lbht.signature.util.BJCADigitalSealUtil;
import lbht.signature.util.QJSmartSealUtil;
import lbht.signature.util.QYSPrivateServiceHelper;
import lbht.signature.util.SignUtil;

public class SignLayoutFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(SignLayoutFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both fields use this plugin as their F7 listener, and beforeF7Select switches on the
        // property name, so any field added here needs a matching case there.
        BasedataEdit seal = this.getControl("fxyz_qys_seal");
        seal.addBeforeF7SelectListener(this);
        BasedataEdit actionType = this.getControl("fxyz_qys_action_type");
        actionType.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // afterCreateNewData and afterLoadData both call initSignDataFromContract, so new and
        // reloaded forms get the same initialisation from the parent contract.
        initSignDataFromContract();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // All of the work depends on the parent contract view; if the form is opened without a
        // parent, the method does nothing.
        if(this.getView().getParentView() != null) {
            String billMetaNumber = this.getView().getParentView().getModel().getDataEntityType().getName();
            String originPkID = (String) this.getView().getFormShowParameter().getCustomParam("originPkID");
            String contractStatus = (String) this.getView().getParentView().getModel().getValue("billstatus");
            String signFormStatus = (String) this.getModel().getValue("billstatus");
            // SignUtil.isContainsContract decides, from the parent bill's entity name, whether the
            // parent is a contract type handled here; otherwise neither branch below runs.
            if (SignUtil.isContainsContract(billMetaNumber)) {
                this.getView().getParentView().getPageCache().put("fxyz_contract_sign_detail_pageid", this.getView().getPageId());
                // The first branch runs only when this form and the parent contract are both in
                // status "A"; calling "A".equals first keeps a null signFormStatus away from
                // equals.
                if ("A".equals(signFormStatus) && signFormStatus.equals(contractStatus) ) {
                    String mechanism = (String) this.getView().getFormShowParameter().getCustomParam("fxyz_sign_mechanism");
                    if (null != mechanism) {
                        this.getModel().setValue("fxyz_sign_mechanism", mechanism);
                        // Whichever of this method and initSignDataFromContract reads the custom
                        // param first consumes it by removing it, so the other finds null and
                        // leaves the field as it is.
                        this.getView().getFormShowParameter().getCustomParams().remove("fxyz_sign_mechanism");
                    }

                    Boolean isLoad = (Boolean) this.getView().getFormShowParameter().getCustomParam("isLoad");
                    // The parent is saved only when isLoad is false and a non-empty originPkID was
                    // passed in the show parameter.
                    if(!isLoad && !StringUtils.isEmpty(originPkID)) {
                        this.getView().getParentView().invokeOperation("save");
                    }
                }

                else if ("A".equals(contractStatus) ) {
                    // This branch is reached when the parent is in status "A" but this form's
                    // status differs from it. For example, with signFormStatus "C" and
                    // contractStatus "A", the parent runs "copy_sign", the cached page id is
                    // dropped and this view closes.
                    this.getView().getParentView().invokeOperation("copy_sign");
                    this.getView().getParentView().getPageCache().remove("fxyz_contract_sign_detail_pageid");
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        initSignDataFromContract();
    }

    /**
     * 初始化合同关联的签署信息
     */
    private void initSignDataFromContract(){
        if(this.getView().getParentView() != null)
        {
            String billMetaNumber = this.getView().getParentView().getModel().getDataEntityType().getName();
            String contractStatus = (String) this.getView().getParentView().getModel().getValue("billstatus");
            String signFormStatus = (String) this.getModel().getValue("billstatus");
            // signSequence is only compared with "3" below: for the BJCA and QYS mechanisms, any
            // other value, including null, sets fxyz_is_oridinal to true.
            String signSequence= SignUtil.getSignSubsequence(billMetaNumber);//获取当前签署流程的次序
            if (SignUtil.isContainsContract(billMetaNumber)){
                this.getView().getParentView().getPageCache().put("fxyz_contract_sign_detail_pageid", this.getView().getPageId());

                if ("A".equals(signFormStatus) && signFormStatus.equals(contractStatus) ) {
                    String mechanism = (String) this.getView().getFormShowParameter().getCustomParam("fxyz_sign_mechanism");
                    if (null != mechanism) {
                        this.getModel().setValue("fxyz_sign_mechanism", mechanism);
                        this.getView().getFormShowParameter().getCustomParams().remove("fxyz_sign_mechanism");
                    }

                    Boolean isLoad = (Boolean) this.getView().getFormShowParameter().getCustomParam("isLoad");
                    // When isLoad is false, the parent's data is pulled in by mechanism.
                    // IS_QJ_SMART copies attachments only, and IS_BJCA copies signers and
                    // attachments. Any value starting with IS_QYS copies the sign detail, plus
                    // signers when it equals IS_QYS_PRIVATE.
                    if(!isLoad) {
                        if (SignUtil.IS_QJ_SMART.equals(mechanism)) {
                            QJSmartSealUtil.saveAttachment(this.getView().getParentView().getModel(), this.getModel());
                        }
                        else if (SignUtil.IS_BJCA.equals(mechanism)) {
                            BJCADigitalSealUtil.saveSigner(this.getView().getParentView().getModel(), this.getModel());
                            BJCADigitalSealUtil.saveAttachment(this.getView().getParentView().getModel(), this.getModel());
                            if (!"3".equals(signSequence)){
                                this.getModel().setValue("fxyz_is_oridinal",true);
                            }
                        } else if (mechanism != null && mechanism.startsWith(SignUtil.IS_QYS)) {
                            QYSPrivateServiceHelper.saveSignDetail(this.getView().getParentView().getModel(), this.getModel());
                            if (SignUtil.IS_QYS_PRIVATE.equals(mechanism)){
                                QYSPrivateServiceHelper.saveSigner(this.getView().getParentView().getModel(), this.getModel());
                            }
                            if (!"3".equals(signSequence)){
                                this.getModel().setValue("fxyz_is_oridinal",true);
                            }
                        }
                    }
                }
            } else {
                // This tip shows when the parent's entity name is not a contract type known to
                // SignUtil; nothing is copied and the page cache is not touched.
                this.getView().showTipNotification("请配置合同类型！");
            }

        }
    }




    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // On commit, only the entries of the chosen mechanism survive: IS_QJ_SMART clears the two
        // CA entries and IS_BJCA clears the two qj entries. Any other mechanism keeps all four.
        if ("commit".equals(operateKey)) {
            String signMechanism = (String) this.getModel().getValue("fxyz_sign_mechanism");
            if (SignUtil.IS_QJ_SMART.equals(signMechanism)) {
                this.getModel().deleteEntryData("fxyz_entry_ca_sign");
                this.getModel().deleteEntryData("fxyz_entry_ca_files");
            } else if (SignUtil.IS_BJCA.equals(signMechanism)) {
                this.getModel().deleteEntryData("fxyz_entryentity_qj");
                this.getModel().deleteEntryData("fxyz_entry_qj_files");
            }
        } else if ("insert_qys_entry".equals(operateKey)) {
            // A row with pid 0 is a top-level signer. Inserting is cancelled from any row with a
            // non-zero pid, and also while the signer type is "PERSONAL"; afterDoOperation then
            // links the new row to its parent through pid.
            int row = this.getModel().getEntryCurrentRowIndex("fxyz_entry_qys_signer");
            DynamicObject rowData = this.getModel().getEntryEntity("fxyz_entry_qys_signer").get(row);
            if (0L != rowData.getLong("pid")) {
                args.setCancel(true);
            }
            if ("PERSONAL".equals(this.getModel().getValue("fxyz_qys_signer_type"))) {
                args.setCancel(true);
            }
        } else if ("delete_qys_signer_entry".equals(operateKey)) {
            int row = this.getModel().getEntryCurrentRowIndex("fxyz_entry_qys_signer");
            DynamicObject rowData = this.getModel().getEntryEntity("fxyz_entry_qys_signer").get(row);
            // This is the reverse rule: a top-level row (pid 0) cannot be removed through this
            // operation, so only child rows can be deleted.
            if (0L == rowData.getLong("pid")) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "save":
            case "submit":
            {
                if (this.getView().getParentView() != null) {
                    String billMetaNumber = this.getView().getParentView().getModel().getDataEntityType().getName();
                    // The parent's entity name is checked against fxyz_contracttype records
                    // directly here, by metadata number, instead of through
                    // SignUtil.isContainsContract.
                    boolean exists = QueryServiceHelper.exists("fxyz_contracttype",
                            new QFilter[]{new QFilter("fxyz_metadatacode.number", "=", billMetaNumber)});
                    if (exists) {
                        if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                            // On success, the save or submit message is suppressed. The parent
                            // then receives this bill's id and billno in fxyz_sign_detail_fid and
                            // fxyz_sign_detail_no, which links the contract to this sign detail.
                            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                        }

                        if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                            this.getView().getParentView().getModel().setValue("fxyz_sign_detail_fid", this.getModel().getValue("id"));
                            this.getView().getParentView().getModel().setValue("fxyz_sign_detail_no", this.getModel().getValue("billno"));
                        }
                    }
                }
            }
            break;
            case "sign_in_ca": {
                // The current row of the CA file entry chooses the document whose state and
                // fxyz_ca_document_fid are used below.
                int entryRow = this.getModel().getEntryCurrentRowIndex("fxyz_entry_ca_files");
                String signType = (String) this.getModel().getValue("fxyz_ca_sign_method");
                // Manual signing needs this bill in status "C", a non-empty fxyz_id_sys and sign
                // method "2"; if any condition fails, the last tip in this case is shown.
                if("C".equals(this.getModel().getValue("billstatus")) && !StringUtils.isEmpty((String) this.getModel().getValue("fxyz_id_sys")) && "2".equals(signType)) {
                    String signState = (String) this.getModel().getValue("fxyz_sign_state");
                    String documentState = (String) this.getModel().getValue("fxyz_ca_doc_state", entryRow);
                    // Sign states empty, "A" and "B" pass this check, and then only document
                    // states "1" and "3" go on to build the URL; any other combination ends in one
                    // of the two tips.
                    if (StringUtils.isEmpty(signState) || "A".equals(signState) || "B".equals(signState)) {
                        if ("1".equals(documentState) || "3".equals(documentState)) {
                            // 1、调用bos查询当前用户
                            DynamicObject userData = BusinessDataServiceHelper.loadSingle(
                                    RequestContext.get().getCurrUserId(), "bos_user");
                            // 2、拼接json
                            Map<String, String> data = new HashMap<String, String>();
                            // 查询获取appID
                            DynamicObject iscEnvCAId = BusinessDataServiceHelper.loadSingle("isc_env_variable", "value",
                                    new QFilter[] { new QFilter("number", "=", "CA_SYSTEM_APPID") });
                            //解密
                            SM4Encrypter encrypter = new SM4EncrypterImpl();
                            // appId is the value of the isc_env_variable record numbered
                            // CA_SYSTEM_APPID, decrypted with SM4 at 128 bits before it goes into
                            // the payload.
                            data.put("appId", encrypter.decrypt(iscEnvCAId.getString("value"), "<SM4_DECRYPT_KEY>", 128));

                            data.put("userId", userData.getString("username"));
                            String docID = (String) this.getModel().getValue("fxyz_ca_document_fid",entryRow);
                            data.put("docId", docID);
                            //加密
                            String token = AESTool.getSecretValue(JSON.toJSONString(data));
                            logger.info("手动签署： "+docID);
                            DynamicObject iscEnvObj = BusinessDataServiceHelper.loadSingle("isc_env_variable", "value",
                                    new QFilter[] { new QFilter("number", "=", "CA_SYSTEM_URL") });

                            // The base URL from CA_SYSTEM_URL is joined directly to the path, so
                            // the stored value has to end with "/" for the address to be well
                            // formed.
                            this.getView().openUrl(iscEnvObj.getString("value") + "ec-web/ecLogin/innerSignExample?token=" + token);

                        }
                        else {
                            this.getView().showTipNotification("该文档已不需要继续签署！");
                        }
                    } else {
                        this.getView().showTipNotification("该合同流程已不能继续签署！");
                    }
                    }
                else {
                    this.getView().showTipNotification("未发起合同签署或签署类型不匹配！");
                }
            }
            break;
            case "insert_qys_entry" : {
                // After the insert, the current row is the new one and its pid names its parent.
                // The loop scans backward from the second-to-last row for the row whose id equals
                // that pid. For example, with three rows, a new row at index 2 and a pid equal to
                // row 0's id, i goes 1 then 0 and copySignatory(row 0, model, 2) runs.
                int row = this.getModel().getEntryCurrentRowIndex("fxyz_entry_qys_signer");
                DynamicObjectCollection collection = this.getModel().getEntryEntity("fxyz_entry_qys_signer");
                DynamicObject insertRow = collection.get(row);
                long pid = insertRow.getLong("pid");
                for (int i = collection.size() - 2; i >= 0; i--) {
                    long rowId = collection.get(i).getLong("id");
                    if (rowId == pid) {
                        QYSPrivateServiceHelper.copySignatory((DynamicObject) collection.get(i), this.getModel(), row);
                    }
                }
                break;
            }
            case "select_keyword": {
                // Attachments come from the parent contract's "attachmentpanel". If the list is
                // empty, processing stops with a tip on the parent view; otherwise the whole list
                // goes to the modal fxyz_choose_keyword, whose result returns to closedCallBack
                // under "select_keyword".
                String billMetaNumber = this.getView().getParentView().getModel().getDataEntityType().getName();
                if (SignUtil.isContainsContract(billMetaNumber)) {
                    List<Map<String, Object>> attachments = ContractAttachmentServiceHelper.getAttachments(this.getView().getParentView().getModel().getDataEntityType().getName(), this.getView().getParentView().getModel().getValue("id"), "attachmentpanel");
                    if (0 == attachments.size()) {
                        this.getView().getParentView().showTipNotification("请先上传并保存附件！");
                        return;
                    }
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("fxyz_choose_keyword");
                    parameter.setCloseCallBack(new CloseCallBack(this, "select_keyword"));
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("attachment", attachments);
                    this.getView().showForm(parameter);
                }
                break;
            }
            case "replace_keyword": {
                String billMetaNumber = this.getView().getParentView().getModel().getDataEntityType().getName();
                if (SignUtil.isContainsContract(billMetaNumber)) {
                    int parentRow = this.getModel().getEntryCurrentRowIndex("fxyz_entry_qys_signer");
                    int currentRow = this.getModel().getEntryCurrentRowIndex("fxyz_qys_sign_file");
                    // counterpartType is the name of the current signer row's counterpart type. It
                    // is sent to the modal and later serves as the key into each attachment's
                    // returned keywords.
                    String counterpartType = ((DynamicObject)this.getModel().getValue("fxyz_counterpart_type", parentRow)).getString("name");
                    List<Map<String, Object>> attachmentDatas = ContractAttachmentServiceHelper.getAttachments(this.getView().getParentView().getModel().getDataEntityType().getName(), this.getView().getParentView().getModel().getValue("id"), "attachmentpanel");
                    List<Map<String, Object>> attachments = new ArrayList<>();
                    // Only the attachment whose attPkId equals the current sign-file row's
                    // document id is kept; both sides are compared as strings, so a Long 1001
                    // matches "1001". The loop stops at the first match, so at most one attachment
                    // is sent.
                    for (Map<String, Object> attachment : attachmentDatas) {
                        if (String.valueOf(attachment.get("attPkId")).equals(String.valueOf(((DynamicObject) this.getModel().getValue("fxyz_qys_sign_document",currentRow,parentRow)).getLong("id")))) {
                            attachments.add(attachment);
                            break;
                        }
                    }
                    if (0 == attachments.size()) {
                        this.getView().getParentView().showTipNotification("请先上传并保存附件！");
                    } else {
                        FormShowParameter parameter = new FormShowParameter();
                        parameter.setFormId("fxyz_choose_keyword");
                        parameter.setCloseCallBack(new CloseCallBack(this, "replace_keyword"));
                        parameter.getOpenStyle().setShowType(ShowType.Modal);
                        parameter.setCustomParam("attachment", attachments);
                        parameter.setCustomParam("counterpartType",counterpartType);
                        this.getView().showForm(parameter);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name tells which picker is opening; each case adds its own filters or
        // params to that picker's show parameter.
        String key = beforeF7SelectEvent.getProperty().getName();
        switch(key) {
            case "fxyz_qys_seal": {
                String mechanism = (String) this.getModel().getValue("fxyz_sign_mechanism");
                // The list is filtered by seal group number and the tree by node number, both
                // equal to the form's mechanism, so seals from other mechanisms are not offered.
                QFilter qFilter = new QFilter("group.number", "=", mechanism);
                QFilter treeFilter = new QFilter("number", "=", mechanism);
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                showParameter.getTreeFilterParameter().getQFilters().add(treeFilter);
                int qysSignerIndex = this.getModel().getEntryCurrentRowIndex("fxyz_entry_qys_signer");
                Boolean isMainBody = (Boolean)this.getModel().getValue("fxyz_qys_is_mainbody",qysSignerIndex);
                String signerType = (String)this.getModel().getValue("fxyz_qys_signer_type",qysSignerIndex);
                // Only a "COMPANY" signer may pick a seal; any other type cancels the picker. A
                // main-body row passes its counterpart code and seal type, while any other company
                // row passes seal category "1".
                if ("COMPANY".equals(signerType)) {
                    showParameter.getCustomParams().put(SealMechanismConstant.KEY_MECHANISM, mechanism);
                    if (isMainBody) {
                        showParameter.getCustomParams().put(SealMechanismConstant.KEY_COUNTERPART, this.getModel().getValue("fxyz_qys_signer_code",qysSignerIndex));
                        // Before an action type is chosen, no seal type narrows the list.
                        DynamicObject actionTypeObj = (DynamicObject)this.getModel().getValue("fxyz_qys_action_type",qysSignerIndex);
                        String actionType = null == actionTypeObj ? null : actionTypeObj.getString("number");
                        // For IS_QYS_PRIVATE, an action type numbered "CORPORATE" is passed as
                        // seal type "COMPANY"; every other number, including null, is passed
                        // unchanged.
                        if (SignUtil.IS_QYS_PRIVATE.equals(mechanism)){
                            if ("CORPORATE".equals(actionType)) {
                                actionType = "COMPANY";
                            }
                        }
                        showParameter.getCustomParams().put(SealMechanismConstant.KEY_SEAL_TYPE, actionType);
                    } else {
                        showParameter.getCustomParams().put(SealMechanismConstant.KEY_SEAL_CATEGORY, "1");
                    }
                } else {
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            }
            case "fxyz_qys_action_type": {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                int qysSignerIndex = this.getModel().getEntryCurrentRowIndex("fxyz_entry_qys_signer");
                // The action-type picker receives the current signer row's type, plus
                // KEY_IS_PRIVATE set to true for IS_QYS_PRIVATE; no QFilter is added here, so any
                // filtering depends on those params.
                showParameter.getCustomParams().put(QYSActionTypeConstant.KEY_SIGNER_TYPE
                        , this.getModel().getValue("fxyz_qys_signer_type",qysSignerIndex));
                String mechanism = (String) this.getModel().getValue("fxyz_sign_mechanism");
                if (SignUtil.IS_QYS_PRIVATE.equals(mechanism)){
                    showParameter.getCustomParams().put(QYSActionTypeConstant.KEY_IS_PRIVATE, true);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Returned data is applied only when the form's mechanism is IS_QYS_PRIVATE and the modal
        // returned a non-null map; otherwise the callback changes nothing.
        String signMechanism = (String) this.getModel().getValue("fxyz_sign_mechanism");
        if ("select_keyword".equals(closedCallBackEvent.getActionId())) {
            // The cast shape is attachment id mapped to a map from counterpart type name to
            // keyword text, which is how the replace_keyword branch reads it.
            Map<Long, Map<String, String>> returnData = (Map<Long, Map<String, String>>) closedCallBackEvent.getReturnData();
            if (null != returnData && SignUtil.IS_QYS_PRIVATE.equals(signMechanism)) {
                // The whole map is handed to QYSPrivateServiceHelper.chooseKeywords, and then the
                // sign-file entry is refreshed so the written values show in the view.
                QYSPrivateServiceHelper.chooseKeywords(this.getModel(), returnData);
                this.getView().updateView("fxyz_qys_sign_file");
            }
        }else if ("replace_keyword".equals(closedCallBackEvent.getActionId())) {
            Map<Long, Map<String, String>> returnData = (Map<Long, Map<String, String>>) closedCallBackEvent.getReturnData();
            if (null != returnData && SignUtil.IS_QYS_PRIVATE.equals(signMechanism)) {
                // The current signer and sign-file rows are read again, so they need to be the
                // same rows that opened the modal in afterDoOperation for the keyword to land in
                // the right place.
                int parentRow = this.getModel().getEntryCurrentRowIndex("fxyz_entry_qys_signer");
                String counterpartType = ((DynamicObject)this.getModel().getValue("fxyz_counterpart_type", parentRow)).getString("name");
                int row = this.getModel().getEntryCurrentRowIndex("fxyz_qys_sign_file");
                // attachmentId is the outer key into returnData; it is the same document id that
                // selected the single attachment sent to the modal.
                Long attachmentId = ((DynamicObject)this.getModel().getValue("fxyz_qys_sign_document",row,parentRow)).getLong("id");
                // Only the keyword for this row's document and the signer row's counterpart type
                // name is written into the nested sign-file row, "$$" replaced by the signer's name.
                String counterpartName = (String) this.getModel().getValue("fxyz_qys_signer_name", parentRow);
                // For example, a returned keyword "Signed by $$" with signer name "Seller" stores
                // "Signed by Seller" in fxyz_qys_sign_key at the current sign-file row of the
                // current signer.
                this.getModel().setValue("fxyz_qys_sign_key",returnData.get(attachmentId).get(counterpartType).replace("$$", counterpartName),row,parentRow);
                this.getView().updateView("fxyz_qys_sign_file");
            }
        }
    }
}
