/*
 * Copies data from a contract form model into a digital-seal signing-detail model: header fields,
 * the attachment list and the signatory list. Every public method changes signDetailModel only
 * when its billstatus equals "A", and otherwise leaves it untouched. The attachment and signatory
 * methods rebuild their entry tables from the contract on each call. They still carry over per-row
 * choices already made on the detail, such as the upload flag, keyword, signed document and seal
 * type, by matching old rows on attachment id or signatory code. The three-argument saveAttachment
 * falls back to the two-argument one when no uid mapping is given.
 */
package lbht.signature.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

import lbht.common.util.ContractAttachmentServiceHelper;

public class BJCADigitalSealUtil {

    private static Log logger = LogFactory.getLog("lbht.basic.util.BJCADigitalSealUtil");

    /**
     * 保存数字签章基本信息
     *
     * @param model
     * @param signDetailModel
     */
    public static void saveSignDetail(IDataModel model, IDataModel signDetailModel) {
        // Start time and expire time both take fxyz_delidates, and end time takes fxyz_delidatee.
        // The contract's primary key is stored to link the detail to its source record.
        if ("A".equals(signDetailModel.getValue("billstatus"))) {
            signDetailModel.setValue("fxyz_bill_type", model.getDataEntityType().getDisplayName().getLocaleValue());
            signDetailModel.setValue("fxyz_draft_bill", model.getDataEntityType().getName());
            signDetailModel.setValue("fxyz_send_org", model.getValue("org"));
            signDetailModel.setValue("fxyz_sign_mechanism", model.getValue("fxyz_sign_mechanism"));
            signDetailModel.setValue("fxyz_subject", model.getValue("fxyz_contractname"));
            signDetailModel.setValue("fxyz_expire_time", model.getValue("fxyz_delidates"));
            signDetailModel.setValue("fxyz_start_time", model.getValue("fxyz_delidates"));
            signDetailModel.setValue("fxyz_end_time", model.getValue("fxyz_delidatee"));
            signDetailModel.setValue("fxyz_contract_no", model.getValue("fxyz_contractno"));
            signDetailModel.setValue("fxyz_contract_fid", model.getDataEntity().getPkValue());
            signDetailModel.setValue("creator", model.getValue("creator"));
        }
    }

