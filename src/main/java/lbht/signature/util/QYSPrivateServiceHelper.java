/*
 * Rebuilds and refreshes the signer entry of a signing-detail form from a contract form, keeping
 * values a user already entered for each signer. saveSignDetail copies header fields. saveSigner
 * first snapshots the existing signer rows into a map keyed by signer code. It then clears the
 * entry, recreates one row per contract party, and refills each row from the snapshot or from
 * party defaults, inserting extra rows for sub-actions. fillAttachments is shared by saveSigner
 * and saveAttachments: it lines each signer's sign-file subentry up with the contract's current
 * attachments, restores saved settings by file id, and otherwise derives keywords from SignUtil's
 * keyword lists. chooseKeywords and copySignatory write onto rows that already exist.
 */
package lbht.signature.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.common.util.ContractAttachmentServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class QYSPrivateServiceHelper {
	
	/**
	 * Fills the header only while the signing detail is in status "A", so details in later
	 * statuses keep their header; note that both the start and the expiry time take
	 * fxyz_delidates.
	 */
	public static void saveSignDetail(IDataModel model, IDataModel signDetailModel) {
		if("A".equals(signDetailModel.getValue("billstatus"))) {
			signDetailModel.setValue("fxyz_bill_type", model.getDataEntityType().getDisplayName().getLocaleValue());
			signDetailModel.setValue("fxyz_draft_bill", model.getDataEntityType().getName());
			signDetailModel.setValue("fxyz_send_org", model.getValue("org"));
			signDetailModel.setValue("fxyz_sign_mechanism", model.getValue("fxyz_sign_mechanism"));
			signDetailModel.setValue("fxyz_subject",model.getValue("fxyz_contractname"));
			signDetailModel.setValue("fxyz_expire_time", model.getValue("fxyz_delidates"));
			signDetailModel.setValue("fxyz_start_time", model.getValue("fxyz_delidates"));
			signDetailModel.setValue("fxyz_end_time", model.getValue("fxyz_delidatee"));
			signDetailModel.setValue("fxyz_contract_no", model.getValue("fxyz_contractno"));
			signDetailModel.setValue("fxyz_contract_fid", model.getDataEntity().getPkValue());
			signDetailModel.setValue("creator", model.getValue("creator"));
		}
	}
	
	/**
	 * Rebuilds the signer entry from the contract's party entry. The earlier signer rows are read
	 * first because deleteEntryData discards them, and their values are then replayed per signer
	 * code.
	 */
	public static void saveSigner(IDataModel model, IDataModel signDetailModel) {
		// The status check reads the contract model, unlike saveSignDetail, which checks the
		// signing detail.
		if("A".equals(model.getValue("billstatus"))) {
			String contractType = model.getDataEntityType().getName();
			// Maps a signer code to that signer's top-level row values; the signer's child rows
			// are kept as a list under "subAction".
			Map<String,Map<String, Object>> inputHistory = new HashMap<>();
			int size = model.getEntryRowCount("fxyz_entryentity");
			int preSize = signDetailModel.getEntryRowCount("fxyz_entry_qys_signer");
			DynamicObjectCollection dynamicObjects = signDetailModel.getEntryEntity("fxyz_entry_qys_signer");
			for (int i = 0; i < preSize; i++) {
				String signerCode = (String)signDetailModel.getValue("fxyz_qys_signer_code",i);
				Map<String,Object> inputContent = inputHistory.get(signerCode);
				if(null == inputContent) {
					inputContent = new HashMap<>();
				}
				long pid = dynamicObjects.get(i).getLong("pid");
				Boolean isMust = (Boolean)signDetailModel.getValue("fxyz_qys_action_must",i);
				DynamicObject actionType = (DynamicObject)signDetailModel.getValue("fxyz_qys_action_type",i);
				// pid 0 marks a top-level row, whose values become the signer's base map. A child
				// row joins the map already stored for the same code; a child with no stored
				// parent goes into a new map that never enters inputHistory.
				if(0L == pid) {
					String receiver = (String)signDetailModel.getValue("fxyz_qys_signer_receiver",i);
					String phone = (String)signDetailModel.getValue("fxyz_qys_signer_phone",i);
					inputContent.put("receiver", receiver);
					inputContent.put("phone", phone);
					inputHistory.put(signerCode, inputContent);
					inputContent.put("isMust", isMust);
					if(null != actionType) {
						inputContent.put("actionType", actionType.getString("number"));
					}
				}else {
					@SuppressWarnings("unchecked")
					List<Map<String,Object>> actions = (List<Map<String, Object>>) inputContent.get("subAction");
					if(null == actions) {
						actions = new ArrayList<>();
						inputContent.put("subAction", actions);
					}
					Map<String,Object> action = new HashMap<>();
					action.put("isMust", isMust);
					if(null != actionType) {
						action.put("actionType", actionType.getString("number"));
					}
					actions.add(action);
					// From here on, the seals and sign files of a child row go into its own action
					// map, not the parent's.
					inputContent = action;
				}
				DynamicObjectCollection collection = (DynamicObjectCollection)signDetailModel.getValue("fxyz_qys_seal",i);
				if(collection.size()>0) {
					// Seals are kept as ids only; fillSignatory reloads them from
					// fxyz_seal_manager.
					Long[] ids = new Long[collection.size()];
					for(int k=0; k < collection.size(); k++) {
						ids[k] = collection.get(k).getDynamicObject("fbasedataid").getLong("id");
					}
					inputContent.put("seal", ids);
				}
				DynamicObjectCollection fileDetail = dynamicObjects.get(i).getDynamicObjectCollection("fxyz_qys_sign_file");
				@SuppressWarnings("unchecked")
				Map<String, Map<String, Object>> signFileMap = (Map<String, Map<String, Object>>) inputContent.get("signFiles");
				if(null == signFileMap) {
					signFileMap = new HashMap<String, Map<String,Object>>();
					inputContent.put("signFiles", signFileMap);
				}
				// Sign-file settings are keyed by the document's file id, so fillAttachments can
				// match them to attachments by id rather than by position.
				for (int j = 0; j < fileDetail.size(); j++) {
					String fileID = String.valueOf(fileDetail.get(j)
							.getDynamicObject("fxyz_qys_sign_document").getString("ffileid"));
					Map<String, Object> locationDetail = signFileMap.get(fileID);
					if(null == locationDetail) {
						locationDetail = new HashMap<String, Object>();
						signFileMap.put(fileID, locationDetail);
					}
					// getValue(field, j, i) reads subentry row j under signer row i.
					locationDetail.put("needUpload", signDetailModel.getValue("fxyz_qys_is_upload",j,i));
					locationDetail.put("keyWord", signDetailModel.getValue("fxyz_qys_sign_key",j,i));
					locationDetail.put("positionX", signDetailModel.getValue("fxyz_qys_file_location_x",j,i));
					locationDetail.put("positionY", signDetailModel.getValue("fxyz_qys_file_location_y",j,i));
					locationDetail.put("page", signDetailModel.getValue("fxyz_qys_file_page",j,i));
					locationDetail.put("index", signDetailModel.getValue("fxyz_qys_file_index",j,i));
					locationDetail.put("type", signDetailModel.getValue("fxyz_qys_sign_type",j,i));
				}
			}
			// The attachments and keyword lists are loaded once, before the entry is cleared, and
			// shared by every fillSignatory call.
			List<Map<String,Object>> attachments = ContractAttachmentServiceHelper.getAttachments(model.getDataEntityType().getName(), model.getValue("id"),"attachmentpanel");
			List<Map<String, String>>[] keyWord = SignUtil.getKeyWord(model.getDataEntityType().getName(), (DynamicObject)model.getValue("fxyz_types"), (DynamicObject)model.getValue("fxyz_template"));
			// After this call, only inputHistory carries the user's earlier input.
			signDetailModel.deleteEntryData("fxyz_entry_qys_signer");
			// Orders "1" and "2" defer subject parties until the others are filled; any other
			// order fills parties in entry order.
			String order = SignUtil.getSignSubsequence(contractType);
			List<Integer> signatories = new ArrayList<Integer>();
			// One row per party is created up front; fillSignatory inserts the sub-action rows
			// later.
			if(0 < size) {
				signDetailModel.batchCreateNewEntryRow("fxyz_entry_qys_signer", size);
			}
			// row is the next free signer row. It drifts from the party index i once subject
			// parties are deferred or sub-action rows are inserted.
			int row = 0;
			for (int i = 0; i < size; i++) {
				DynamicObject partData = (DynamicObject)model.getValue("fxyz_party",i);
				Map<String, Object> fillData = inputHistory.get(partData.getString("fxyz_codes"));
				
				if("1".equals(order) || "2".equals(order)) {
					//按签署顺序时，主体方暂存，待其他签署方填充后再处理
					Boolean isSignatory = partData.getBoolean("fxyz_isthesubject");
					if(isSignatory) {
						signatories.add(i);
						continue;
					}
					fillSignatory(model, signDetailModel, i, fillData, attachments, row, keyWord);
				}else {
					fillSignatory(model, signDetailModel, i, fillData, attachments, row, keyWord);
				}
				// Each party takes its own row plus one per sub-action. For example, a history
				// with two subAction entries advances row by 3, and a missing history advances it
				// by 1.
				row += (fillData == null || fillData.get("subAction") == null) ? 1 : ((List<Map<String,Object>>)fillData.get("subAction")).size() + 1;
			}
			//填充主体方，顺序为"1"时上移至前面
			if("1".equals(order) || "2".equals(order)) {
				// otherRows counts every row written for non-subject parties, sub-action rows
				// included.
				int otherRows = row;
				for (int i = 0; i < signatories.size(); i++) { 
					DynamicObject partData = (DynamicObject)model.getValue("fxyz_party",signatories.get(i));
					DynamicObject counterPartType = (DynamicObject) model.getValue("fxyz_side", signatories.get(i));
					Map<String, Object> history = inputHistory.get(partData.getString("fxyz_codes"));
					if(null == history) {
						history = new HashMap<String, Object>();
						recordHistoryInput(model,signatories.get(i),partData.getString("fxyz_type"), history);
					}
					fillSignatory(partData, counterPartType, history, signDetailModel, row, attachments, keyWord);
					// Only order "1" moves the filled row up, past every row of the non-subject
					// parties, so the subject parties stay in entry order ahead of them.
					if("1".equals(order)) {
						// Each step moves the filled row up one place. With otherRows 3, a subject
						// filled at row 3 passes through 2 and 1 to 0; the next subject, filled at
						// row 4, ends at 1.
						for(int j = 0; j < otherRows; j++) {
							signDetailModel.moveEntryRowUp("fxyz_entry_qys_signer", row - j);
						}
					}
					row += history.get("subAction") == null ? 1 : ((List<Map<String, Object>>)history.get("subAction")).size() + 1;
				}
			}
		}
	}

	/**
	 * Builds default input for a party with no earlier row. It sets no seal, isMust or signFiles,
	 * so fillAttachments derives keywords for every file of that signer.
	 */
	private static void recordHistoryInput(IDataModel model, int i, String partType, Map<String,Object> history) {
		String receiver = (String)model.getValue("fxyz_legal",i);
		String phone = (String)model.getValue("fxyz_phone",i);
		history.put("receiver", receiver);
		history.put("phone", phone);
		if("0".equals(partType)) {
			history.put("actionType", "PERSONAL");
		}else {
			if(SignUtil.isQYSPrivate()) {
				history.put("actionType", "CORPORATE");
			}else {
				history.put("actionType", "COMPANY");
			}
		}
	}

	/**
	 * Reads the party and side from contract party row i, and falls back to defaults when the
	 * signer code had no earlier input.
	 */
	private static void fillSignatory(IDataModel model, IDataModel signDetailModel, int i, Map<String, Object> history, 
			List<Map<String, Object>> attachments, int row, List<Map<String, String>>[] keywords) {
		DynamicObject partData = (DynamicObject)model.getValue("fxyz_party",i);
		DynamicObject counterPartType = (DynamicObject) model.getValue("fxyz_side", i);
		if(null == history) {
			history = new HashMap<String, Object>();
			//无历史输入时记录签署方默认信息
			recordHistoryInput(model, i, partData.getString("fxyz_type"), history);
		}
		fillSignatory(partData, counterPartType, history, signDetailModel, row, attachments, keywords);
	}
	
	/**
	 * Writes one signer row, then inserts one more row per sub-action in history, each filled
	 * recursively with the same party data. The signer type is only ever PERSONAL or COMPANY, even
	 * when the action type is CORPORATE.
	 */
	private static void fillSignatory(DynamicObject data, DynamicObject counterPartType, Map<String, Object> history, 
			IDataModel signDetailModel, int row, List<Map<String, Object>> attachments, List<Map<String, String>>[] keywords) {
		signDetailModel.setValue("fxyz_qys_signer_name", data.getString("name"), row);
		signDetailModel.setValue("fxyz_qys_is_mainbody", data.getBoolean("fxyz_isthesubject"), row);
		signDetailModel.setValue("fxyz_qys_signer_code", data.getString("fxyz_codes"), row);
		signDetailModel.setValue("fxyz_qys_signer_type", "0".equals(data.getString("fxyz_type")) ? "PERSONAL" : "COMPANY", row);
		signDetailModel.setValue("fxyz_counterpart_type", counterPartType, row);
		if(null == history) {
			history = new HashMap<String, Object>();
		}
		signDetailModel.setValue("fxyz_qys_signer_receiver", history.get("receiver"), row);
		signDetailModel.setValue("fxyz_qys_signer_phone", history.get("phone"), row);
		signDetailModel.setValue("fxyz_qys_action_must", history.get("isMust"), row);
		// Each stored seal id is reloaded as a fxyz_seal_manager object; the field is set only
		// when at least one id was stored.
		if(null != history.get("seal")) {
			Long[] ids = (Long[])history.get("seal");
			DynamicObjectCollection collection = new DynamicObjectCollection();
			for (Long id : ids) {
				collection.add(BusinessDataServiceHelper.loadSingle(id, "fxyz_seal_manager"));
			}
			if(!collection.isEmpty()) {
				signDetailModel.setValue("fxyz_qys_seal", collection, row);
			}
		}
		String actionType = (String)history.get("actionType");
		// The action type is kept as its number and looked up in fxyz_qys_action_type to get the
		// base-data object the field holds.
		if(!StringUtils.isEmpty(actionType)) {
			signDetailModel.setValue("fxyz_qys_action_type", BusinessDataServiceHelper.loadSingle("fxyz_qys_action_type", "number,name,id", 
					new QFilter[] {new QFilter("number", "=", actionType)}), row);
		}
		// Attachments are filled before any sub-action row is inserted, so row still points at
		// this signer's row here.
		fillAttachments(history, signDetailModel, row, attachments, keywords);
		@SuppressWarnings("unchecked")
		List<Map<String,Object>> actions = (List<Map<String, Object>>) history.get("subAction");
		if(null != actions) {
			// Each inserted row takes receiver and phone from the parent history. Action maps
			// built by saveSigner carry no subAction key, so the recursion goes only one level
			// deep.
			for (int i=0;i<actions.size();i++) {
				int actionRow = signDetailModel.insertEntryRow("fxyz_entry_qys_signer", row);
				actions.get(i).put("receiver", history.get("receiver"));
				actions.get(i).put("phone", history.get("phone"));
				fillSignatory(data, counterPartType, actions.get(i), signDetailModel, actionRow, attachments, keywords);
			}
		}
	}
	
	/**
	 * Re-syncs every existing signer row with the contract's current attachments. Each row's
	 * sign-file values are captured by file id and passed as history, so fillAttachments keeps
	 * them for attachments still present and derives defaults for new ones.
	 */
	public static void saveAttachments(IDataModel dataModel, IDataModel signDetailModel, List<Map<String, String>>[] keywords) {
		int size = signDetailModel.getEntryRowCount("fxyz_entry_qys_signer");
		List<Map<String,Object>> attachments = ContractAttachmentServiceHelper.getAttachments(dataModel.getDataEntityType().getName(), dataModel.getValue("id"),"attachmentpanel");
		DynamicObjectCollection dynamicObjects = signDetailModel.getEntryEntity("fxyz_entry_qys_signer");
		for (int i = 0; i < size; i++) {
			Map<String, Object> history = new HashMap<>();
			DynamicObjectCollection fileDetail = dynamicObjects.get(i).getDynamicObjectCollection("fxyz_qys_sign_file");
			Map<String, Map<String, Object>> signFileMap = new HashMap<String, Map<String,Object>>();
			for (int j = 0; j < fileDetail.size(); j++) {
				String fileID = String.valueOf(fileDetail.get(j)
						.getDynamicObject("fxyz_qys_sign_document").getString("ffileid"));
				// Each file gets a fresh map, so if two subentry rows of one signer share a file
				// id, the later row's values win.
				signFileMap.put(fileID, new HashMap<String, Object>());
				signFileMap.get(fileID).put("needUpload", signDetailModel.getValue("fxyz_qys_is_upload",j,i));
				signFileMap.get(fileID).put("keyWord", signDetailModel.getValue("fxyz_qys_sign_key",j,i));
				signFileMap.get(fileID).put("positionX", signDetailModel.getValue("fxyz_qys_file_location_x",j,i));
				signFileMap.get(fileID).put("positionY", signDetailModel.getValue("fxyz_qys_file_location_y",j,i));
				signFileMap.get(fileID).put("page", signDetailModel.getValue("fxyz_qys_file_page",j,i));
				signFileMap.get(fileID).put("index", signDetailModel.getValue("fxyz_qys_file_index",j,i));
				signFileMap.get(fileID).put("type", signDetailModel.getValue("fxyz_qys_sign_type",j,i));
			}
			history.put("signFiles", signFileMap);
			fillAttachments(history, signDetailModel, i, attachments, keywords);
		}
	}

	/**
	 * Aligns signer row's sign-file subentry with attachments by position: subentry row i becomes
	 * attachment i, and surplus rows are removed at the end.
	 */
	private static void fillAttachments(Map<String, Object> history, IDataModel signDetailModel, int row, List<Map<String,Object>> attachments, List<Map<String, String>>[] keywords) {
		DynamicObjectCollection fileCollection = 
				signDetailModel.getEntryEntity("fxyz_entry_qys_signer").get(row).getDynamicObjectCollection("fxyz_qys_sign_file");
		// Maps the counterpart name to the key used in the keyword maps: the party A to D labels
		// become "a" to "d", and any other name is used unchanged.
		String counterpartType = ((DynamicObject)signDetailModel.getValue("fxyz_counterpart_type",row)).getString("name");
		switch (counterpartType) {
		case "甲方":
			counterpartType = "a";
			break;
		case "乙方":
			counterpartType = "b";
			break;
		case "丙方":
			counterpartType = "c";
			break;
		case "丁方":
			counterpartType = "d";
			break;

		default:
			break;
		}
		String counterpartName = (String)signDetailModel.getValue("fxyz_qys_signer_name",row);
		for (int i = 0; i < attachments.size(); i++) {
			String fFileId = (String)attachments.get(i).get("FFileId");
			Long attPkId = (Long)attachments.get(i).get("attPkId");
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> signFiles = (Map<String, Map<String, Object>>) history.get("signFiles");
			Map<String, Object> signFileDetail = null;
			//新增附件
			if(i >= fileCollection.size()) {
				fileCollection.addNew();
			}
			if(i < fileCollection.size()) {
				// Every file is first marked for upload and pointed at the attachment's pk; saved
				// settings below may override the flag.
				signDetailModel.setValue("fxyz_qys_is_upload", true, i, row);
				signDetailModel.setValue("fxyz_qys_sign_document", attPkId, i, row);
			}
			// Defaults are derived only when no settings were saved for this file id.
			// signFileDetail is assigned inside the condition and used again below.
			if(null == signFiles || null == (signFileDetail = signFiles.get(fFileId))) {
				// A template attachment uses only the first map of keywords[0] when that list is
				// non-empty, otherwise keywords[1]. Each keyword has "$$" replaced by the signer
				// name, so "$$" with signer "Signer1" becomes "Signer1".
				if(null != keywords[0] && SignUtil.isAttachmentFromTemplate(attachments.get(i))) {
					//使用模板关键字
					List<Map<String, String>> keyword = keywords[0];
					if(keyword.size()>0) {
						String word = keyword.get(0).get(counterpartType).replace("$$", counterpartName);
						signDetailModel.setValue("fxyz_qys_sign_key", word, i, row);
					}else {
						keyword = keywords[1];
						// Every map writes the same field, so only the last map's keyword remains.
						for(int j = 0; j < keyword.size(); j++) {
							String word = keyword.get(j).get(counterpartType).replace("$$", counterpartName);
							signDetailModel.setValue("fxyz_qys_sign_key", word, i, row);
						}
					}
				}else {
					//使用默认关键字
					List<Map<String, String>> keyword = keywords[1];
					for(int j = 0; j < keyword.size(); j++) {
						String word = keyword.get(j).get(counterpartType).replace("$$", counterpartName);
						signDetailModel.setValue("fxyz_qys_sign_key", word, i, row);
					}
				}
				String signerType = (String)signDetailModel.getValue("fxyz_qys_signer_type",row);
				if(!StringUtils.isEmpty(signerType)) {
					// The sign type follows the signer type: COMPANY gives SEAL_CORPORATE, and any
					// other non-empty value gives SEAL_PERSONAL.
					String signType = "COMPANY".equals(signerType)? "SEAL_CORPORATE":"SEAL_PERSONAL";
					signDetailModel.setValue("fxyz_qys_sign_type", signType, i, row);
				}
			}
			// Saved settings are restored field by field; a null saved value leaves the default
			// set above, such as the upload flag true.
			if(null != signFileDetail) {
				if(null != signFileDetail.get("needUpload")) {
					signDetailModel.setValue("fxyz_qys_is_upload", signFileDetail.get("needUpload"), i, row);
				}
				if(null != signFileDetail.get("keyWord")) {
					signDetailModel.setValue("fxyz_qys_sign_key", signFileDetail.get("keyWord"), i, row);
				}
				if(null != signFileDetail.get("positionX")) {
					signDetailModel.setValue("fxyz_qys_file_location_x", signFileDetail.get("positionX"), i, row);
				}
				if(null != signFileDetail.get("positionY")) {
					signDetailModel.setValue("fxyz_qys_file_location_y", signFileDetail.get("positionY"), i, row);
				}
				if(null != signFileDetail.get("page")) {
					signDetailModel.setValue("fxyz_qys_file_page", signFileDetail.get("page"), i, row);
				}
				if(null != signFileDetail.get("index")) {
					signDetailModel.setValue("fxyz_qys_file_index", signFileDetail.get("index"), i, row);
				}
				if(null != signFileDetail.get("type")) {
					signDetailModel.setValue("fxyz_qys_sign_type", signFileDetail.get("type"), i, row);
				}
			}
		}
		//移除多余的附件行
		for (int i = fileCollection.size() - 1; i >= attachments.size(); i--) {
			// Removing from the end keeps the lower indices valid. With 5 rows and 3 attachments,
			// rows 4 and 3 are removed.
			fileCollection.remove(i);
		}
	}
	
	/**
	 * Sets the keyword of every sign file on top-level signer rows (pid 0), looking it up by the
	 * document's id and then by the counterpart name as stored, without the "a" to "d" mapping
	 * that fillAttachments applies; "$$" becomes the signer name. Child rows keep their keywords.
	 * Values are set on the data objects directly rather than through setValue.
	 */
	public static void chooseKeywords(IDataModel signDetailModel,Map<Long, Map<String, String>> keywords) {
		int size = signDetailModel.getEntryRowCount("fxyz_entry_qys_signer");
		DynamicObjectCollection dynamicObjects = signDetailModel.getEntryEntity("fxyz_entry_qys_signer");
		for (int i = 0; i < size; i++) {
			String counterpartType = dynamicObjects.get(i).getDynamicObject("fxyz_counterpart_type").getString("name");
			String counterpartName = dynamicObjects.get(i).getString("fxyz_qys_signer_name");
			DynamicObjectCollection collection = dynamicObjects.get(i).getDynamicObjectCollection("fxyz_qys_sign_file");
			if(0L == dynamicObjects.get(i).getLong("pid")) {
				for (int j = 0; j < collection.size(); j++) {
					Long attId = collection.get(j).getDynamicObject("fxyz_qys_sign_document")
							.getLong("id");
					collection.get(j).set("fxyz_qys_sign_key",keywords.get(attId).get(counterpartType).replace("$$", counterpartName));
				}
			}
		}
	}
	
	/**
	 * Copies one signer's identity, contact and sign-file list into row. For each file, only the
	 * upload flag and document are copied; keywords, positions, sign type, seals, isMust and
	 * action type are not.
	 */
	public static void copySignatory(DynamicObject data,IDataModel signDetailModel,int row) {
		signDetailModel.setValue("fxyz_qys_signer_name", data.getString("fxyz_qys_signer_name"), row);
		signDetailModel.setValue("fxyz_qys_is_mainbody", data.getBoolean("fxyz_qys_is_mainbody"), row);
		signDetailModel.setValue("fxyz_qys_signer_code", data.getString("fxyz_qys_signer_code"), row);
		signDetailModel.setValue("fxyz_qys_signer_type", data.getString("fxyz_qys_signer_type"), row);
		signDetailModel.setValue("fxyz_counterpart_type", data.get("fxyz_counterpart_type"), row);
		signDetailModel.setValue("fxyz_qys_signer_receiver", data.getString("fxyz_qys_signer_receiver"), row);
		signDetailModel.setValue("fxyz_qys_signer_phone", data.getString("fxyz_qys_signer_phone"), row);
		DynamicObjectCollection signFiles = data.getDynamicObjectCollection("fxyz_qys_sign_file");
		// batchCreateNewEntryRow names no parent row here, while the values below are written at
		// subentry index i under row.
		signDetailModel.batchCreateNewEntryRow("fxyz_qys_sign_file", signFiles.size());
		for (int i = 0; i < signFiles.size(); i++) {
			signDetailModel.setValue("fxyz_qys_is_upload", signFiles.get(i).get("fxyz_qys_is_upload"), i, row);
			signDetailModel.setValue("fxyz_qys_sign_document", signFiles.get(i).get("fxyz_qys_sign_document"), i, row);
		}
	}
}
