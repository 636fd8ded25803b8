/*
 * Checks each signing-detail bill against the contract it points to before the operation goes on,
 * and records a per-entity error message for every mismatch found. For each entity it loads the
 * contract, checks that the signing mechanism, detail number, detail id and contract id agree, and
 * then runs checks for the contract's mechanism. Under IS_BJCA it compares contract parties with
 * signer rows and contract attachments with signing files. Under IS_QJ_SMART it compares
 * attachments only. Each failure also sets the shared validateResult to unsuccessful.
 */
package lbht.signature.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.common.util.ContractAttachmentServiceHelper;
import lbht.signature.util.SignUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Both sides of every comparison come from one place each: the bill being validated and the
 * contract record it references.
 */
public class SignDetailDataValidator extends AbstractValidator{

	/*
	 * 校验签约详情与合同的签约要素
	 */
	private static final Log logger = LogFactory.getLog(SignDetailDataValidator.class);
	
	@Override
	public void validate() {
		RowDataModel rowDataModel = new RowDataModel(this.getEntityKey(), this.getValidateContext().getSubEntityType());
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity data = dataEntities[i];
			DynamicObject bill = data.getDataEntity();
			rowDataModel.setRowContext(dataEntities[i].getDataEntity());
			// The contract is loaded by the id in fxyz_contract_fid, from the entity whose name is
			// held in fxyz_draft_bill.
			DynamicObject contractData = BusinessDataServiceHelper.loadSingle(bill.getString("fxyz_contract_fid"),bill.getString("fxyz_draft_bill"));
			DynamicObjectCollection tenantEntry = contractData.getDynamicObjectCollection("fxyz_entryentity");
			DynamicObjectCollection signerEntry = bill.getDynamicObjectCollection("fxyz_entry_ca_sign");
			String mechanism = bill.getString("fxyz_sign_mechanism");
			// parseLong throws NumberFormatException when fxyz_contract_fid is empty or not
			// numeric, so a bill without a contract id stops the whole validation rather than
			// yielding a message.
			Long contractId = Long.parseLong(bill.getString("fxyz_contract_fid"));
			String signMechanism = contractData.getString("fxyz_sign_mechanism");
			String signDetailNo = contractData.getString("fxyz_sign_detail_no");
			String signDetailId = contractData.getString("fxyz_sign_detail_fid");
			Long signContractId = (Long)contractData.getPkValue();
			logger.info("合同签署数据： "+signMechanism+" ; "+signDetailNo+" ; "+signDetailId);
			logger.info("签署详情数据： "+mechanism+" ; "+bill.getString("billno")+" ; "+bill.getPkValue());
			// 数据校验
			if (!StringUtils.isEmpty(bill.getString("billno")) || !StringUtils.isEmpty(bill.getString("fxyz_draft_bill")) ) {
				// All four links must agree in both directions. For example, a contract that
				// records detail number SD-1 while this bill's billno is SD-2 gets the mismatch
				// error, and no further checks run for that entity.
				if (!signMechanism.equals(mechanism)
					|| !bill.getString("billno").equals(signDetailNo)
					|| !String.valueOf(bill.getPkValue()).equals(signDetailId)
					|| contractId.longValue() != signContractId.longValue()) { 
					this.addErrorMessage(dataEntities[i],
							String.format("该方案与合同不匹配，请重新配置"));
					this.validateResult.setSuccess(false);
					continue;
				}
			}else{
				// When billno and fxyz_draft_bill are both empty, the entity is passed over with
				// no checks at all.
				continue;
			}
			String billType = bill.getString("fxyz_bill_type");
			String contractNo =  bill.getString("fxyz_contract_no");
			// The contract's own attachments, read from its attachmentpanel, are the reference
			// list for the file checks in both mechanism branches.
			List<Map<String, Object>> attachmentData = ContractAttachmentServiceHelper.getAttachments(bill.getString("fxyz_draft_bill"),bill.getString("fxyz_contract_fid"), "attachmentpanel");
			// The branch is chosen by the mechanism stored on the contract, not the one on the
			// bill. Any value other than the two constants gets no further checks.
			if(SignUtil.IS_BJCA.equals(signMechanism)) {// 电子签
				Boolean isConfirm;
				String name;
				String code;
				String side;
				String signerType;
				String signerName;
				String signerSide;
				String signerCode;
				Boolean signerIsConfirm;
				int confirms = 0;
				int uploadFiles = 0;
				// Equal row counts come first, so that each party finding a matching signer row
				// means the two lists correspond.
				if (tenantEntry.size() != signerEntry.size()) {
					this.addErrorMessage(dataEntities[i],
							String.format("%s：%s，签约详情与合同的签约方数不一致，请重新生成！", billType,contractNo));
					this.validateResult.setSuccess(false);
					continue;
				}
				// For each contract party, the party must be of type "1". Its subject flag is
				// counted, and a signer row with the same name, side, code and subject flag must
				// exist.
				for (int j = 0; j < tenantEntry.size(); j++) {
					name = tenantEntry.get(j).getDynamicObject("fxyz_party").getString("name");
					side = tenantEntry.get(j).getDynamicObject("fxyz_side").getString("name");
					code = tenantEntry.get(j).getString("fxyz_codes");
					isConfirm = tenantEntry.get(j).getDynamicObject("fxyz_party").getBoolean("fxyz_isthesubject");
					signerType = tenantEntry.get(j).getDynamicObject("fxyz_party").getString("fxyz_type");
					if (!"1".equals(signerType)) {  // 非企业
						this.addErrorMessage(dataEntities[i],
								String.format("%s不是企业", name));
						this.validateResult.setSuccess(false);
						// This break leaves the party loop, so the remaining parties are not
						// compared. The subject count and attachment checks below still run.
						break;
					}
					if (isConfirm.booleanValue()) {
						confirms++;
					}
					boolean equals = false;
					for (int k = 0; k < signerEntry.size(); k++) {
						signerName = signerEntry.get(k).getString("fxyz_ca_sign_name");
						signerSide = signerEntry.get(k).getString("fxyz_ca_sign_side");
						signerCode = signerEntry.get(k).getString("fxyz_ca_sign_code");
						signerIsConfirm = signerEntry.get(k).getBoolean("fxyz_is_confirmation");						
						// A signer row missing its name, code or side ends the search for this
						// party. Because equals stays false, the party also gets the mismatch
						// message below.
						if (null == signerName || null == signerCode || null == signerSide){
							this.addErrorMessage(dataEntities[i],
									String.format("%s：%s，签约详情的签约方为空，请重新生成！", billType,contractNo));
							this.validateResult.setSuccess(false);
							break;
						}
						if (signerName.equals(name) && signerSide.equals(side) && signerCode.equals(code) && signerIsConfirm == isConfirm) {
							equals = true;
							break;
						}
					}
					if (!equals) {
						this.addErrorMessage(dataEntities[i],
								String.format("%s：%s，签约详情与合同的签约方不一致，请重新生成！%s:%s:%s", billType,contractNo,name,side,code));
						this.validateResult.setSuccess(false);
					}
				}
				// Exactly one party may be the signing subject. With three parties and two of them
				// flagged, confirms is 2 and the error is added. With none flagged, confirms is 0,
				// which also fails.
				if (confirms != 1) {
					this.addErrorMessage(dataEntities[i],
							String.format("%s：%s，电子签有且只能有一个签约主体，请重新生成！", billType,contractNo));
					this.validateResult.setSuccess(false);
				}
				String signUid;
				String uid;
				boolean isSign;
				DynamicObjectCollection signAttachment = bill.getDynamicObjectCollection("fxyz_entry_ca_files");
				// Counts must match before each signing file is looked up in the contract's
				// attachment list.
				if (attachmentData.size() != signAttachment.size()) {
					this.addErrorMessage(dataEntities[i], String.format("%s：%s，签约详情与合同的附件数不一致，请在合同详情页面重新提交！", billType,contractNo));
					this.validateResult.setSuccess(false);
					continue;
				} 
				// Each file row needs both the uploaded document and its converted signing
				// document. The document's FNUMBER must equal the uid of some contract attachment.
				for (int k = 0; k < signAttachment.size(); k++) {
					DynamicObject attachment = signAttachment.get(k)
							.getDynamicObject("fxyz_ca_document");
					if (null == attachment) {
						this.addErrorMessage(dataEntities[i],
								String.format("%s：%s，签约详情的上传附件为空，请在合同详情页面重新提交！", billType,contractNo));
						this.validateResult.setSuccess(false);
						break;
					}
					DynamicObject attachmentForSign = signAttachment.get(k)
							.getDynamicObject("fxyz_ca_document_sign");
					if(null == attachmentForSign) {
						this.addErrorMessage(dataEntities[i],
								String.format("%s：%s，转化的文件为空，请在合同详情页面重新提交！", billType,contractNo));
						this.validateResult.setSuccess(false);
						break;
					}
					signUid = attachment.getString("FNUMBER");
					isSign = false;
					for (int j = 0; j < attachmentData.size(); j++) {
						uid = (String) attachmentData.get(j).get("uid");
						if (signUid.equals(uid)) {
							isSign = true;
							break;
						}
					}
					if (!isSign) {
						this.addErrorMessage(dataEntities[i],
								String.format("%s：%s，签约详情与合同的附件不一致，请在合同详情页面重新提交！", billType,contractNo));
						this.validateResult.setSuccess(false);
					}
					// Rows flagged for upload are counted. The loop can stop early on a missing
					// document, so rows after it are not counted.
					if (signAttachment.get(k).getBoolean("fxyz_ca_need_upload")) uploadFiles++; // 需要上传
				}
				// At least one file must be marked for upload. Otherwise there is nothing to send
				// for signing.
				if(uploadFiles == 0) { // 没有要上传的附件
					this.addErrorMessage(dataEntities[i],
							String.format("%s：%s，没有需要上传附件！", billType,contractNo));
					this.validateResult.setSuccess(false);
				}
			}else if(SignUtil.IS_QJ_SMART.equals(signMechanism)) { // 电子签
				DynamicObjectCollection signAttachment = bill.getDynamicObjectCollection("fxyz_entry_qj_files");
				if (attachmentData.size() != signAttachment.size()) {
					this.addErrorMessage(dataEntities[i], String.format("%s：%s，签约详情与合同的附件数不一致，请在合同详情页面重新提交！", billType,contractNo));
					this.validateResult.setSuccess(false);
					continue;
				} 
				DynamicObject attachment;
				String signUid;
				String uid;
				boolean isSign;
				int uploadFiles = 0;
				for (int j = 0; j < signAttachment.size(); j++) {
					attachment = signAttachment.get(j).getDynamicObject("fxyz_qj_document");
					if (null == attachment) {
						this.addErrorMessage(dataEntities[i],
								String.format("%s：%s，签约详情的上传附件为空，请在合同详情页面重新提交！", billType,contractNo));
						this.validateResult.setSuccess(false);
						break;
					}
					signUid = attachment.getString("FNUMBER");
					isSign = false;
					for (int k = 0; k < attachmentData.size(); k++) {
						uid = (String) attachmentData.get(k).get("uid");
						if (signUid.equals(uid)) {
							isSign = true;
							break;
						}
					}
					if (!isSign) {
						this.addErrorMessage(dataEntities[i],
								String.format("%s：%s，签约详情与合同的附件不一致，请在合同详情页面重新提交！", billType,contractNo));
						this.validateResult.setSuccess(false);
					}
					// A break on a missing document ends this loop before the count is finished,
					// so the check below only sees rows up to that point.
					if(signAttachment.get(j).getBoolean("fxyz_qj_need_upload")) uploadFiles++; // 需要上传
				}
				if(uploadFiles == 0) { // 没有要上传的附件
					this.addErrorMessage(dataEntities[i],
							String.format("%s：%s，没有需要上传附件！", billType,contractNo));
					this.validateResult.setSuccess(false);
				}
			}
		}
	}

}
