/*
 * Backs a contract signing detail form. A label click opens the linked contract bill, and new data
 * records this page's id in the parent view's cache. On commit, it clears the entry tables of
 * whichever signing mechanism was not chosen. After the "sign_in_ca" operation, it checks bill,
 * signing and document states, then builds an encrypted token and opens the external
 * manual-signing page. The handlers share no state of their own; they read and write model fields
 * only.
 */
package lbht.signature.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.sm4.SM4Encrypter;
import kd.bos.encrypt.sm4.SM4EncrypterImpl;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.signature.util.AESTool;
import lbht.signature.util.SignUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同签署明细
 */
public class SignDetailFormPlugin extends AbstractFormPlugin{

    /**
     * Used only to log the document id when manual signing starts.
     */
    private static final Log logger = LogFactory.getLog(SignDetailFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //查看合同点击事件
        Label label = this.getControl("fxyz_show_contract");
        // Without this registration, click() is never called for this label, so the "view
        // contract" link does nothing.
        label.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Publishes this page's id in the parent view's page cache under a fixed key, so the
        // parent side can look this detail page up by that key.
        this.getView().getParentView().getPageCache().put("fxyz_contract_sign_detail_pageid",this.getView().getPageId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control oSource = (Control)evt.getSource();
        String strKey = oSource.getKey();
        switch (strKey){
            case "fxyz_show_contract": //查看合同
                String bill =  (String) this.getModel().getValue("fxyz_draft_bill");
                String billId = (String) this.getModel().getValue("fxyz_contract_fid");
                // Both the target form id and the bill primary key are needed; if either is empty,
                // the click opens nothing.
                if (StringUtils.isEmpty(bill) || StringUtils.isEmpty(billId)) {
                    return;
                }
                BillShowParameter billShowParameter = new BillShowParameter();
                // The stored id is parsed as a long, so a non-numeric value throws
                // NumberFormatException here.
                billShowParameter.setPkId(Long.parseLong(billId));
                billShowParameter.setFormId(bill);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The opened bill follows this form's status: "A" opens it editable, and any other
                // value (e.g. "C") opens it read-only.
                if ("A".equals(this.getModel().getValue("billstatus"))) {
                    billShowParameter.setStatus(OperationStatus.EDIT);
                } else {
                    billShowParameter.setStatus(OperationStatus.VIEW);
                }
                this.getView().showForm(billShowParameter);
                break;
            default: break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("commit".equals(operateKey)) {
            String signMechanism = (String) this.getModel().getValue("fxyz_sign_mechanism");
            // Keeps only the entries of the chosen mechanism: QJ smart drops the two CA entries,
            // BJCA drops the two QJ entries, and any other value leaves all four untouched.
            if (SignUtil.IS_QJ_SMART.equals(signMechanism)) {
                this.getModel().deleteEntryData("fxyz_entry_ca_sign");
                this.getModel().deleteEntryData("fxyz_entry_ca_files");
            } else if (SignUtil.IS_BJCA.equals(signMechanism)) {
                this.getModel().deleteEntryData("fxyz_entryentity_qj");
                this.getModel().deleteEntryData("fxyz_entry_qj_files");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "sign_in_ca":  /*跳转手动签章页面*/
                // 仅在单据状态为C、已发起签署且签署方式为2时跳转
                int entryRow = this.getModel().getEntryCurrentRowIndex("fxyz_entry_ca_files");
                String signType = (String) this.getModel().getValue("fxyz_ca_sign_method");
                // Requires status "C", a non-empty system id and manual method "2"; failing any
                // one of the three falls through to the else notice.
                if ("C".equals(this.getModel().getValue("billstatus")) &&
                        !StringUtils.isEmpty((String) this.getModel().getValue("fxyz_id_sys")) &&
                        "2".equals(signType)) {
                    String signState = (String) this.getModel().getValue("fxyz_sign_state");
                    String documentState =(String) this.getModel().getValue("fxyz_ca_doc_state", entryRow);
                    // An empty sign state passes, as do "A" and "B"; any other value such as "D"
                    // stops here.
                    if (!StringUtils.isEmpty(signState) &&
                            !"A".equals(signState) &&
                            !"B".equals(signState)) {   //查看流程是否结束
                        this.getView().showTipNotification("该合同流程已不能继续签署！");
                        return;
                    }
                    // Only document states "1" and "3" may go on; a null state also stops here.
                    if (!"1".equals(documentState) && !"3".equals(documentState)) {   //查看文档是否仍需签署
                        this.getView().showTipNotification("该文档已不需要继续签署！");
                        return;
                    }
                    //获取当前用户,构建手动签章请求参数
                    DynamicObject userData = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
                    Map<String, String> data = new HashMap<>();
                    // The CA app id is stored encrypted in an environment variable and is
                    // decrypted with SM4 at 128 bits before use.
                    DynamicObject iscEnvCAId = BusinessDataServiceHelper.loadSingle("isc_env_variable",
                            "value", new QFilter[]{new QFilter("number", "=", "CA_SYSTEM_APPID")});
                    SM4Encrypter sm4Encrypter = new SM4EncrypterImpl();
                    data.put("appId", sm4Encrypter.decrypt(iscEnvCAId.getString("value"), "<SM4_DECRYPT_KEY>", 128));
                    data.put("userId", userData.getString("username"));
                    String docID = (String) this.getModel().getValue("fxyz_ca_document_fid", entryRow);
                    data.put("docId", docID);
                    // The appId, userId and docId map is serialized to JSON and then turned into
                    // the token by AESTool; the key order in the JSON follows HashMap iteration.
                    String token = AESTool.getSecretValue(JSON.toJSONString(data));
                    logger.info("手动签署： "+ docID);
                    //跳转手动签署界面
                    DynamicObject iscEnvObj = BusinessDataServiceHelper.loadSingle("isc_env_variable",
                            "value", new QFilter[]{new QFilter("number", "=", "CA_SYSTEM_URL")});
                    // The base URL is joined to the path as-is, so the stored value must end with
                    // "/" for the address to form correctly.
                    this.getView().openUrl(iscEnvObj.getString("value") + "ec-web/ecLogin/innerSignClient?token=" + token);
                } else {
                    this.getView().showTipNotification("未发起合同签署或签署类型不匹配！");
                }
                break;
            default:
                break;
        }
    }

}
