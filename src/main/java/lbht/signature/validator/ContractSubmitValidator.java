/*
 * Blocks submitting a contract bill whose stored sign-detail reference no longer matches a
 * sign-detail record. For each bill that has an online signing mechanism, it builds one filter
 * from the bill's detail id, detail number, entity name, primary key and contract number. An
 * fxyz_contract_sign_detail row with billstatus A must match all of them. When none does, it adds
 * an error for that bill and marks the whole result as failed.
 */
package lbht.signature.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import lbht.signature.util.SignUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同签约-提交-校验合同签约详情单 签约详情单和合同的签约方不一致
 */
public class ContractSubmitValidator extends AbstractValidator{

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity data= dataEntities[i];
			// 根据签约详情关联信息 查询签约详情单
			DynamicObject bill = data.getDataEntity();
			// Stored as a string; an empty value is queried as id 0 rather than parsed, so
			// Long.parseLong never sees an empty string.
			String fid = bill.getString("fxyz_sign_detail_fid"); // 签约详情FID
			String number = bill.getString("fxyz_sign_detail_no");
			String billType = bill.getDataEntityType().getDisplayName().getLocaleValue();
			String contractNo = bill.getString("fxyz_contractno");
			String mechanism = bill.getString("fxyz_sign_mechanism");
			// 线下签署或未选择签署机制时没有签约详情
			if (StringUtils.isEmpty(mechanism) || SignUtil.IS_OFFLINE.equals(mechanism)) {
				continue;
			}
			
			// 校验合同签约详情（未生成签约详情时不匹配）
			QFilter qFilters = new QFilter("id","=", StringUtils.isEmpty(fid) ? 0L : Long.parseLong(fid))
					.and(new QFilter("billno","=",number))
					.and(new QFilter("fxyz_draft_bill", "=", bill.getDataEntityType().getName()))
					.and(new QFilter("fxyz_contract_fid", "=", bill.getPkValue()))
					.and(new QFilter("fxyz_contract_no", "=", contractNo))
					.and(new QFilter("billstatus", "=", "A"));
			if (!QueryServiceHelper.exists("fxyz_contract_sign_detail", qFilters.toArray())) {
				addErrorMessage(dataEntities[i], String.format("%s：%s，签约详情与合同的签约方不一致，请重新生成！", billType, contractNo));
				this.validateResult.setSuccess(false);
			}
			
		}
	}
}
