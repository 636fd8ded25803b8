/*
 * Rejects a default scheme when another enabled default fxyz_qys_action_profile record already has
 * the same contract type, template and sign object. validate reads each entity's fields through a
 * RowDataModel, skips entities not marked default, and runs an existence query for the rest. At
 * the first clash it reports an error naming the scheme and stops.
 */
package lbht.signature.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 签约方默认唯一校验
 */
public class QYSActionDefaultValidator extends AbstractValidator {
    @Override
    public String getEntityKey() {
        return super.getEntityKey();
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
    }
    @Override
    public void validate(){
        // One RowDataModel is reused for all entities; setRowContext points it at each entity in
        // turn before its fields are read.
        RowDataModel rowDataModel = new RowDataModel(getEntityKey(),getValidateContext().getSubEntityType());
        ExtendedDataEntity[] dataEntities=this.getDataEntities();
        int len=dataEntities.length;
        for (int i=0;i<len;i++){
            rowDataModel.setRowContext(dataEntities[i].getDataEntity());
            DynamicObject signObj = (DynamicObject) rowDataModel.getValue("fxyz_sign_obj");//签约方
            DynamicObject contractObj = (DynamicObject) rowDataModel.getValue("fxyz_contract");//合同类型
            DynamicObject template = (DynamicObject) rowDataModel.getValue("fxyz_template");//范本
            String number = (String) rowDataModel.getValue("number");//单据编号
            // Only a default scheme can clash with another default one.
            if (!dataEntities[i].getDataEntity().getBoolean("fxyz_is_default")) {
                continue;
            }

            // A clash is another enabled, default fxyz_qys_action_profile with the same contract
            // type number, template id and sign object id as this entity.
            QFilter filter = new QFilter("enable", "=", "1");
            filter
                    .and(new QFilter("fxyz_contract.number", "=", contractObj.getString("number")))
                    .and(new QFilter("fxyz_template.id", "=", template.getLong("id")))
                    .and(new QFilter("fxyz_sign_obj.id", "=", signObj.getLong("id")))
                    .and(new QFilter("fxyz_is_default", "=", "1"))
                    .and(new QFilter("id", "!=", dataEntities[i].getDataEntity().getPkValue()));
            // Only existence is queried, so the clashing record is neither loaded nor named in the
            // message.
            boolean exists = QueryServiceHelper.exists("fxyz_qys_action_profile", filter.toArray());
            if (exists){
                //存在提示信息
                addErrorMessage(dataEntities[i],
                        String.format("单据编号为：%s，已存在%s，%s，%s的默认方案", number,contractObj.getString("name"),template.getString("name"),signObj.getString("name")));
                // The loop returns at the first clash, so later entities in the same batch are
                // neither checked nor reported.
                validateResult.setSuccess(false);
                return;
            }
        }
    }
}