    /**
     * 保存企业附件信息
     *
     * @param model
     * @param signDetailModel
     */
    public static void saveAttachment(IDataModel model, IDataModel signDetailModel) {
        if ("A".equals(signDetailModel.getValue("billstatus"))) {
            //主档
            List<Map<String, Object>> attachments = ContractAttachmentServiceHelper.getAttachments(model.getDataEntityType().getName(),
                    model.getValue("id"), "attachmentpanel");
            ContractAttachmentServiceHelper.getAttachments(model.getDataEntityType().getName(),
                    model.getValue("id"), "fxyz_attachment_casign");

            // A null or empty attachment list clears the whole file entry, so files removed from
            // the contract also disappear from the detail.
            int size = null == attachments ? 0 : attachments.size();
            if (0 == size) {
                signDetailModel.deleteEntryData("fxyz_entry_ca_files");
            } else {
                // Old rows stay in place while new ones are appended after them. During the loop,
                // indexes 0 to length-1 therefore still point at old rows and their values can be
                // read back; the old rows are removed only afterwards.
                int length = signDetailModel.getEntryRowCount("fxyz_entry_ca_files");
                logger.info("已存在签约文件： " + length + " 行！");
                int currentRow = 0;
                //获取单据上的范本
                DynamicObject templateObject = (DynamicObject) model.getValue("fxyz_template");
                if (null != templateObject) {
                    logger.info("选择了范本：" + DynamicObjectSerializeUtil.serialize(new DynamicObject[]{templateObject}, templateObject.getDynamicObjectType()));
                }
                for (int i = 0; i < size; i++) {//带到表单CA上
                    Long attPkId = (Long) attachments.get(i).get("attPkId");
                    boolean isContains = false;
                    // Only the first length rows are scanned, so rows appended in this same call
                    // are never matched. Matching compares the attachment id with the ID of the
                    // file linked in the old row, and the first match wins.
                    for (int j = 0; j < length; j++) {
                        DynamicObject file = (DynamicObject) signDetailModel.getValue("fxyz_ca_document", j);
                        Long fileId = file.getLong("ID");
                        logger.info("附件： " + attachments.get(i).get("name") + " --- " + attachments.get(i).get("attPkId") + "\n" +
                                "已有签约文件： " + file.getLong("ID") + " --- " + file.getString("fattachmentname"));
                        if (0 == fileId.compareTo(attPkId)) {//一样
                            isContains = true;
                            currentRow = j;
                            logger.info("找到一行");
                            break;
                        }
                    }
                    // Every attachment gets a fresh row, matched or not, so the rebuilt table
                    // follows the order of the contract's attachments.
                    int row = signDetailModel.createNewEntryRow("fxyz_entry_ca_files");
                    signDetailModel.setValue("fxyz_ca_document", attPkId, row);
                    // A matched row passes on its upload flag, keyword and signed document to the
                    // new row. An attachment not listed before is marked for upload.
                    if (isContains) {
                        logger.info("替换是否上传、关键字");
                        signDetailModel.setValue("fxyz_ca_need_upload", signDetailModel.getValue("fxyz_ca_need_upload", currentRow), row);
                        signDetailModel.setValue("fxyz_ca_file_keyword", signDetailModel.getValue("fxyz_ca_file_keyword", currentRow), row);
                        signDetailModel.setValue("fxyz_ca_document_sign", signDetailModel.getValue("fxyz_ca_document_sign", currentRow), row);
                    } else {
                        logger.info("是否上传设置为true");
                        signDetailModel.setValue("fxyz_ca_need_upload", true, row);
                    }
                    // The template keyword is written after the carry-over, so for a qualifying
                    // file it replaces any keyword copied from the old row. A file qualifies when
                    // its uid starts with "lbht-upload-" or when its storage path, resolved from
                    // FFileId, contains "lbht_contbilldoc".
                    if (null != templateObject) {
                        logger.info("范本对比一行附件数据： " + JSON.toJSONString(attachments.get(i)));
                        //设置关键字
                        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt()
                                .getRealPath(String.valueOf(attachments.get(i).get("FFileId")));
                        logger.info("附件真实路径：" + realPath);
                        if (((String) attachments.get(i).get("uid")).startsWith("lbht-upload-")
                                || realPath
                                .contains("lbht_contbilldoc")) {
                            signDetailModel.setValue("fxyz_ca_file_keyword", templateObject.getString("fxyz_keyword"), row);
                        }
                    }
                }
                // Deleting index 0 length times removes exactly the old rows, because they sit in
                // front of the new ones. Example: 2 old rows and 3 attachments give 5 rows (old at
                // 0–1, new at 2–4); two deletions at index 0 leave the 3 new rows.
                for (int i = 0; i < length; i++) {
                    signDetailModel.deleteEntryRow("fxyz_entry_ca_files", 0);
                }
                logger.info("删除了" + length + "行");
            }
        }
    }

