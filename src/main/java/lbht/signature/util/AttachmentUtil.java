/*
 * Copies attachments, files included, onto another attachment panel of the same bill. For each
 * source entry it reads the stored file through FFileId and uploads it under a fresh path. It then
 * saves a new bos_attachment record that points at the uploaded file, and records which new uid
 * stands for which source uid. An empty list saves nothing and returns an empty map.
 */
package lbht.signature.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件工具类
 */
public class AttachmentUtil {

    /**
     * 复制附件（含文件）到单据的目标附件面板
     *
     * @param formId      单据标识
     * @param pkId        单据主键
     * @param targetPanel 目标附件面板
     * @param attachments 原附件
     * @return 原附件uid与复制附件uid的对应关系
     * @throws Exception 复制失败
     */
    public static Map<String, String> uploadTargetAttachmentsWithCopy(String formId, Object pkId, String targetPanel,
                                                                     List<Map<String, Object>> attachments) throws Exception {
        Map<String, String> relationship = new HashMap<>();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (Map<String, Object> attachment : attachments) {
            String name = (String) attachment.get("name");
            // The new uid is the fixed prefix plus a UUID with its dashes removed (32 hex digits),
            // so every copy gets its own folder even when names repeat.
            String uid = "lbht-casign-" + UUID.randomUUID().toString().replace("-", "");
            // The path has the form /formId/pkId/panel/uid/name, for example
            // /fxyz_contract/42/fxyz_attachment_casign/lbht-casign-…/合同正文.pdf.
            String path = "/" + formId + "/" + pkId + "/" + targetPanel + "/" + uid + "/" + name;
            try (InputStream in = fileService.getInputStream((String) attachment.get("FFileId"))) {
                // The path the file service returns replaces the planned one, and ffileid below
                // stores that returned path. The source stream is closed before the record is
                // saved.
                path = fileService.upload(new FileItem(name, path, in));
            }
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            copy.set("fnumber", uid);
            copy.set("fattachmentname", name);
            copy.set("ffileid", path);
            copy.set("fbilltype", formId);
            copy.set("finterid", pkId);
            copy.set("fattachmentpanel", targetPanel);
            // Each copy is saved on its own, so if a later entry fails, the copies already saved
            // stay and the exception goes to the caller without the map.
            SaveServiceHelper.save(new DynamicObject[]{copy});
            // The map is keyed by the source uid. If two sources share a uid, the later copy
            // overwrites the earlier one in the map.
            relationship.put((String) attachment.get("uid"), uid);
        }
        return relationship;
    }
}
