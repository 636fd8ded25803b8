/*
 * Drives electronic signing for a contract bill by keeping a sign-detail page embedded in the
 * fxyz_panel_sign container and keeping it in step with the bill. The embedded page's id is read
 * from the page cache under SIGN_DETAIL_PAGE_ID. On load, on a change of sign mechanism, and on
 * save or submit, the handlers reopen that page through showSignDetail when it is missing. When it
 * is live, they copy the bill's data into its model through the mechanism-specific utility classes
 * and run the same operation on it. Online signing and void-and-resign first ask for confirmation,
 * and confirmCallBack then calls the CA auto-sign endpoint or builds a replacement
 * fxyz_contract_sign_detail record.
 */
package lbht.signature.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.sm4.SM4Encrypter;
import kd.bos.encrypt.sm4.SM4EncrypterImpl;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

import lbht.signature.util.AttachmentUtil;
import lbht.signature.util.BJCADigitalSealUtil;
import lbht.signature.util.QJSmartSealUtil;
import lbht.signature.util.QYSPrivateServiceHelper;
import lbht.signature.util.QYSPublicServiceHelper;
import lbht.signature.util.QYSPublicUtils;
import lbht.signature.util.QYSSignDetailUtil;
import lbht.signature.util.SignUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同签署相关行为
 */
public class ContractSignFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {

    private final static Log logger = LogFactory.getLog(ContractSignFormPlugin.class);

    /**
     * Maps the number of each enabled fxyz_qys_action_type record to its name. It is filled once
     * per plugin instance in initialize and handed to QYSSignDetailUtil only after a successful
     * submit whose mechanism starts with IS_QYS.
     */
    private HashMap mActionTypeMap;
    /**
     * Page-cache key whose value is the page id of the embedded sign-detail page. An empty value,
     * or an id whose view no longer exists, makes the handlers reopen the page through
     * showSignDetail instead of writing into it.
     */
    private static String SIGN_DETAIL_PAGE_ID = "fxyz_contract_sign_detail_pageid";