    /**
     * 保存企业附件信息
     *
     * @param model
     * @param signDetailModel
     * @param relationShip    主档附件uid与签章附件uid的对应关系
     */
    public static void saveAttachment(IDataModel model, IDataModel signDetailModel, Map<String, String> relationShip) {
        if ("A".equals(signDetailModel.getValue("billstatus"))) {
            // A null mapping delegates to the two-argument version, which copies the signed
            // document from the matched old row instead of resolving it by uid.
            if (null == relationShip) {
                saveAttachment(model, signDetailModel);
                return;
            }
            //主档
            List<Map<String, Object>> attachments = ContractAttachmentServiceHelper.getAttachments(model.getDataEntityType().getName(),
                    model.getValue("id"), "attachmentpanel");
            //签章的附件
            List<Map<String, Object>> attachmentsByDigital = ContractAttachmentServiceHelper.getAttachments(model.getDataEntityType().getName(),
                    model.getValue("id"), "fxyz_attachment_casign");
            int size = null == attachments ? 0 : attachments.size();
            if (0 == size) {
                signDetailModel.deleteEntryData("fxyz_entry_ca_files");
            } else {
                // Same rebuild pattern as the two-argument version: new rows are appended behind
                // the old ones, which are deleted at the end.
                int length = signDetailModel.getEntryRowCount("fxyz_entry_ca_files");
                logger.info("已存在签约文件： " + length + " 行！");
                int currentRow = 0;
                //获取单据上的范本
                DynamicObject templateObject = (DynamicObject) model.getValue("fxyz_template");
                for (int i = 0; i < size; i++) {//带到表单CA上
                    Long attPkId = (Long) attachments.get(i).get("attPkId");
                    boolean isContains = false;
                    for (int j = 0; j < length; j++) {
                        DynamicObject file = (DynamicObject) signDetailModel.getValue("fxyz_ca_document", j);
                        Long fileId = file.getLong("ID");
                        logger.info("附件： " + attachments.get(i).get("name") + " --- " + attachments.get(i).get("attPkId") + "\n" +
                                "已有签约文件： " + file.getLong("ID") + " --- " + file.getString("fattachmentname"));
                        if (0 == fileId.compareTo(attPkId)) {//一样
                            isContains = true;
                            currentRow = j;
                            logger.info("找到一行");
                            break;
                        }
                    }
                    int row = signDetailModel.createNewEntryRow("fxyz_entry_ca_files");
                    signDetailModel.setValue("fxyz_ca_document", attPkId, row);
                    // Unlike the two-argument version, the signed document is not copied from the
                    // old row; it is set further down from the uid mapping.
                    if (isContains) {
                        logger.info("替换是否上传、关键字");
                        signDetailModel.setValue("fxyz_ca_need_upload", signDetailModel.getValue("fxyz_ca_need_upload", currentRow), row);
                        signDetailModel.setValue("fxyz_ca_file_keyword", signDetailModel.getValue("fxyz_ca_file_keyword", currentRow), row);
                    } else {
                        logger.info("是否上传设置为true");
                        signDetailModel.setValue("fxyz_ca_need_upload", true, row);
                    }
                    if (null != templateObject) {
                        //设置关键字
                        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt()
                                .getRealPath(String.valueOf(attachments.get(i).get("FFileId")));
                        // Here the template keyword is applied only by storage path; the uid
                        // prefix check used by the two-argument version is absent.
                        if (realPath.contains("lbht_contbilldoc")) {
                            signDetailModel.setValue("fxyz_ca_file_keyword", templateObject.getString("fxyz_keyword"), row);
                        }
                    }
                    // The attachment's uid is looked up in relationShip to get the uid of its
                    // signed copy. The first signing-panel attachment with that uid supplies the
                    // signed document id; with no match the field stays unset in the new row.
                    for (int j = 0; j < attachmentsByDigital.size(); j++) {
                        if (attachmentsByDigital.get(j).get("uid").equals(relationShip.get(attachments.get(i).get("uid")))) {
                            signDetailModel.setValue("fxyz_ca_document_sign", attachmentsByDigital.get(j).get("attPkId"), row);
                            break;
                        }
                    }

                }
                for (int i = 0; i < length; i++) {
                    signDetailModel.deleteEntryRow("fxyz_entry_ca_files", 0);
                }
                logger.info("删除了" + length + "行");
            }
        }
    }

