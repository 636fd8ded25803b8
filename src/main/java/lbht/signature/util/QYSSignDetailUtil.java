/*
 * Builds a contract's sign-detail record from the contract form model and later writes the ids
 * returned by the signing service back onto it. initQYSSignAndAction creates or reloads the
 * record. It then has saveOrUpdateSignDetail clear and refill the signer and file-location
 * entries, which calls setQYSTenantAndAction once per contract entry row. That call reads the
 * record's sending organisation, so on creation the org is set before the entries are filled.
 * rewriteSignActionNo swaps locally generated action numbers for the returned ids, and the two URL
 * methods need a signer row flagged as main body.
 */
package lbht.signature.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import lbht.common.util.ContractAttachmentServiceHelper;
import lbht.signature.exception.QYSException;

import org.apache.commons.lang3.StringUtils;

public class QYSSignDetailUtil {
    private static final Log logger = LogFactory.getLog(QYSSignDetailUtil.class);

    /**
     * Looks up the fxyz_is_private_server parameter of app fxyz_draft for the given org in the
     * parameter cache. When the parameter is absent, the map lookup yields null, and the caller
     * below treats null like false.
     */
    public static Boolean getDeploymentPlatformType(Long orgId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        return (Boolean)paramWhole.get("fxyz_is_private_server");
    }

