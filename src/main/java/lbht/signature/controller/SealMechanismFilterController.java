/*
 * Narrows the seal base-data picker using the optional custom parameters keyed by
 * SealMechanismConstant. The platform calls buildBaseDataCoreFilter when the list opens. Each
 * parameter that is present adds its own filters, which are combined with those from the base
 * class. A parameter that is absent adds nothing, so an empty parameter map leaves only the base
 * filtering.
 */
package lbht.signature.controller;

import java.util.Map;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.plugin.bdctrl.BasedataFilterController;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

import lbht.signature.common.SealMechanismConstant;

/**
 * @Description 基础资料-印章基本信息，数据过滤
 **/
public class SealMechanismFilterController extends BasedataFilterController {

    @Override
    public void buildBaseDataCoreFilter(final BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);
        ListShowParameter listShowParameter = event.getListShowParameter();
        Map<String, Object> customParams = listShowParameter.getCustomParams();
        String mechanism = (String) customParams.get(SealMechanismConstant.KEY_MECHANISM);
        // A mechanism number limits the list to seals grouped under that number, and only to those
        // whose status is NORMAL.
        if (null != mechanism) {
            event.addQFilter(new QFilter("group.number",QCP.equals,mechanism));
            event.addQFilter(new QFilter("fxyz_seal_status", QCP.equals, "NORMAL"));    // 主题正常使用范围内的印章
        }
        String counterpart = (String) customParams.get(SealMechanismConstant.KEY_COUNTERPART);
        // A counterpart code keeps only seals whose counterpart entry carries that code and is
        // marked as the subject.
        if (null != counterpart) {
            event.addQFilter(new QFilter("fxyz_counterpart.fxyz_codes", QCP.equals, counterpart));
            event.addQFilter(new QFilter("fxyz_counterpart.fxyz_isthesubject", QCP.equals, true));
        }
        String sealType = (String) customParams.get(SealMechanismConstant.KEY_SEAL_TYPE);
        if (null != sealType) {
            event.addQFilter(new QFilter("fxyz_seal_type", QCP.equals, sealType));
        }
        String sealCategory = (String) customParams.get(SealMechanismConstant.KEY_SEAL_CATEGORY);
        if (null != sealCategory) {
            event.addQFilter(new QFilter("fxyz_seal_fid", QCP.equals, ""));
        }

    }

}