    /**
     * 保存签约信息
     *
     * @param model
     * @param signDetailModel
     */
    public static void saveSigner(IDataModel model, IDataModel signDetailModel) {
        if ("A".equals(signDetailModel.getValue("billstatus"))) {
            String contractType = model.getDataEntityType().getName();
            // Loads the contract type record whose metadata number equals this form's entity name,
            // reading only its sign sequence.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fxyz_contracttype",
                    "fxyz_sign_sequence",
                    new QFilter[]{new QFilter("fxyz_metadatacode.number", "=", contractType)});
            HashMap<String, Object> seals = new HashMap<>();

            int size = model.getEntryRowCount("fxyz_entryentity");
            int preSize = signDetailModel.getEntryRowCount("fxyz_entry_ca_sign");

            // Seal types chosen on the current rows are saved by signatory code before the entry
            // is cleared, so the rebuilt rows get them back. If two rows share a code, the later
            // row's seal type wins.
            for (int i = 0; i < preSize; i++) {
                seals.put((String) signDetailModel.getValue("fxyz_ca_sign_code", i),
                        signDetailModel.getValue("fxyz_ca_seal_type", i));
            }
            signDetailModel.deleteEntryData("fxyz_entry_ca_sign");//把签约方清空
            // With no matching contract type record, the entry stays empty after being cleared.
            if (null != dynamicObject) {
                String order = dynamicObject.getString("fxyz_sign_sequence");
                List<Integer> signatories = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    DynamicObject partyData = (DynamicObject) model.getValue("fxyz_party", i);
                    // Sequence values other than "1" and "2", including null, list every party in
                    // contract order. For "1" and "2", non-subject parties are added now and
                    // subject parties are held back by their row index.
                    if (!"2".equals(order) && !"1".equals(order)) {
                        fillSignatory(model, signDetailModel, i, seals.get(partyData.getString("fxyz_codes")));//将签约方填入
                    } else {
                        //填充签约人
                        Boolean isSignatory = partyData.getBoolean("fxyz_isthesubject");
                        if (isSignatory) {
                            signatories.add(i);
                        } else {//不是签约方再填入
                            fillSignatory(model, signDetailModel, i, seals.get(partyData.getString("fxyz_codes")));
                        }
                    }
                }
                // Sequence "1" inserts each held-back subject at index 0, and "2" appends them.
                // Example: parties A (subject), B, C (subject) give B, then A, B, then C, A, B
                // under "1", and B, A, C under "2".
                if ("1".equals(order) || "2".equals(order)) {
                    for (int i = 0; i < signatories.size(); i++) {//再加签约人
                        int row;
                        if ("1".equals(order)) {//插入到最前面
                            row = signDetailModel.insertEntryRow("fxyz_entry_ca_sign", 0);
                        } else {
                            row = signDetailModel.createNewEntryRow("fxyz_entry_ca_sign");
                        }
                        DynamicObject partData = (DynamicObject) model.getValue("fxyz_party", signatories.get(i));
                        String side = ((DynamicObject) model.getValue("fxyz_side", signatories.get(i))).getString("name");
                        fillSignatory(partData, side, signDetailModel, seals.get(partData.getString("fxyz_codes")), row);
                    }
                }
            }
        }
    }

    /**
     * 填充签约方
     *
     * @param model
     * @param signDetailModel
     * @param i
     * @param sealType        印章类型
     */
    private static void fillSignatory(IDataModel model, IDataModel signDetailModel, int i, Object sealType) {
        // Appends a row, then fills it from the party and side found at contract entry row i.
        int row = signDetailModel.createNewEntryRow("fxyz_entry_ca_sign");
        DynamicObject partData = (DynamicObject) model.getValue("fxyz_party", i);
        String side = ((DynamicObject) model.getValue("fxyz_side", i)).getString("name");
        fillSignatory(partData, side, signDetailModel, sealType, row);
    }

    /**
     * 填充签约方
     *
     * @param partData
     * @param side
     * @param signDetailModel 签约信息的日志单
     * @param sealType        印章类型
     * @param row             填充第几行
     */
    private static void fillSignatory(DynamicObject partData, String side, IDataModel signDetailModel, Object sealType, int row) {
        signDetailModel.setValue("fxyz_ca_sign_name", partData.getString("name"), row);
        signDetailModel.setValue("fxyz_ca_sign_type", partData.getString("fxyz_type"), row);
        //填充是否签约方
        signDetailModel.setValue("fxyz_is_confirmation", partData.get("fxyz_isthesubject"), row);
        signDetailModel.setValue("fxyz_ca_sign_code", partData.getString("fxyz_codes"), row);
        signDetailModel.setValue("fxyz_ca_sign_side", side, row);
        // A null seal type leaves the new row's seal type at its default instead of overwriting
        // it.
        if (null != sealType) {
            signDetailModel.setValue("fxyz_ca_seal_type", sealType, row);
        }
    }
}
