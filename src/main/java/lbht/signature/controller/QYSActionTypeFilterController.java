/*
 * Narrows the action-type base-data picker in two steps, first by deployment and then by the
 * caller's signer type. The platform calls buildBaseDataCoreFilter when the list opens. It reads
 * the signer type from the list's custom parameters under QYSActionTypeConstant.KEY_SIGNER_TYPE
 * and adds filters on top of those the base class builds.
 */
package lbht.signature.controller;

import java.util.Map;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.plugin.bdctrl.BasedataFilterController;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

import lbht.signature.common.QYSActionTypeConstant;
import lbht.signature.util.SignUtil;

/**
 * @Description 基础资料-签约手类型，数据过滤
 **/
public class QYSActionTypeFilterController extends BasedataFilterController {

    @Override
    public void buildBaseDataCoreFilter(final BaseDataCustomControllerEvent event) {

        super.buildBaseDataCoreFilter(event);
        ListShowParameter listShowParameter = event.getListShowParameter();
        Map<String, Object> customParams = listShowParameter.getCustomParams();
        // Only records flagged for the current deployment (private or public, as
        // SignUtil.isQYSPrivate reports) stay selectable.
        if (SignUtil.isQYSPrivate()) {
            event.addQFilter(new QFilter("fxyz_is_private", QCP.equals, true));
        } else {
            event.addQFilter(new QFilter("fxyz_is_public", QCP.equals, true));
        }
        String signerType = (String) customParams.get(QYSActionTypeConstant.KEY_SIGNER_TYPE);
        // With no signer type the list is left unfiltered by number; "PERSONAL" keeps only that
        // record, and any other value keeps every record except it.
        if (null != signerType) {
            if ("PERSONAL".equals(signerType)) {
                event.addQFilter(new QFilter("number", QCP.equals, "PERSONAL"));
            } else {
                event.addQFilter(new QFilter("number", QCP.not_equals, "PERSONAL"));
            }
        }
    }

}
