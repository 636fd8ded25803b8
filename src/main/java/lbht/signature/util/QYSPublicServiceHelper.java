/*
 * Turns form bills into QYS model objects and hands them to QYSPublicUtils for the public-cloud
 * signing flow. createContract maps the bill's signatory entries and their action sub-entries into
 * a QYSContract. uploadDocument sends each attachment of a panel to a QYS contract id and writes
 * the returned document id back onto its bos_attachment record. sendContract reads those stored
 * ids through each file entry's attachment, so the matching uploads must run before it.
 * finishContract and getAuthenticationURL pass straight through to QYSPublicUtils.
 */
package lbht.signature.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.common.util.ContractAttachmentServiceHelper;
import lbht.signature.model.QYSAction;
import lbht.signature.model.QYSAuthentication;
import lbht.signature.model.QYSCategory;
import lbht.signature.model.QYSConstantUtil;
import lbht.signature.model.QYSContract;
import lbht.signature.model.QYSReceiver;
import lbht.signature.model.QYSSend;
import lbht.signature.model.QYSSignatory;
import lbht.signature.model.QYSStamper;
import lbht.signature.model.QYSUser;

public class QYSPublicServiceHelper {


    /**
     * 创建合同
     *
     * @param dynamicObject 合同单据
     * @return 创建结果
     * @throws Exception
     */
    public JSONObject createContract(DynamicObject dynamicObject) throws Exception {
        QYSContract contract = new QYSContract();
        QYSCategory category = new QYSCategory();
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("fxyz_entity_qys_sign");
        // bizId joins two bill fields with a hyphen, so "D001" and "42" give "D001-42"; send stays
        // false, the category is the fixed public customer-design id, and signing order comes from
        // fxyz_is_oridinal.
        contract.setSubject(dynamicObject.getString("fxyz_subject")).setSignatories(new ArrayList<>())
                .setBizId(dynamicObject.getString("fxyz_draft_bill") + "-" + dynamicObject.getString("fxyz_contract_fid"))
                .setCategory(category.setId(QYSConstantUtil.ID_CUSTOMER_DESIGN_PUBLIC))
                .setSend(false).setOrdinal(dynamicObject.getBoolean("fxyz_is_oridinal"));
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            QYSSignatory signatory = new QYSSignatory();
            DynamicObject tenantObject = dynamicObjectCollection.get(i);
            // Only "PERSONAL" marks a personal signatory; any other value, including null, is
            // treated as a company.
            if ("PERSONAL".equals(tenantObject.getString("fxyz_qys_sign_type"))) {
                signatory.setTenantTypePersonal();
            } else {
                signatory.setTenantTypeCompany();
            }
            // Every receiver gets contact type MOBILE, whatever fxyz_qys_receiver_contact holds.
            signatory.setReceiver(new QYSReceiver(tenantObject.getString("fxyz_qys_receiver_name"), tenantObject.getString("fxyz_qys_receiver_contact"), "MOBILE"))
                    .setTenantName(tenantObject.getString("fxyz_qys_sign_name")).setActions(new ArrayList<>());
            DynamicObjectCollection actionCollection = tenantObject.getDynamicObjectCollection("fxyz_sub_qys_action");
            for (int j = 0; j < actionCollection.size(); j++) {
                DynamicObject actionObject = actionCollection.get(j);
                QYSAction action = new QYSAction();
                // The action type is the number of the referenced base-data row, so an empty
                // fxyz_qys_action_type reference throws NullPointerException.
                action.setType(actionObject.getDynamicObject("fxyz_qys_action_type")
                                .getString("number"))
                        .setName(actionObject.getString("fxyz_qys_action_name"))
                        .setSerialNo(actionObject.getInt("fxyz_qys_sign_seq"));
                signatory.getActions().add(action);
            }
            // Signatories keep the entry order of fxyz_entity_qys_sign, and actions keep their
            // sub-entry order.
            contract.getSignatories().add(signatory);
        }
        return QYSPublicUtils.createContract(contract);
    }

    /**
     * 上传文档至印章宝
     *
     * @param dynamicObject 合同单据
     * @param attachmentKey 附件面板标识
     * @return 附件列表
     * @throws Exception
     */
    public List<Map<String, Object>> uploadDocument(DynamicObject dynamicObject, String attachmentKey) throws Exception {
        List<Map<String, Object>> attachments = ContractAttachmentServiceHelper.getAttachments(dynamicObject.getDataEntityType().getName(), dynamicObject.getLong("id"), attachmentKey);
        for (int i = 0; i < attachments.size(); i++) {
            String name = (String) attachments.get(i).get("name");
            // The extension is the text after the last dot, so "a.b.docx" gives "docx"; with no
            // dot, lastIndexOf returns -1 and the whole name is used.
            String type = name.substring(name.lastIndexOf(".") + 1, name.length());
            String url = (String) attachments.get(i).get("url");
            // Uploads the content streamed from the attachment URL to the contract id stored in
            // fxyz_qys_id_contract on the bill.
            Long documentId = QYSPublicUtils.uploadDocument(dynamicObject.getLong("fxyz_qys_id_contract"), name, type, FileUtil.getInputStreamByUrl(url));
            // Each document id is stored on its attachment record as a string and added to the
            // returned map as a Long under qys_documentid; records are saved one per iteration, so
            // a failure midway leaves earlier attachments already updated.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(attachments.get(i).get("attPkId").toString(), "bos_attachment");
            bill.set("fxyz_qys_documentid",String.valueOf(documentId));
            attachments.get(i).put("qys_documentid",documentId);
            SaveServiceHelper.update(bill);
        }
        return attachments;
    }

    /**
     * 上传文档至印章宝
     *
     * @param formId        表单标识
     * @param pkId          单据主键
     * @param attachmentKey 附件面板标识
     * @param qysContractId 合同id
     * @return 附件列表
     * @throws Exception
     */
    public List<Map<String, Object>> uploadDocument(String formId, Long pkId, String attachmentKey,Long qysContractId) throws Exception {
        // Works like the other overload, but the form id, bill key and QYS contract id are passed
        // in rather than read from a bill.
        List<Map<String, Object>> attachments = ContractAttachmentServiceHelper.getAttachments(formId, pkId, attachmentKey);
        for (int i = 0; i < attachments.size(); i++) {
            String name = (String) attachments.get(i).get("name");
            String type = name.substring(name.lastIndexOf(".") + 1, name.length());
            String url = (String) attachments.get(i).get("url");
            Long documentId = QYSPublicUtils.uploadDocument(qysContractId, name, type, FileUtil.getInputStreamByUrl(url));
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(attachments.get(i).get("attPkId").toString(), "bos_attachment");
            bill.set("fxyz_qys_documentid",String.valueOf(documentId));
            attachments.get(i).put("qys_documentid",documentId);
            SaveServiceHelper.update(bill);
        }
        return attachments;
    }

    /**
     * 信息填入合同中
     *
     * @param dynamicObject 合同单据
     * @return 返回码
     * @throws Exception
     */
    public int sendContract(DynamicObject dynamicObject) throws Exception {
        QYSSend send = new QYSSend();
        // Every stamper keyword is to be located and the stamper rule is set to must-forbid before
        // the entries are added.
        send.setContractId(dynamicObject.getString("fxyz_qys_id_contract")).setStampers(new ArrayList<>()).setLocateAllStamperKeywords(true).setStamperRuleMustForbid();
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("fxyz_entity_qys_file");
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            QYSStamper stamper = new QYSStamper();
            DynamicObject stamperObject = dynamicObjectCollection.get(i);
            // The document id is the fxyz_qys_documentid that uploadDocument stored on the
            // referenced attachment; an empty location decimal throws NullPointerException on
            // doubleValue.
            stamper.setDocumentId(BusinessDataServiceHelper.loadSingle(stamperObject.getDynamicObject("fxyz_qys_document").getString("id"), "bos_attachment").getString("fxyz_qys_documentid"))
                    .setOffsetX(stamperObject.getBigDecimal("fxyz_qys_location_x").doubleValue())
                    .setOffsetY(stamperObject.getBigDecimal("fxyz_qys_location_y").doubleValue())
                    .setKeyword(stamperObject.getString("fxyz_qys_document_key"))
                    .setKeywordIndex(stamperObject.getInt("fxyz_qys_index"))
                    .setType(stamperObject.getString("fxyz_qys_sign_class"))
                    .setPage(stamperObject.getInt("fxyz_qys_page"));
            // The same fxyz_qys_sign_action_no value becomes the signatory id for a PERSONAL
            // tenant and the action id for any other type, including null.
            if ("PERSONAL".equals(stamperObject.getString("fxyz_qys_tenant_type"))) {
                stamper.setSignatoryId(stamperObject.getString("fxyz_qys_sign_action_no"));
            } else {
                stamper.setActionId(stamperObject.getString("fxyz_qys_sign_action_no"));
            }
            send.getStampers().add(stamper);
        }
        return QYSPublicUtils.sendContract(send);
    }

    /**
     * 作废合同
     *
     * @param contractId 合同id
     * @return 空字符串
     */
    public String finishContract(Long contractId) throws Exception {
        // The result is dropped and the empty string returned; failures surface only as exceptions
        // from QYSPublicUtils.
        QYSPublicUtils.finishContract(contractId);
        return "";
    }

    /**
     * 获取认证页面
     *
     * @param object 企业信息
     * @return 认证结果
     * @throws Exception
     */
    public JSONObject getAuthenticationURL(DynamicObject object) throws Exception {
        QYSAuthentication authentication = new QYSAuthentication();
        authentication.setCompanyName(object.getString("name"));
        QYSUser user = new QYSUser();
        user.setName(object.getString("fxyz_authorpersona"));
        user.setContact(object.getString("fxyz_phone"));
        // The applicant is the bill's fxyz_authorpersona, reached by mobile at fxyz_phone.
        user.setContactType("MOBILE");
        authentication.setApplicant(user);
        JSONObject authenticationURL = QYSPublicUtils.getAuthenticationURL(authentication);
        // Only the result sub-object of the reply is returned, and a reply without it gives null.
        return authenticationURL.getJSONObject("result");
    }
}
