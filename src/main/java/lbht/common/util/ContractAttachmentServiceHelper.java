package lbht.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 合同附件查询
 */
public class ContractAttachmentServiceHelper {

    /**
     * 获取单据附件面板的附件
     *
     * @param formId    单据标识
     * @param pkId      单据主键
     * @param attachKey 附件面板标识
     * @return 附件信息（uid、name、url、attPkId、FFileId等）
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return AttachmentServiceHelper.getAttachments(formId, pkId, attachKey);
    }
}