    @Override
    public void initialize() {
        super.initialize();
        mActionTypeMap = new HashMap<>();
        // Only records whose enable field equals "1" are loaded. If two records share a number,
        // the one later in the returned array overwrites the earlier name in the map.
        DynamicObject[] actionCollections = BusinessDataServiceHelper.load("fxyz_qys_action_type", "id,number,name", new QFilter("enable", QCP.equals, "1").toArray());
        for (int i = 0; i < actionCollections.length; i++) {
            mActionTypeMap.put(actionCollections[i].getString("number"), actionCollections[i].getString("name"));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls must exist on the form. Label clicks reach click, and lookups on the
        // action-profile field reach beforeF7Select, which builds the scheme filter.
        Label label = this.getControl("fxyz_show_sign_detail");
        label.addClickListener(this);
        BasedataEdit actionProfileEdit = this.getControl("fxyz_qys_action_profile");
        actionProfileEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // isLoad becomes true only when the stored sign-detail id and number match an existing
        // fxyz_contract_sign_detail row. It is passed to the embedded page as the isLoad custom
        // parameter.
        boolean isLoad = false;
        String billstatus = (String) this.getModel().getValue("billstatus");
        String signNo = (String) this.getModel().getValue("fxyz_sign_detail_no");
        String signId = (String) this.getModel().getValue("fxyz_sign_detail_fid");
        String mechanism = (String) this.getModel().getValue("fxyz_sign_mechanism");
        // Unset or offline mechanisms have no sign-detail page, so nothing is validated or opened
        // for them.
        if (StringUtils.isEmpty(mechanism) || SignUtil.IS_OFFLINE.equals(mechanism)) {
            return;
        }
        //判断数据有效性
        if (!StringUtils.isEmpty(signId) && !StringUtils.isEmpty(signNo)) {
            // Both id and billno must match the same row, so a number that belongs to a different
            // id does not count as existing. Long.valueOf throws NumberFormatException if the
            // stored id is not numeric.
            QFilter[] qFilters = new QFilter[]{new QFilter("billno", QCP.equals, signNo), new QFilter("id", QCP.equals, Long.valueOf(signId))};
            boolean exists = QueryServiceHelper.exists("fxyz_contract_sign_detail", qFilters);
            if (exists) {
                isLoad = true;
            } else {
                // Outside status "A" the stale link is kept and no page is opened, so the user
                // only sees the tip.
                if (!"A".equals(billstatus)) { //若不是暂存状态，
                    this.getView().showTipNotification("不存在签署方案！");
                    return;
                }
                // In status "A" the stale link is cleared, so the page opened below starts a new
                // sign detail in ADDNEW mode.
                this.getModel().setValue("fxyz_sign_detail_no", null);  //合同标识无效
                this.getModel().setValue("fxyz_sign_detail_fid", null);
            }
        } else {
            // If either the id or the number is empty, the link is incomplete, and both fields are
            // cleared together so they never point at different rows.
            this.getModel().setValue("fxyz_sign_detail_no", null);
            this.getModel().setValue("fxyz_sign_detail_fid", null);
        }
        // The page is opened only when no page id is cached. The id is read back after the
        // clearing above, so a cleared link opens a new detail rather than the stale one.
        String pageId = this.getPageCache().get(SIGN_DETAIL_PAGE_ID);
        if (StringUtils.isEmpty(pageId)) {
            this.showSignDetail((String) this.getModel().getValue("fxyz_sign_detail_fid"), null, isLoad);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the fxyz_show_sign_detail label is registered in registerListener, so every other
        // source falls through to default.
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "fxyz_show_sign_detail":
                String id = (String) this.getModel().getValue("fxyz_sign_detail_fid");
                if (!StringUtils.isEmpty(id)) {
                    //直接弹出签署方案
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("fxyz_contract_sign_detail");
                    showParameter.setPkId(this.getModel().getValue("fxyz_sign_detail_fid"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    if ("A".equals(this.getModel().getValue("billstatus"))) {
                        showParameter.setStatus(OperationStatus.EDIT);
                    } else {
                        showParameter.setStatus(OperationStatus.VIEW);
                    }
                    this.getView().showForm(showParameter);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        String signMechanism = (String) this.getModel().getValue("fxyz_sign_mechanism");
        switch (operateKey) {
            case "online_sign":
                // For mechanisms containing IS_QYS, the contract is created and sent at this
                // point. The operation itself is never cancelled on the QYS path, even when
                // creation fails.
                if (StringUtils.contains(signMechanism, SignUtil.IS_QYS)) {
                    this.useQYSCreateContract();
                } else if (StringUtils.contains(SignUtil.IS_BJCA, signMechanism)) {
                    String signDetailId = (String) this.getModel().getValue("fxyz_sign_detail_fid");
                    String signDetailNo = (String) this.getModel().getValue("fxyz_sign_detail_no");
                    // Auto-sign for BJCA requires an audited ("C") detail matching id and billno,
                    // sign state "A" or "B", our side not yet signed and the same mechanism; the
                    // CA sign method is checked after the operation. A missing id matches none.
                    QFilter qFilter = new QFilter("id", QCP.equals, StringUtils.isEmpty(signDetailId) ? 0L : Long.parseLong(signDetailId));
                    qFilter.and(new QFilter("billno", QCP.equals, signDetailNo));
                    qFilter.and(new QFilter("billstatus", QCP.equals, "C"));
                    qFilter.and(new QFilter("fxyz_sign_state", QCP.in, new String[]{"A", "B"}));
                    qFilter.and(new QFilter("fxyz_is_mainbody_sign", QCP.equals, false));
                    qFilter.and(new QFilter("fxyz_sign_mechanism", QCP.equals, signMechanism));
                    // If no audited, still-signing detail matches, the tip is shown and the
                    // operation is cancelled. When a match exists, nothing is done here and the
                    // operation proceeds to afterDoOperation.
                    if (QueryServiceHelper.exists("fxyz_contract_sign_detail", qFilter.toArray())) {
                        //集合不为空，可以自动签章
                    } else {
                        this.getView().showTipNotification("不满足自动签署条件！");
                        args.setCancel(true);
                    }
                }
                break;
            case "save":  //保存时，拿到签署详情页数据，保存入库
                // For unset or offline mechanisms, the link fields are set to empty strings before
                // the save, so the saved bill points at no sign detail.
                if (StringUtils.isEmpty(signMechanism) || SignUtil.IS_OFFLINE.equals(signMechanism)) {
                    this.getModel().setValue("fxyz_sign_detail_no", "");
                    this.getModel().setValue("fxyz_sign_detail_fid", "");
                    break;
                }
                String pageId = this.getView().getPageCache().get(SIGN_DETAIL_PAGE_ID);
                // With a live sign page, the bill's data is copied into the page model for QJ
                // smart, BJCA or QYS private. Any other mechanism only triggers the page's own
                // save, which runs before the bill save continues.
                if (!StringUtils.isEmpty(pageId) && this.getView().existView(pageId)) {  //页面已存在
                    if (SignUtil.IS_QJ_SMART.equals(signMechanism)) {
                        QJSmartSealUtil.saveSignDetail(this.getModel(), this.getView().getView(pageId).getModel());
                    } else if (SignUtil.IS_BJCA.equals(signMechanism)) {
                        BJCADigitalSealUtil.saveSignDetail(this.getModel(), this.getView().getView(pageId).getModel());
                    } else if (SignUtil.IS_QYS_PRIVATE.equals(signMechanism)) {
                        QYSPrivateServiceHelper.saveSignDetail(this.getModel(), this.getView().getView(pageId).getModel());
                    }
                    this.getView().getView(pageId).invokeOperation("save");
                } else if ("A".equals(this.getModel().getValue("billstatus"))) {  //保存时页面失效，缓存失效，重新获取，需要重试（只有暂存状态才加载）
                    // The bill save is cancelled because the sign page must be rebuilt first, and
                    // the user has to save again once it has loaded. Only status "A" reaches here;
                    // in any other status a missing page is ignored and the save goes on.
                    args.setCancel(true);
                    // Removing the stale key stops later handlers from writing into a page that no
                    // longer exists.
                    this.getView().getPageCache().remove(SIGN_DETAIL_PAGE_ID);
                    this.getView().showTipNotification("单据正在重新加载签署页面，请稍后……");
                    String signDetailId = (String) this.getModel().getValue("fxyz_sign_detail_fid");
                    String signDetailNo = (String) this.getModel().getValue("fxyz_sign_detail_no");
                    if (!StringUtils.isEmpty(signDetailId)) {   //加载旧的数据，更新跳转的界面的数据
                        // The old detail is reused only if its id, number, bill status and
                        // contract number all still match the bill. Long.parseLong throws on a
                        // non-numeric stored id, and that exception leaves this handler.
                        QFilter qFilter = new QFilter("id", "=", Long.parseLong(signDetailId)).and("billno", "=", signDetailNo).and("billstatus", "=", this.getModel().getValue("billstatus")).and("fxyz_contract_no", "=", this.getModel().getValue("fxyz_contractno"));
                        if (QueryServiceHelper.exists("fxyz_contract_sign_detail", qFilter.toArray())) {  //查询到数据，加载旧数据，重新签署
                            this.showSignDetail(signDetailId, null, false);
                            break;
                        }
                    }
                    //不存在旧数据，创建新页面，新签署
                    this.getModel().setValue("fxyz_sign_detail_fid", "");
                    this.getModel().setValue("fxyz_sign_detail_no", "");
                    this.showSignDetail(null, null, false);
                }
                break;
            case "submit":
                // Same rule as save: an unset or offline mechanism clears both link fields and
                // lets the submit continue with no sign page involved.
                if (StringUtils.isEmpty(signMechanism) || SignUtil.IS_OFFLINE.equals(signMechanism)) {
                    //空，不处理
                    this.getModel().setValue("fxyz_sign_detail_fid", "");
                    this.getModel().setValue("fxyz_sign_detail_no", "");
                    break;
                }
                pageId = this.getView().getPageCache().get(SIGN_DETAIL_PAGE_ID);
                if (!StringUtils.isEmpty(pageId) && this.getView().existView(pageId)) {  //页面已存在
                    // For BJCA or exact QYS mechanisms, a bill not yet loaded from the database is
                    // checked for temporary attachments. They are read from the page-cache entry
                    // keyed "TampAttCache" followed by this page id, and a non-empty
                    // attachmentpanel list there cancels the submit with a request to save first.
                    if (SignUtil.IS_BJCA.equals(signMechanism) || SignUtil.IS_QYS.equals(signMechanism)) {
                        DynamicObject dataEntity = this.getModel().getDataEntity(true);
                        boolean isFromDB = dataEntity.getDataEntityState().getFromDatabase();
                        if (!isFromDB) {
                            IPageCache cache = this.getView().getService(IPageCache.class);
                            String cacheJsonString = cache.get("TampAttCache" + this.getView().getPageId());
                            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cacheJsonString)) {
                                Map<String, Object> attachmentInfo = (Map<String, Object>) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
                                List<Map<String, Object>> tempAtts = (List<Map<String, Object>>) attachmentInfo.get("attachmentpanel");
                                if (tempAtts != null && tempAtts.size() > 0) {
                                    this.getView().showTipNotification("请先保存本单并完成电子签章配置！");
                                    args.setCancel(true);
                                    break;
                                }
                            }
                        }
                    }
                    // The BJCA submit refreshes the sign detail and removes every attachment in
                    // fxyz_attachment_casign. It then copies each attachmentpanel attachment into
                    // that panel and writes the copy mapping into the sign page before submitting
                    // it.
                    if (SignUtil.IS_BJCA.equals(signMechanism)) {
                        BJCADigitalSealUtil.saveSignDetail(this.getModel(), this.getView().getView(pageId).getModel());
                        AttachmentPanel attachmentPanelByCa = this.getControl("fxyz_attachment_casign");
                        List<Map<String, Object>> attachmentDataByCa = attachmentPanelByCa.getAttachmentData();
                        // Each attachment is removed by its uid under this bill's entity name and
                        // id. The list was read before the copies below are made, so only earlier
                        // CA copies are removed.
                        for (int i = 0; i < attachmentDataByCa.size(); i++) {
                            AttachmentServiceHelper.remove(this.getModel().getDataEntityType().getName(), this.getModel().getValue("id"), attachmentDataByCa.get(i).get("uid"));
                        }
                        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
                        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                        try {
                            // relationship pairs each original attachment with its copy in
                            // fxyz_attachment_casign. BJCADigitalSealUtil.saveAttachment uses it
                            // so the sign page can refer to the copies.
                            Map<String, String> relationship = AttachmentUtil.uploadTargetAttachmentsWithCopy(this.getModel().getDataEntityType().getName(), this.getModel().getDataEntity().getPkValue(), "fxyz_attachment_casign", attachmentData);
                            BJCADigitalSealUtil.saveAttachment(this.getModel(), this.getView().getView(pageId).getModel(), relationship);
                        } catch (Exception e) { //复制附件出错，需删除后重新上传
                            logger.error(e);
                            this.getView().showTipNotification("文档转换失败，请删除后重新上传！");
                            args.setCancel(true);
                            return;
                        }

                        // The sign page's own submit result decides the outcome. On failure, every
                        // error or validation message is concatenated without a separator, shown,
                        // and the bill submit is cancelled.
                        OperationResult submit = this.getView().getView(pageId).invokeOperation("submit");
                        if (submit.isSuccess()) {

                        } else {
                            String message = "";
                            List<IOperateInfo> allErrorOrValidateInfo = submit.getAllErrorOrValidateInfo();
                            for (int i = 0; i < allErrorOrValidateInfo.size(); i++) {
                                message += allErrorOrValidateInfo.get(i).getMessage();
                            }
                            this.getView().showTipNotification(message);
                            args.setCancel(true);
                        }
                        // This break skips the shared submit call after the if-chain, which would
                        // otherwise submit the BJCA sign page a second time.
                        break;
                    } else if (SignUtil.IS_QYS_PRIVATE.equals(signMechanism)) {
                        QYSPrivateServiceHelper.saveSignDetail(this.getModel(), this.getView().getView(pageId).getModel());
                    }
                    // For mechanisms other than BJCA, the sign page's submit result is not
                    // checked, and the bill submit continues whatever it returns.
                    this.getView().getView(pageId).invokeOperation("submit");
                } else {
                    // With no live sign page, submit is always cancelled and the page is reopened.
                    // Unlike save, this runs in any bill status and leaves the link fields
                    // unchanged; the old detail is reused only when id, number, status and
                    // contract number still match.
                    args.setCancel(true);
                    this.getView().showTipNotification("单据正在重新加载签署页面，请下滑到签署面板进行确认并等候……");
                    String signDetailId = (String) this.getModel().getValue("fxyz_sign_detail_fid");
                    String signDetailNo = (String) this.getModel().getValue("fxyz_sign_detail_no");
                    if (!StringUtils.isEmpty(signDetailId)) {
                        QFilter qFilter = new QFilter("id", "=", Long.parseLong(signDetailId)).and("billno", "=", signDetailNo).and("billstatus", "=", this.getModel().getValue("billstatus")).and("fxyz_contract_no", "=", this.getModel().getValue("fxyz_contractno"));
                        if (QueryServiceHelper.exists("fxyz_contract_sign_detail", qFilter.toArray())) {
                            this.showSignDetail(signDetailId, null, false);
                            break;
                        } else {
                            this.showSignDetail(null, null, false);
                            break;
                        }
                    } else {
                        this.showSignDetail(null, null, false);
                        break;
                    }
                }
                break;
            default:
                break;
        }
        // super runs after the switch, so any cancel set above is already on args when the base
        // handler sees it.
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        String pageId = this.getPageCache().get(SIGN_DETAIL_PAGE_ID);
        String signMechanism = (String) this.getModel().getValue("fxyz_sign_mechanism");
        switch (operateKey) {
            case "save":
                //保存时，保存附件，
                if (StringUtils.isEmpty(signMechanism) || SignUtil.IS_OFFLINE.equals(signMechanism)) {
                    break;
                }
                // After the bill save the bill has an id. That id is written into the sign page's
                // fxyz_contract_fid before attachments are copied and the page is saved again, so
                // the detail is linked to the persisted contract.
                if (!StringUtils.isEmpty(pageId) && this.getView().existView(pageId)) {  //页面已存在
                    this.getView().getView(pageId).getModel().setValue("fxyz_contract_fid", this.getModel().getValue("id"));
                    if (SignUtil.IS_QJ_SMART.equals(signMechanism)) {
                        QJSmartSealUtil.saveAttachment(this.getModel(), this.getView().getView(pageId).getModel());
                    } else if (SignUtil.IS_BJCA.equals(signMechanism)) {
                        BJCADigitalSealUtil.saveAttachment(this.getModel(), this.getView().getView(pageId).getModel());
                    } else if (SignUtil.IS_QYS_PRIVATE.equals(signMechanism)) {
                        // QYS private attachments are saved with a keyword that
                        // SignUtil.getKeyWord derives from the entity name, the fxyz_types object
                        // and the fxyz_template object.
                        QYSPrivateServiceHelper.saveAttachments(this.getModel(), this.getView().getView(pageId).getModel(), SignUtil.getKeyWord(this.getModel().getDataEntityType().getName(), (DynamicObject) this.getModel().getValue("fxyz_types"), (DynamicObject) this.getModel().getValue("fxyz_template")));
                    }
                    this.getView().getView(pageId).invokeOperation("save");
                    if (SignUtil.IS_QYS_PRIVATE.equals(signMechanism)) {
                        // Only the QYS sign-file control on the sign page is refreshed here,
                        // because it is the control that saveAttachments changes.
                        this.getView().getView(pageId).updateView("fxyz_qys_sign_file");
                    }
                }
                break;
            case "submit":
                // Only a successful submit whose mechanism starts with IS_QYS initialises the QYS
                // sign actions. Failures are logged and shown, but the submit that already
                // succeeded is not undone.
                if (args.getOperationResult().isSuccess() && StringUtils.startsWith(signMechanism, SignUtil.IS_QYS)) {
                    try {
                        QYSSignDetailUtil.initQYSSignAndAction(this.getModel(), mActionTypeMap);
                    } catch (Exception e) {
                        logger.error(e);
                        this.getView().showTipNotification(e.getMessage());
                    }
                }
                break;
            case "online_sign":
                //校验签署状态
                String signId = (String) this.getModel().getValue("fxyz_sign_detail_fid");
                // The checks run in order: creation status "1", then sign state A or B, then our
                // side not yet signed. The first failing check shows its tip and returns, which
                // also skips the trailing refresh of the sign page.
                if (!StringUtils.isEmpty(signId) && SignUtil.IS_BJCA.equals(signMechanism)) {
                    DynamicObject signDetail = BusinessDataServiceHelper.loadSingle(Long.valueOf(signId), "fxyz_contract_sign_detail");
                    String signStatus = signDetail.getString("fxyz_sign_state");
                    // fxyz_create_status equal to "1" is the only value treated as launched; any
                    // other value, including an empty one, counts as not launched.
                    if (!"1".equals(signDetail.getString("fxyz_create_status"))) {
                        this.getView().showTipNotification("合同发起失败或未发起！");
                        return;
                    }
                    if (!"A".equals(signStatus) && !"B".equals(signStatus)) {
                        this.getView().showTipNotification("该合同已终止或完成签署！");
                        return;
                    }
                    if (signDetail.getBoolean("fxyz_is_mainbody_sign")) {
                        this.getView().showTipNotification("我方已完成签署！");
                        return;
                    }
                    if (SignUtil.IS_BJCA.equals(signMechanism)) {
                        // Only CA sign method "1" leads to auto-signing, and it asks for
                        // confirmation first. The answer arrives in confirmCallBack under callback
                        // id "auto_sign"; every other method is told to sign manually.
                        if ("1".equals(signDetail.getString("fxyz_ca_sign_method"))) {
                            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("auto_sign", this);
                            this.getView().showConfirm("是否确认自动签章？", MessageBoxOptions.YesNo, confirmCallBackListener);
                            return;
                        } else {
                            this.getView().showTipNotification("请使用手动签章功能");
                            return;
                        }
                    }

                }
                // Returning here skips the sendFormAction after the switch, which is reached only
                // from save and submit.
                return;
            case "copy_sign":
                //作废重签前校验合同状态
                DynamicObject contractData = BusinessDataServiceHelper.loadSingle((Long) this.getModel().getValue("id"), this.getModel().getDataEntityType().getName());
                // Void-and-resign needs change status "A" and an astate other than "E"; "E" is the
                // state confirmCallBack sets after a completed auto-sign from "C".
                if (!"A".equals(contractData.getString("fxyz_changestatus"))) {
                    this.getView().showTipNotification("该合同的处理状态不满足作废重签条件！");
                    return;
                }
                if ("E".equals(contractData.getString("fxyz_astate"))) {
                    this.getView().showTipNotification("该合同的已完成签署，不能作废重签");
                    return;
                }
                // The void and resign work happens only in confirmCallBack under
                // "cancel_for_resign" after the user answers Yes.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("cancel_for_resign", this);
                this.getView().showConfirm("是否确认作废重签？", MessageBoxOptions.YesNo, confirmCallBackListener);
                return;
            case "delete_tenant":
            case "tenant_update":
                // After a counterparty entry is deleted or updated, the matching data is copied
                // into the sign page and the client is refreshed. BJCA copies signers, QJ smart
                // copies attachments, and QYS copies signers. Nothing happens without a cached
                // page id or with an unset or offline mechanism.
                if (StringUtils.isEmpty(pageId) || null == signMechanism || SignUtil.IS_OFFLINE.equals(signMechanism)) {
                    return;
                } else {
                    if (SignUtil.IS_BJCA.equals(signMechanism)) {
                        BJCADigitalSealUtil.saveSigner(this.getModel(), this.getView().getView(pageId).getModel());
                    } else if (SignUtil.IS_QJ_SMART.equals(signMechanism)) {
                        QJSmartSealUtil.saveAttachment(this.getModel(), this.getView().getView(pageId).getModel());
                    } else if (signMechanism.startsWith(SignUtil.IS_QYS)) {
                        // QYS mechanisms require online signing to be configured. Otherwise a tip
                        // is shown and the sign page is not refreshed.
                        if (SignUtil.isUsingOnlineSign()) {
                            QYSPrivateServiceHelper.saveSigner(this.getModel(), this.getView().getView(pageId).getModel());
                        } else {
                            this.getView().showTipNotification("请配置契约锁！");
                            return;
                        }
                    }
                    this.getView().sendFormAction(this.getView().getView(pageId));
                }
                return;
            default:
                return;
        }
        // Reached only after the save or submit cases break out of the switch; every other case
        // returns first.
        if (!StringUtils.isEmpty(pageId) && this.getView().existView(pageId)) {
            this.getView().sendFormAction(this.getView().getView(pageId));
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object signMechanism = this.getModel().getValue("fxyz_sign_mechanism");
        if ("fxyz_sign_mechanism".equals(key)) {  //修改签署机制，重新加载签署页面
            // Clearing the mechanism or choosing offline leaves any existing sign page as it is.
            if (null == signMechanism || StringUtils.isEmpty((String) signMechanism) || SignUtil.IS_OFFLINE.equals(signMechanism)) {
                return;
            } else {
                String pageId = this.getPageCache().get(SIGN_DETAIL_PAGE_ID);
                if (!StringUtils.isEmpty(pageId)) {

                    // A cached id whose view has gone reopens the page with the stored sign
                    // detail, just as when no id is cached at all.
                    if (!this.getView().existView(pageId)) {  //不存在
                        this.showSignDetail((String) this.getModel().getValue("fxyz_sign_detail_fid"), null, false);
                    } else {
                        // A live page receives the new mechanism and the data copy for that
                        // mechanism. sendFormAction then pushes the page's changes to the client.
                        this.getView().getView(pageId).getModel().setValue("fxyz_sign_mechanism", signMechanism);
                        if (SignUtil.IS_BJCA.equals(signMechanism)) {
                            BJCADigitalSealUtil.saveSigner(this.getModel(), this.getView().getView(pageId).getModel());
                            BJCADigitalSealUtil.saveAttachment(this.getModel(), this.getView().getView(pageId).getModel());
                        } else if (SignUtil.IS_QJ_SMART.equals(signMechanism)) {
                            QJSmartSealUtil.saveAttachment(this.getModel(), this.getView().getView(pageId).getModel());
                        } else if (((String) signMechanism).startsWith(SignUtil.IS_QYS)) {
                            if (SignUtil.isUsingOnlineSign()) {
                                QYSPrivateServiceHelper.saveSignDetail(this.getModel(), this.getView().getView(pageId).getModel());
                                QYSPrivateServiceHelper.saveSigner(this.getModel(), this.getView().getView(pageId).getModel());
                            } else {
                                this.getView().showTipNotification("请配置契约锁！");
                                return;
                            }
                        }
                        this.getView().sendFormAction(this.getView().getView(pageId));
                    }
                } else {
                    this.showSignDetail((String) this.getModel().getValue("fxyz_sign_detail_fid"), null, false);
                }
            }
        } else if ("fxyz_attachment_size".equals(key)) {
            // A change in attachment size queues the client callback "auto_save" with a delay of 0
            // milliseconds.
            this.getView().addClientCallBack("auto_save", 0);
        }
    }

    /**
     * Launches a QYS contract for the bill's sign detail and opens its signing short link. With no
     * stored sign-detail id, it looks one up by this contract's id. Finding none, or finding one
     * in SIGNING, shows a tip and stops; finding one in DRAFT stops silently; otherwise that
     * detail's id is used.
     */
    private void useQYSCreateContract() {
        //判断是否已经发起过合同
        QYSPublicServiceHelper helper = new QYSPublicServiceHelper();
        DynamicObject contractSignDetail = null;
        try {
            String signDetailId = (String) this.getModel().getValue("fxyz_sign_detail_fid");
            //判断草稿是否已经发起
            if (StringUtils.isEmpty(signDetailId)) {  //签署方案是否生成，没有，查询合同是否已经存在签署方案
                contractSignDetail = BusinessDataServiceHelper.loadSingle("fxyz_contract_sign_detail", "id,fxyz_qys_contract_status", new QFilter("fxyz_contract_fid", "=", this.getModel().getValue("id")).toArray());
                if (null == contractSignDetail) {
                    this.getView().showTipNotification("请退回单据并重新生成签署信息！");
                    return;
                } else if ("SIGNING".equals(contractSignDetail.getString("fxyz_qys_contract_status"))) {
                    this.getView().showTipNotification("合同正在签署中，请勿重复操作！");
                    return;
                } else if ("DRAFT".equals(contractSignDetail.getString("fxyz_qys_contract_status"))) {
                    return;
                }
                signDetailId = contractSignDetail.getString("id");
            }
            contractSignDetail = BusinessDataServiceHelper.loadSingle(signDetailId, "fxyz_contract_sign_detail");
            // Only a DRAFT detail is created remotely. Any other status just reports that the
            // contract has already been launched, and its link is still opened below.
            if ("DRAFT".equals(contractSignDetail.getString("fxyz_qys_contract_status"))) {  //草稿
                //创建合同
                JSONObject result = helper.createContract(contractSignDetail);
                // The remote contract id and the rewritten action numbers are saved before the
                // upload and send. A later failure therefore still leaves the created contract
                // linked to this detail.
                contractSignDetail.set("fxyz_qys_id_contract", result.getString("id"));
                QYSSignDetailUtil.rewriteSignActionNo(result, contractSignDetail);
                SaveServiceHelper.update(contractSignDetail);
                // Documents are uploaded from this bill's attachmentpanel to the remote contract,
                // whose id is parsed from the create result as a long.
                helper.uploadDocument(this.getModel().getDataEntityType().getName(), (Long) this.getModel().getValue("id"), "attachmentpanel", Long.valueOf(result.getString("id")));
                helper.sendContract(contractSignDetail);
                // After sending, the detail is marked with QYS sign state "A" and contract status
                // SIGNING. A second online_sign then takes the already-launched branch instead of
                // creating the contract again.
                contractSignDetail.set("fxyz_qys_sign_state", "A");
                contractSignDetail.set("fxyz_qys_contract_status", "SIGNING");
                SaveServiceHelper.update(contractSignDetail);
                this.getView().showTipNotification("合同等待签署中！");
            } else {
                this.getView().showTipNotification("合同已发起！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
            this.getView().showTipNotification("合同创建失败：" + e.getMessage());
            return;
        }
        //获取签署短链接并打开
        try {
            // contractSignDetail is non-null whenever the first block finished, including the
            // already-launched case, so the link opens in both cases.
            if (null != contractSignDetail) {

                String url = QYSSignDetailUtil.getSignShortURL(contractSignDetail);
                this.getView().openUrl(url);
            }
        } catch (Exception e) {
            this.getView().showTipNotification("合同获取签署页面失败：" + e.getMessage());
        }
    }


    private void initOnlineSignScheme() throws Exception {
        if (QYSPublicUtils.getIsUsingQys()) {
            String signType = "fxyz_qys_action_profile";  //签署方案
            DynamicObject templateObject = (DynamicObject) this.getModel().getValue("fxyz_template");
            QFilter qFilter = new QFilter("fxyz_contract", "=", this.getModel().getDataEntityType().getName());
            if (null != templateObject) {
                qFilter.and(new QFilter("fxyz_template.id", "=", templateObject.getLong("id")));
            } else {
                qFilter.and(new QFilter("fxyz_template.id", "=", 0));
            }
            qFilter.and(new QFilter("fxyz_is_default", "=", "1")).and(new QFilter("enable", "=", "1")).and(new QFilter("status", "=", "C"));
            int rowCount = this.getModel().getEntryRowCount("fxyz_entryentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The filter is built from the fxyz_party value of the row being edited. A non-empty
        // message means a prerequisite is missing and cancels the lookup.
        String message = buildActionSchemeFilter((ListShowParameter) beforeF7SelectEvent.getFormShowParameter(), beforeF7SelectEvent.getRow(), "fxyz_party");
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
            beforeF7SelectEvent.setCancel(true);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

    }

    //新建签署顺序单行操作
    private String buildActionSchemeFilter(ListShowParameter showParameter, int row, String key) {
        // Schemes are limited to this entity's number, the selected party and the template, and
        // must be the default, enabled, and in status "C".
        QFilter qFilter = new QFilter("fxyz_contract.number", "=", this.getModel().getDataEntityType().getName());
        DynamicObject tenantObj = null;
        // A negative row means the event carries no entry row, so the party is read without a row
        // index.
        if (0 <= row) {
            tenantObj = (DynamicObject) this.getModel().getValue(key, row); //相对方
        } else {
            tenantObj = (DynamicObject) this.getModel().getValue(key); //相对方
        }
        if (null != tenantObj) {
            qFilter.and(new QFilter("fxyz_sign_obj.id", "=", tenantObj.getLong("id")));
            if ((boolean) this.getModel().getValue("fxyz_issample")) {  //使用范本
                DynamicObject templateObj = (DynamicObject) this.getModel().getValue("fxyz_template");  //范本
                if (null == templateObj) {
                    return "请先选择范本！";
                }
                // With a sample in use, only schemes for the chosen template are offered. Choosing
                // no template returns a message and leaves the list unfiltered, because the lookup
                // is cancelled.
                qFilter.and(new QFilter("fxyz_template", "in", templateObj.getLong("id")));
            } else {  //不使用范本
                // Template id 0 selects schemes that have no template.
                qFilter.and(new QFilter("fxyz_template", "in", 0));
            }
            qFilter.and(new QFilter("fxyz_is_default", "=", "1")).and(new QFilter("enable", "=", "1")).and(new QFilter("status", "=", "C"));

            showParameter.getListFilterParameter().setFilter(qFilter);
        } else {
            return "请先选择相对方！";
        }
        // An empty string tells beforeF7Select to let the lookup proceed with the filter just set.
        return "";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("tenantedit".equals(closedCallBackEvent.getActionId())) {  //新建相对方，回显
            // In the returned map, isNew decides whether a new fxyz_entryentity row is appended or
            // the row under "row" is used. tenant must be a DynamicObject, since its name fills
            // the counterpart name.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != returnData) {
                int row = 0;
                if ((boolean) returnData.get("isNew")) {
                    row = this.getModel().createNewEntryRow("fxyz_entryentity");
                } else {
                    row = (int) returnData.get("row");
                }
                this.getModel().setValue("fxyz_party", returnData.get("tenant"), row);
                this.getModel().setValue("fxyz_counterpart_name", ((DynamicObject) returnData.get("tenant")).getString("name"), row);
                this.getModel().setValue("fxyz_side", returnData.get("class"), row);
                this.getModel().setValue("fxyz_addres", returnData.get("address"), row);
                this.getModel().setValue("fxyz_bank", returnData.get("bank"), row);
                this.getModel().setValue("fxyz_account", returnData.get("account"), row);
                this.getModel().setValue("fxyz_codes", returnData.get("codes"), row);
                this.getModel().setValue("fxyz_agent", returnData.get("agent"), row);
                this.getModel().setValue("fxyz_legal", returnData.get("legal"), row);
                this.getModel().setValue("fxyz_phone", returnData.get("phone"), row);

                String pageId = this.getPageCache().get(SIGN_DETAIL_PAGE_ID);
                // Only BJCA copies the updated signers into a live sign page here; other
                // mechanisms leave the page untouched.
                if (!StringUtils.isEmpty(pageId) && this.getView().existView(pageId)) {
                    String signMechanism = (String) this.getModel().getValue("fxyz_sign_mechanism");
                    if (SignUtil.IS_BJCA.equals(signMechanism)) {
                        BJCADigitalSealUtil.saveSigner(this.getModel(), this.getView().getView(pageId).getModel());
                        this.getView().sendFormAction(this.getView().getView(pageId));
                    }
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }


    /**
     * Opens the fxyz_contract_sign_layout page inside the fxyz_panel_sign container at full size.
     * A non-empty pageId reuses that page; otherwise a non-empty pkId (parsed as a long) loads
     * that sign detail, read-only unless the contract is in status "A", and an empty pkId opens a
     * new one. Every caller in this class passes a null pageId.
     */
    private void showSignDetail(String pkId, String pageId, boolean isLoad) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fxyz_contract_sign_layout");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("fxyz_panel_sign");
        StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setCustomParam("fxyz_sign_mechanism", this.getModel().getValue("fxyz_sign_mechanism"));
        // isLoad is true only from afterLoadData when the stored detail was found, and from the
        // successful resign path.
        showParameter.setCustomParam("isLoad", isLoad);
        //如果不为空，直接加载
        if (StringUtils.isEmpty(pageId)) {
            if (!StringUtils.isEmpty(pkId)) {
                showParameter.setPkId(Long.parseLong(pkId));
                String status = (String) this.getModel().getValue("billstatus");
                if (!"A".equals(status)) { //不是暂存状态，直接预览
                    showParameter.setStatus(OperationStatus.VIEW);
                }
            } else {
                // ADDNEW is used only when no pk id is given. A given pk keeps the default status
                // while the bill is in status "A" and becomes read-only otherwise.
                showParameter.setBillStatus(BillOperationStatus.ADDNEW);
            }
        } else {
            showParameter.setPageId(pageId);
        }
        this.getView().showForm(showParameter);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("auto_sign", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The stored fid must parse as a long. The loaded detail supplies the signer
                // entries and the system code that is sent as docNum.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf((String) this.getModel().getValue("fxyz_sign_detail_fid")), "fxyz_contract_sign_detail");  //查询用印主体
                String code = "";
                // The credit code comes from the first fxyz_entry_ca_sign row flagged
                // fxyz_is_confirmation. If no row is flagged, an empty code is sent.
                DynamicObjectCollection tenantEntries = dynamicObject.getDynamicObjectCollection("fxyz_entry_ca_sign");
                for (int i = 0; i < tenantEntries.size(); i++) {
                    if (tenantEntries.get(i).getBoolean("fxyz_is_confirmation")) {
                        code = tenantEntries.get(i).getString("fxyz_ca_sign_code");
                        break;
                    }
                }
                //自动签章
                Map<String, Object> autoSignData = new HashMap<>();
                // The CA app id is stored encrypted as the isc_env_variable numbered
                // CA_SYSTEM_APPID and is decrypted with SM4 at 128 bits before it is sent.
                DynamicObject iscEnvCAId = BusinessDataServiceHelper.loadSingle("isc_env_variable", "value", new QFilter[]{new QFilter("number", QCP.equals, "CA_SYSTEM_APPID")});
                SM4Encrypter encrypter = new SM4EncrypterImpl();
                autoSignData.put("appId", encrypter.decrypt(iscEnvCAId.getString("value"), "<SM4_DECRYPT_KEY>", 128));
                autoSignData.put("docNum", dynamicObject.getString("fxyz_id_sys"));  //用印主体系统编码
                autoSignData.put("uscCode", code);  //统一社会信用编码
                try {
                    logger.info(code + "开始自动签：" + dynamicObject.getString("fxyz_id_sys"));
                    DynamicObject iscEnvObj = BusinessDataServiceHelper.loadSingle("isc_env_variable", "value", new QFilter[]{new QFilter("number", QCP.equals, "CA_SIGN_URL")});
                    // The request goes to the CA_SIGN_URL value with "b2c/autoSign" appended
                    // directly, so the stored URL must end with a slash.
                    String response = HttpClientUtils.postAppJson(iscEnvObj.getString("value") + "b2c/autoSign", null, autoSignData);
                    JSONObject result = JSON.parseObject(response);
                    logger.info(dynamicObject.getString("fxyz_id_sys") + " 自动签结果：" + response);
                    // Success is judged by statusCode "200" inside the JSON body, not by the HTTP
                    // status. Any other code shows the body's statusMessage.
                    if ("200".equals(result.getString("statusCode"))) {
                        this.getView().showTipNotification("自动签成功！");
                        //修改合同签署状态
                        Long currentId = (Long) this.getModel().getValue("id");
                        String entityName = this.getModel().getDataEntityType().getName();
                        DynamicObject currentData = BusinessDataServiceHelper.loadSingle(currentId, entityName);
                        if (null != currentData) {
                            // The contract's sign state moves from A to B and from C to E; any
                            // other state is saved unchanged. For example, a contract in A becomes
                            // B after this auto-sign, and refresh then reloads it.
                            String signState = currentData.getString("fxyz_astate");
                            if ("A".equals(signState)) {
                                signState = "B";
                            } else if ("C".equals(signState)) {
                                signState = "E";
                            }
                            currentData.set("fxyz_astate", signState);
                            SaveServiceHelper.save(new DynamicObject[]{currentData});
                            this.getView().invokeOperation("refresh");
                        } else {
                            logger.error("自动签更改合同状态失败：");
                            this.getView().showTipNotification("更改合同状态失败！" + (currentId instanceof Long ? "Long" : currentId.getClass().getName()) + ": " + currentId + "; entityName: " + entityName);
                        }
                    } else {
                        this.getView().showTipNotification(result.getString("statusMessage"));
                    }
                } catch (Exception e) {
                    logger.error(e);
                    this.getView().showTipNotification("电子签网络访问失败！");
                    return;
                }
            }
        } else if ("cancel_for_resign".equals(messageBoxClosedEvent.getCallBackId())) {
            // The resign sequence runs as follows. Attachments are copied into
            // fxyz_attachment_casign, and an empty sign detail is saved to obtain an id and
            // number, then filled from the original and saved again. The old CA copies are
            // removed, the original is voided through the ISC flow, the contract is relinked, and
            // the new detail is submitted and audited.
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            AttachmentPanel attachmentPanelByCa = this.getControl("fxyz_attachment_casign");
            List<Map<String, Object>> attachmentDataByCa = attachmentPanelByCa.getAttachmentData();
            String originSignBillid = (String) this.getModel().getValue("fxyz_sign_detail_fid");
            String originSignBillno = (String) this.getModel().getValue("fxyz_sign_detail_no");
            // The original link and state are captured before any change, so the catch block can
            // restore the contract if a later step fails.
            String originSignState = (String) this.getModel().getValue("fxyz_astate");
            Map<String, String> relationship = null;
            try {
                relationship = AttachmentUtil.uploadTargetAttachmentsWithCopy(this.getModel().getDataEntityType().getName(), this.getModel().getValue("id"), "fxyz_attachment_casign", attachmentData);
                DynamicObject signDetailObj = BusinessDataServiceHelper.loadSingle(Long.valueOf((String) this.getModel().getValue("fxyz_sign_detail_fid")), "fxyz_contract_sign_detail");  //查询原签署方案
                DynamicObject newSignDetailObj = BusinessDataServiceHelper.newDynamicObject("fxyz_contract_sign_detail");
                // The empty detail is saved first so that it receives an id and billno. Its fields
                // are filled afterwards, and it is saved again once the signers and files are
                // copied.
                OperationResult saveResult = SaveServiceHelper.saveOperate("fxyz_contract_sign_detail", new DynamicObject[]{newSignDetailObj}, OperateOption.create());
                if (saveResult.isSuccess()) { //保存成功
                    //设置新的签署信息
                    newSignDetailObj.set("creator", signDetailObj.get("creator"));
                    newSignDetailObj.set("fxyz_sign_state", "A");  //新签署状态
                    newSignDetailObj.set("fxyz_contract_no", signDetailObj.get("fxyz_contract_no"));  //合同编码
                    newSignDetailObj.set("fxyz_contract_fid", signDetailObj.get("fxyz_contract_fid"));  //合同标识
                    newSignDetailObj.set("fxyz_draft_bill", signDetailObj.get("fxyz_draft_bill"));
                    newSignDetailObj.set("fxyz_bill_type", signDetailObj.get("fxyz_bill_type"));
                    newSignDetailObj.set("fxyz_subject", signDetailObj.get("fxyz_subject"));
                    newSignDetailObj.set("fxyz_sign_mechanism", signDetailObj.get("fxyz_sign_mechanism"));
                    newSignDetailObj.set("fxyz_start_time", signDetailObj.get("fxyz_start_time"));
                    newSignDetailObj.set("fxyz_end_time", signDetailObj.get("fxyz_end_time"));
                    newSignDetailObj.set("fxyz_expire_time", signDetailObj.get("fxyz_expire_time"));
                    newSignDetailObj.set("fxyz_create_status", "0");  //状态
                    newSignDetailObj.set("fxyz_is_mainbody_sign", false);  //状态
                    newSignDetailObj.set("fxyz_is_oridinal", signDetailObj.get("fxyz_is_oridinal"));
                    newSignDetailObj.set("fxyz_ca_sign_method", signDetailObj.get("fxyz_ca_sign_method"));
                    //设置签署人
                    DynamicObjectCollection signerCol = newSignDetailObj.getDynamicObjectCollection("fxyz_entry_ca_sign");
                    DynamicObjectCollection signerCollection = signDetailObj.getDynamicObjectCollection("fxyz_entry_ca_sign");
                    // Signers are copied in their original order with seq restarting at 1, and
                    // every copied signer starts again at signer state "1".
                    for (int i = 0; i < signerCollection.size(); i++) {  //设置签署人
                        DynamicObject signer = signerCol.addNew();
                        signer.set("seq", i + 1);
                        signer.set("fxyz_ca_sign_name", signerCollection.get(i).get("fxyz_ca_sign_name"));
                        signer.set("fxyz_ca_sign_code", signerCollection.get(i).get("fxyz_ca_sign_code"));

                        signer.set("fxyz_ca_sign_type", signerCollection.get(i).get("fxyz_ca_sign_type"));
                        signer.set("fxyz_ca_seal_type", signerCollection.get(i).get("fxyz_ca_seal_type"));
                        signer.set("fxyz_is_confirmation", signerCollection.get(i).get("fxyz_is_confirmation"));
                        signer.set("fxyz_ca_sign_side", signerCollection.get(i).get("fxyz_ca_sign_side"));

                        signer.set("fxyz_ca_signer_state", "1");

                    }
                    //设置签署文档，使用关键词
                    DynamicObjectCollection fileCol = newSignDetailObj.getDynamicObjectCollection("fxyz_entry_ca_files");
                    DynamicObjectCollection fileCollection = signDetailObj.getDynamicObjectCollection("fxyz_entry_ca_files");
                    // Files keep their original document, keyword and upload flag. The document
                    // state is reset to "1", and the signed copy is linked separately.
                    for (int i = 0; i < fileCollection.size(); i++) {  //设置签署文档
                        DynamicObject file = fileCol.addNew();
                        DynamicObject originFile = fileCollection.get(i).getDynamicObject("fxyz_ca_document");
                        file.set("seq", i + 1);
                        file.set("fxyz_ca_document", originFile);
                        file.set("fxyz_ca_file_keyword", fileCollection.get(i).get("fxyz_ca_file_keyword"));
                        file.set("fxyz_ca_need_upload", fileCollection.get(i).get("fxyz_ca_need_upload"));
                        file.set("fxyz_ca_doc_state", "1");  //文件状态
                        // The CA copy is found as the bos_attachment whose fnumber relationship
                        // maps the original file's fnumber to.
                        DynamicObject caFile = BusinessDataServiceHelper.loadSingle("bos_attachment", "id", new QFilter("fnumber", "=", relationship.get(originFile.getString("fnumber"))).toArray());
                        file.set("fxyz_ca_document_sign", caFile);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{newSignDetailObj});
                    //删除旧的ca附件
                    for (int i = 0; i < attachmentDataByCa.size(); i++) {
                        // attachmentDataByCa was read before the copy, so only the CA attachments
                        // from before this resign are removed, and the fresh copies stay.
                        AttachmentServiceHelper.remove(this.getModel().getDataEntityType().getName(), this.getModel().getValue("id"), attachmentDataByCa.get(i).get("uid"));
                    }
                    List<String> flowInput = new ArrayList<>();
                    flowInput.add(signDetailObj.getString("billno"));
                    //调用ca流程，需要同步
                    DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute", new Object[]{"ca_cancel_contract_4_resign", flowInput});
                    DynamicObject signDetailVoidData = BusinessDataServiceHelper.loadSingle(signDetailObj.getLong("id"), "fxyz_contract_sign_detail", "fxyz_sign_state, fxyz_failed_reason");
                    // If the original was not voided, the new detail is deleted by its number. The
                    // thrown exception, carrying fxyz_failed_reason, sends control to the catch,
                    // which restores the contract link.
                    if (!"D".equals(signDetailVoidData.getString("fxyz_sign_state"))) {   //作废签署方案失败
                        DeleteServiceHelper.delete("fxyz_contract_sign_detail", new QFilter[]{new QFilter("billno", "=", newSignDetailObj.getString("billno"))});
                        throw new Exception(signDetailVoidData.getString("fxyz_failed_reason"));
                    }
                    //合同关联新的签署方案
                    DynamicObject contractData = BusinessDataServiceHelper.loadSingle((Long) this.getModel().getValue("id"), this.getModel().getDataEntityType().getName(), "fxyz_sign_detail_fid,fxyz_sign_detail_no,fxyz_astate");
                    contractData.set("fxyz_sign_detail_no", newSignDetailObj.getString("billno"));
                    contractData.set("fxyz_sign_detail_fid", String.valueOf(newSignDetailObj.getPkValue()));
                    contractData.set("fxyz_astate", "A");
                    SaveServiceHelper.save(new DynamicObject[]{contractData});  //保存
                    //调用提交操作，同步向ca发起签署合同
                    OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "fxyz_contract_sign_detail", new DynamicObject[]{newSignDetailObj}, OperateOption.create());
                    if (submitResult.isSuccess()) { //提交成功则审核，否则提示
                        OperationServiceHelper.executeOperate("audit", "fxyz_contract_sign_detail", new DynamicObject[]{newSignDetailObj}, OperateOption.create());
                        this.getView().showTipNotification("已发起新的电子签！");
                        signDetailObj.set("fxyz_sign_state", "D");
                        this.getView().invokeOperation("refresh");
                        this.showSignDetail(String.valueOf(newSignDetailObj.getPkValue()), null, true);
                    } else {
                        List<IOperateInfo> allErrorOrValidateInfo = submitResult.getAllErrorOrValidateInfo();
                        String msg = "";
                        for (int i = 0; i < allErrorOrValidateInfo.size(); i++) {
                            msg += allErrorOrValidateInfo.get(i).getMessage();
                        }
                        this.getView().showTipNotification(msg);
                    }
                } else {
                    // When the first save of the empty detail fails, each copy made from
                    // attachmentpanel is removed by mapping that attachment's uid through
                    // relationship.
                    if (null != relationship) {
                        for (int i = 0; i < attachmentData.size(); i++) {
                            AttachmentServiceHelper.remove(this.getModel().getDataEntityType().getName(), this.getModel().getValue("id"), relationship.get(attachmentData.get(i).get("uid")));
                        }
                    }
                    this.getView().showTipNotification("获取签署配置错误，请重新尝试！");
                }
            } catch (Exception e) {
                logger.error(e);
                if (null != relationship) {
                    for (int i = 0; i < attachmentData.size(); i++) {
                        AttachmentServiceHelper.remove(this.getModel().getDataEntityType().getName(), this.getModel().getValue("id"), relationship.get(attachmentData.get(i).get("uid")));
                    }
                }
                DynamicObject contractData = BusinessDataServiceHelper.loadSingle((Long) this.getModel().getValue("id"), this.getModel().getDataEntityType().getName(), "fxyz_sign_detail_fid,fxyz_sign_detail_no,fxyz_astate");
                contractData.set("fxyz_sign_detail_no", originSignBillno);
                contractData.set("fxyz_sign_detail_fid", originSignBillid);
                contractData.set("fxyz_astate", originSignState);
                SaveServiceHelper.save(new DynamicObject[]{contractData});  //保存
                this.getView().showTipNotification(e.getMessage());
                return;
            }
            // After the resign attempt ends without an exception, the cache key is dropped and the
            // form is refreshed, so later handlers treat the sign page as absent until it is
            // reopened.
            this.getView().getPageCache().remove(SIGN_DETAIL_PAGE_ID);
            this.getView().invokeOperation("refresh");
        }
    }
}
