/*
 * Fills a smart-seal signing-detail model from a contract form model with header fields and the
 * list of files to upload. Both methods act only while the detail's billstatus equals "A".
 * saveAttachment rebuilds the file entry from the contract's attachment panel and keeps the upload
 * flag of files already listed.
 */
package lbht.signature.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class QJSmartSealUtil {

    private static Log logger = LogFactory.getLog("lbht.basic.util.QJSmartSealUtil");

    /**
     * 保存智能章基本信息
     *
     * @param model
     * @param signDetailModel
     */
    public static void saveSignDetail(IDataModel model, IDataModel signDetailModel) {
        if ("A".equals(signDetailModel.getValue("billstatus"))) {
            signDetailModel.setValue("fxyz_bill_type", model.getDataEntityType().getDisplayName().getLocaleValue());
            signDetailModel.setValue("fxyz_draft_bill", model.getDataEntityType().getName());
            signDetailModel.setValue("fxyz_send_org", model.getValue("org"));
            signDetailModel.setValue("fxyz_sign_mechanism", model.getValue("fxyz_sign_mechanism"));
            signDetailModel.setValue("fxyz_subject", model.getValue("fxyz_contractname"));
            signDetailModel.setValue("fxyz_expire_time", model.getValue("fxyz_delidates"));
            // No start time is set.
            signDetailModel.setValue("fxyz_end_time", model.getValue("fxyz_delidatee"));
            signDetailModel.setValue("fxyz_contract_no", model.getValue("fxyz_contractno"));
            signDetailModel.setValue("fxyz_contract_fid", model.getDataEntity().getPkValue());

            // billstatus is copied from the contract. Both methods here check this field, so a
            // copied status other than "A" makes later calls on the same detail change nothing.
            signDetailModel.setValue("billstatus", model.getValue("billstatus"));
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
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(model.getDataEntityType().getName(),
                    model.getValue("id"), "attachmentpanel");
            // A null or empty attachment list clears the file entry.
            int size = null == attachments ? 0 : attachments.size();
            if (0 == size) {
                signDetailModel.deleteEntryData("fxyz_entry_qj_files");
            } else {
                // Old rows stay at the front while new rows are appended, so the old flags can
                // still be read by index during the loop.
                int length = signDetailModel.getEntryRowCount("fxyz_entry_qj_files");
                logger.info("已存在签约文件： " + length + " 行！");
                int currentRow = 0;
                for (int i = 0; i < size; i++) {//带到表单上
                    Long attPkId = (Long) attachments.get(i).get("attPkId");
                    boolean isContains = false;
                    // Only the old rows are scanned; the first one whose linked file ID equals the
                    // attachment id is used.
                    for (int j = 0; j < length; j++) {
                        DynamicObject file = (DynamicObject) signDetailModel.getValue("fxyz_qj_document", j);
                        Long fileId = file.getLong("ID");
                        logger.info("附件： " + attachments.get(i).get("name") + " --- " + attachments.get(i).get("attPkId") + "\n" +
                                "已有签约文件： " + file.getLong("ID") + " --- " + file.getString("FAttachmentName"));
                        if (0 == fileId.compareTo(attPkId)) {//一样
                            isContains = true;
                            currentRow = j;
                            logger.info("找到一行");
                            break;
                        }
                    }
                    int row = signDetailModel.createNewEntryRow("fxyz_entry_qj_files");
                    signDetailModel.setValue("fxyz_qj_document", attPkId, row);
                    // A matched file keeps its upload flag, and a file not listed before is marked
                    // for upload.
                    if (isContains) {
                        logger.info("替换是否上传");
                        signDetailModel.setValue("fxyz_qj_need_upload", signDetailModel.getValue("fxyz_qj_need_upload", currentRow), row);
                    } else {
                        logger.info("是否上传设置为true");
                        signDetailModel.setValue("fxyz_qj_need_upload", true, row);
                    }
                }
                // Deleting index 0 once per old row removes exactly the old rows. One new row per
                // attachment remains, in contract order.
                for (int i = 0; i < length; i++) {
                    signDetailModel.deleteEntryRow("fxyz_entry_qj_files", 0);
                }
                logger.info("删除了" + length + "行");
            }
        }
    }

}