    /**
     * Returns the sign-detail record id as text, or null when the sign mechanism does not start
     * with SignUtil.IS_QYS. A blank fxyz_sign_detail_fid leads to creating a record; otherwise the
     * stored record is reloaded and refilled. The id is written back into the model, so the next
     * call takes the update branch.
     */
    public static String initQYSSignAndAction(IDataModel model, HashMap actionTypeMap) throws Exception {
        if (((String)model.getValue("fxyz_sign_mechanism")).startsWith(SignUtil.IS_QYS)) {
            // 第一次创建
            if (StringUtils.isBlank((String) model.getValue("fxyz_sign_detail_fid"))) {
                DynamicObject qysSignDetailObject = BusinessDataServiceHelper.newDynamicObject("fxyz_contract_sign_detail");
                // The sending org has to be on the object before saveOrUpdateSignDetail runs,
                // because building file-location rows reads it to choose the deployment parameter.
                qysSignDetailObject.set("fxyz_send_org", model.getValue("org"));
                saveOrUpdateSignDetail(model, qysSignDetailObject, actionTypeMap);
                // The bill number is requested after the entries are filled, so the code rule
                // service is handed the completed object.
                qysSignDetailObject.set("billno", CodeRuleServiceHelper.getNumber("fxyz_contract_sign_detail", qysSignDetailObject, (String)null));
                qysSignDetailObject.set("billstatus", "A");
                qysSignDetailObject.set("fxyz_qys_contract_status","DRAFT");
                // save returns the persisted objects; index 0 is the single object passed in, now
                // carrying its generated id.
                DynamicObject[] save = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{qysSignDetailObject});
                model.setValue("fxyz_sign_detail_fid", save[0].getLong("id"));
                return String.valueOf(save[0].getLong("id"));
            } else {
                try {
                    DynamicObject qysSignDetailObject = BusinessDataServiceHelper.loadSingle(model.getValue("fxyz_sign_detail_fid"), "fxyz_contract_sign_detail");
                    saveOrUpdateSignDetail(model, qysSignDetailObject, actionTypeMap);
                    SaveServiceHelper.update(new DynamicObject[]{qysSignDetailObject});
                    // The id already held by the model is returned unchanged.
                    return (String) model.getValue("fxyz_sign_detail_fid");
                } catch (Exception e) {
                    // Any failure while loading, refilling or updating blanks the stored id and
                    // calls this method again. That call takes the creation branch, so a new
                    // record is saved and its id is returned instead.
                    logger.error(e);
                    model.setValue("fxyz_sign_detail_fid", "");
                    return initQYSSignAndAction(model, actionTypeMap);
                }
            }
        }
        return null;
    }

    /**
     * Clears the signer and file entries and rebuilds them on every call, so repeated saves do not
     * pile up rows. Each contract entry row adds one signer row. A row lacking party, side or
     * action profile throws from setQYSTenantAndAction and aborts the rebuild. Nothing is
     * persisted here; the caller saves or updates the object.
     */
    public static void saveOrUpdateSignDetail(IDataModel model, DynamicObject qysSignDetailObject, HashMap actionTypeMap) throws Exception {
        Map<String, String> qysSignActionItems = new HashMap<>();
        // 获取原件
        List<Map<String, Object>> attachments = ContractAttachmentServiceHelper.getAttachments(model.getDataEntityType().getName(), model.getValue("id"), "attachmentpanel");
        DynamicObject attachmentObj = null;
        // The last attachment whose real path contains lbht_contbilldoc is used. If none matches,
        // it stays null and no file-location rows are produced.
        for (int i = 0; i < attachments.size(); i++) {
            String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt()
                    .getRealPath(String.valueOf(attachments.get(i).get("FFileId")));
            if(realPath.contains("lbht_contbilldoc")){
                // The matching attachment is loaded as a bos_attachment record so file-location
                // rows can reference it.
                attachmentObj = BusinessDataServiceHelper.loadSingle(attachments.get(i).get("attPkId"), "bos_attachment");
            }
        }
        // 更新签署人信息和文件信息
        qysSignDetailObject.getDynamicObjectCollection("fxyz_entity_qys_sign").clear();
        qysSignDetailObject.getDynamicObjectCollection("fxyz_entity_qys_file").clear();
        // The entry row count also becomes fxyz_left_sign_qty below. For example, three party rows
        // give three signer rows and a remaining count of 3.
        int tenantCount = model.getEntryRowCount("fxyz_entryentity");
        for (int i = 0; i < tenantCount; i++) {
            DynamicObject tenant = (DynamicObject) model.getValue("fxyz_party", i);
            DynamicObject type = (DynamicObject) model.getValue("fxyz_side", i);
            DynamicObject actionObj = (DynamicObject) model.getValue("fxyz_qys_action_profile", i);
            qysSignActionItems.putAll(setQYSTenantAndAction(actionTypeMap, qysSignDetailObject, tenant, type, actionObj,
                    attachmentObj));
        }
        // 更新合同详情信息
        qysSignDetailObject.set("fxyz_left_sign_qty", tenantCount);
        qysSignDetailObject.set("fxyz_draft_bill", model.getDataEntityType().getName());
        qysSignDetailObject.set("fxyz_contract_fid", model.getValue("id"));
        qysSignDetailObject.set("fxyz_contract_no", model.getValue("fxyz_contractno"));
        qysSignDetailObject.set("fxyz_subject", model.getValue("fxyz_contractname"));
        qysSignDetailObject.set("fxyz_qys_category", QYSPublicUtils.getIdCustomerDesign());
        qysSignDetailObject.set("fxyz_is_oridinal", false); // 是否原件
        qysSignDetailObject.set("fxyz_expire_time", model.getValue("fxyz_delidates"));
        qysSignDetailObject.set("fxyz_end_time",  model.getValue("fxyz_delidatee"));
        qysSignDetailObject.set("fxyz_sign_flow_strategy",  true); // 签署流程策略
    }

    /**
     * Appends one signer row for the party, then walks the action profile's entries to add action
     * rows under that signer and file-location rows on the record. Returns a map from each
     * generated action number to its numbered action name. When party, side or profile is null, it
     * throws with a message naming each missing item.
     */
    public static Map<String, String> setQYSTenantAndAction(HashMap actionTypeMap, DynamicObject qysSignDetailObject, DynamicObject tenant, DynamicObject type, DynamicObject actionObj, DynamicObject attachmentObj) throws Exception {
        Map<String, String> signActionMap = new HashMap<>();
        Map<String, String> signActionItem = new HashMap<>();
        if (null != tenant && null != actionObj && null != type) {
            // The profile is reloaded by id and entity name so its fxyz_entry_qys_action rows are
            // read from the stored profile.
            actionObj = BusinessDataServiceHelper.loadSingle(actionObj.getLong("id"), actionObj.getDataEntityType().getName());
            // 获取租户列表
            DynamicObjectCollection qysTenantCollection = qysSignDetailObject.getDynamicObjectCollection("fxyz_entity_qys_sign");
            DynamicObject qysTenantObj = qysTenantCollection.addNew();
            // A fxyz_type of "0" (compared ignoring case) maps to PERSONAL; every other value maps
            // to COMPANY.
            String tenantType = tenant.getString("fxyz_type").equalsIgnoreCase("0") ? "PERSONAL" : "COMPANY";
            qysTenantObj.set("fxyz_qys_sign_name", tenant.getString("name"));
            qysTenantObj.set("fxyz_qys_sign_no", tenant.getString("number"));
            qysTenantObj.set("fxyz_qys_sign_type", tenantType);
            qysTenantObj.set("fxyz_qys_receiver_name", tenant.getString("fxyz_authorpersona"));
            qysTenantObj.set("fxyz_qys_receiver_contact", tenant.getString("fxyz_phone"));
            qysTenantObj.set("fxyz_is_main_body", tenant.get("fxyz_isthesubject"));
            qysTenantObj.set("fxyz_sign_obj_type", type);
            // 签署方案适用对象
            DynamicObjectCollection actionCollection = qysTenantObj.getDynamicObjectCollection("fxyz_sub_qys_action");
            // 文件
            DynamicObjectCollection fileCollection = qysSignDetailObject.getDynamicObjectCollection("fxyz_entity_qys_file");
            // 清空原数据
            actionCollection.clear();
            DynamicObjectCollection actProfileCollection = actionObj.getDynamicObjectCollection("fxyz_entry_qys_action");
            // Numbers this signer's action rows from 1 and advances only when a row is actually
            // added.
            int actionIndex = 1;
            for (int i = 0; i < actProfileCollection.size(); i++) {
                DynamicObject qysActionType = actProfileCollection.get(i).getDynamicObject("fxyz_qys_action_type");
                if(null != qysActionType) {
                    // The name is the party number plus the text actionTypeMap holds for the
                    // action type's number. Duplicates are checked on this unnumbered name.
                    String actionName = tenant.getString("number") + "-" + actionTypeMap.get(qysActionType.getString("number"));
                    // A PERSONAL party gets at most one action row, because once signActionMap
                    // holds an entry, later entries are skipped. A COMPANY party gets one row per
                    // distinct name. Example: company C1 whose entries map to A, B, A gets rows
                    // C1-A-1 and C1-B-2, and the third entry adds nothing.
                    if (!"PERSONAL".equals(tenantType) || signActionMap.size() <= 0) {
                        if (StringUtils.isEmpty(signActionMap.get(actionName))) {
                            DynamicObject qysSignActionObj = actionCollection.addNew();
                            qysSignActionObj.set("fxyz_qys_action_type", qysActionType);
                            String rowActionName = actionName + "-" + actionIndex++;
                            qysSignActionObj.set("fxyz_qys_action_name", rowActionName);
                            // The Base64 text of the numbered name, using the platform default
                            // charset, serves as a local action number until rewriteSignActionNo
                            // replaces it with the service's id.
                            String actionNo = Base64.getEncoder().encodeToString(rowActionName.getBytes());
                            qysSignActionObj.set("fxyz_qys_action_no", actionNo);
                            qysSignActionObj.set("fxyz_qys_sign_seq", actProfileCollection.get(i).getInt("fxyz_sign_seq"));
                            qysSignActionObj.set("fxyz_qys_is_must_act", true);
                            // 记录操作实体信息（按不带序号的动作名登记）
                            signActionMap.put(actionName, actionNo);
                            signActionItem.put(actionNo, rowActionName);
                        }
                    }
                    // 签名实体信息
                    String signClass = actProfileCollection.get(i).getString("fxyz_qys_sign_class");
                    // 类别	不为空时才需要添加到文件订制化签署信息
                    if (null != attachmentObj && !StringUtils.isEmpty(signClass)) {
                        DynamicObject fileLocationObj = fileCollection.addNew();
                        fileLocationObj.set("fxyz_qys_document", attachmentObj);
                        fileLocationObj.set("fxyz_qys_document_key", actProfileCollection.get(i).getString("fxyz_qys_document_key"));
                        fileLocationObj.set("fxyz_qys_location_x", actProfileCollection.get(i).getBigDecimal("fxyz_qys_location_x"));
                        fileLocationObj.set("fxyz_qys_location_y", actProfileCollection.get(i).getBigDecimal("fxyz_qys_location_y"));
                        fileLocationObj.set("fxyz_qys_page", actProfileCollection.get(i).getBigDecimal("fxyz_qys_page"));
                        fileLocationObj.set("fxyz_qys_index", actProfileCollection.get(i).getBigDecimal("fxyz_qys_index"));
                        fileLocationObj.set("fxyz_qys_sign_class", signClass);
                        // getDeploymentPlatformType runs once per file row, using the org that
                        // initQYSSignAndAction set on the record.
                        DynamicObject orgObject = qysSignDetailObject.getDynamicObject("fxyz_send_org");
                        // The deployment parameter of the sending organisation decides which of
                        // the two sign-class fields is filled; unset counts as the public cloud.
                        if (Boolean.TRUE.equals(getDeploymentPlatformType(orgObject.getLong("id")))) {
                            fileLocationObj.set("fxyz_qys_sign_cprivate", signClass);
                        } else {
                            fileLocationObj.set("fxyz_qys_sign_cpublic", signClass);
                        }
                        fileLocationObj.set("fxyz_qys_is_must", true);
                        fileLocationObj.set("fxyz_qys_sign_obj_action", signActionMap.get(actionName));
                        // Both action fields hold the same number, and rewriteSignActionNo
                        // replaces them together.
                        fileLocationObj.set("fxyz_qys_sign_action_no", signActionMap.get(actionName));
                        fileLocationObj.set("fxyz_qys_stamperrule", "MUST_ALLOW");
                        fileLocationObj.set("fxyz_qys_locate_all", true);
                        fileLocationObj.set("fxyz_qys_tenant_type", tenantType);
                    }
                }
            }
            return signActionItem;
        } else {
            // Each missing item is appended with a trailing "、". The substring drops the last one
            // before "!" is added, so a missing party and type give 请选择相对方、相对方类型!.
            String tip = "请选择";
            if (null == tenant) {
                tip += "相对方、";
            }
            if (null == type) {
                tip += "相对方类型、";
            }
            if (null == actionObj) {
                tip += "签署方案、";
            }
            throw new Exception(tip.substring(0, tip.length() - 1) + "!");
        }
    }

    /**
     * Takes the service's response and matches each signatory to the first signer row with the
     * same name, storing the signatory id in fxyz_qys_sign_number. Each of that signer's action
     * rows is then matched by exact name to a returned action, and its number is replaced by the
     * action id. Finally, file rows are remapped through the collected old-to-new numbers. Changes
     * stay on the object; nothing is saved here.
     */
    public static void rewriteSignActionNo(JSONObject result, DynamicObject signDetailObj) throws Exception {
        JSONArray signatories = result.getJSONArray("signatories");

        int signCount = signDetailObj.getDynamicObjectCollection("fxyz_entity_qys_sign").size();
        HashMap<String, String> actionNoMap = new HashMap<>();
        String actionName;
        DynamicObjectCollection tenantCollection = signDetailObj.getDynamicObjectCollection("fxyz_entity_qys_sign");
        for (int i = 0; i < signatories.size(); i++) {
            String tenantName = signatories.getJSONObject(i).getString("tenantName");
            String signId = signatories.getJSONObject(i).getString("id");
            // -1 marks that no signer row carries this signatory's name.
            int signObjectRow = -1;
            for (int j = 0; j < signCount; j++) {
                String signName = tenantCollection.get(j).getString("fxyz_qys_sign_name");
                if (StringUtils.equals(signName, tenantName)) {
                    signObjectRow = j;
                    signDetailObj.getDynamicObjectCollection("fxyz_entity_qys_sign").get(j).set("fxyz_qys_sign_number", signId);
                    break;
                }
            }
            // A signatory that matches no signer row is skipped.
            if (signObjectRow < 0) {
                continue;
            }
            JSONArray actions = signatories.getJSONObject(i).getJSONArray("actions");
            DynamicObjectCollection actionCollection = signDetailObj.getDynamicObjectCollection("fxyz_entity_qys_sign").get(signObjectRow).getDynamicObjectCollection("fxyz_sub_qys_action");
            int actionCount = actionCollection.size();
            for (int j = 0; j < actionCount; j++) {
                actionName = actionCollection.get(j).getString("fxyz_qys_action_name");
                for (int k = 0; k < actions.size(); k++) {
                    String qysActionName = actions.getJSONObject(k).getString("name");
                    String actionId = actions.getJSONObject(k).getString("id");
                    if (StringUtils.equals(actionName, qysActionName)) {
                        String originNo = actionCollection.get(j).getString("fxyz_qys_action_no");
                        // actionNoMap spans all signatories and is keyed by the local Base64
                        // number, so file rows of any signer resolve through it.
                        actionNoMap.put(originNo, actionId);
                        actionCollection.get(j).set("fxyz_qys_action_no", actionId);
                        break;
                    }
                }
            }
        }
        // 重写文件签署人动作节点
        DynamicObjectCollection signFileCollection = signDetailObj.getDynamicObjectCollection("fxyz_entity_qys_file");
        int locationRowCount = signFileCollection.size();
        for (int i = 0; i < locationRowCount; i++) {
            String originNo =  signFileCollection.get(i).getString("fxyz_qys_sign_action_no");
            // A file row whose number received no returned id keeps its original number.
            if(!StringUtils.isEmpty(actionNoMap.get(originNo))) {
                signFileCollection.get(i).set("fxyz_qys_sign_action_no", actionNoMap.get(originNo));
                signFileCollection.get(i).set("fxyz_qys_sign_obj_action", actionNoMap.get(originNo));
            }
        }
    }

    /**
     * Uses the first signer row flagged as main body and passes its name and contact, together
     * with the record's fxyz_qys_id_contract, to QYSPublicUtils. QYSException is thrown when no
     * row is flagged, including when there are no signer rows.
     */
    public static String getSignShortURL(DynamicObject signDetailObj) throws Exception {
        DynamicObjectCollection collection = signDetailObj.getDynamicObjectCollection("fxyz_entity_qys_sign");
        for (int i = 0; i < collection.size(); i++) {
            if (collection.get(i).getBoolean("fxyz_is_main_body")) {
                String contact = collection.get(i).getString("fxyz_qys_receiver_contact");
                String companyName = collection.get(i).getString("fxyz_qys_sign_name");
                return QYSPublicUtils.getSignShortURL(signDetailObj.getString("fxyz_qys_id_contract"), companyName, contact);
            }
        }
        throw new QYSException("未找到签约主体！");
    }

    /**
     * Only checks that a main-body signer row exists; the URL lookup is given just the record's
     * fxyz_qys_id_contract.
     */
    public static String getSignURL(DynamicObject signDetailObj) throws Exception {
        DynamicObjectCollection collection = signDetailObj.getDynamicObjectCollection("fxyz_entity_qys_sign");
        for (int i = 0; i < collection.size(); i++) {
            if (collection.get(i).getBoolean("fxyz_is_main_body")) {
                return QYSPublicUtils.getSignURL(signDetailObj.getString("fxyz_qys_id_contract"));
            }
        }
        throw new QYSException("未找到签约主体！");
    }
}
