/*
 * Reads signing switches from the fxyz_draft app's parameters for the current org, and answers
 * questions about contract types, PDF attachments and e-sign keywords through the platform's query
 * services. Each is* switch method reloads the whole parameter map through getSystemParam and
 * combines Boolean flags from it. The contract-type lookups fall back to an enabled
 * fxyz_changemodel record: when a bill has no contract type of its own, they follow that record
 * from the change bill to its source bill. getKeyWord gathers keyword entries level by level into
 * a two-slot array that callers read by index.
 */
package lbht.signature.util;

import com.spire.pdf.PdfDocument;
import com.spire.pdf.PdfPageBase;
import com.spire.pdf.general.find.PdfTextFindCollection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 签约常用工具类
 */
public class SignUtil {
	/**
	 * Codes for signing mechanisms; the submit validator compares a bill's fxyz_sign_mechanism
	 * against IS_OFFLINE, so that value must match what bills store.
	 */
	public static String IS_QJ_SMART = "QJ"; 
	public static String IS_QYS_PRIVATE = "QYS_PRIVATE";
	public static String IS_QYS = "QYS";
	public static String IS_QYS_PUBLIC = "QYS_PUBLIC";
	public static String IS_OFFLINE = "OFFLINE";
	public static String IS_BJCA = "BJCA";
	public static String IS_FDD = "FDD";
	

	/**
	 * 获取系统参数
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getSystemParam() {
		// 获取应用ID
		AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
		// Parameters are scoped by this app id plus the org of the current request, so the same
		// flag can differ between orgs.
		String appId = appInfo.getId();
		// 获取系统参数
		AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        @SuppressWarnings("deprecation")
		Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        return paramWhole;
	}
	
	/**
	 * 是否启用智能印章（QJ）
	 * @return
	 */
	public static boolean isQJSmartSeal(){
		Map<String, Object> paramWhole = getSystemParam();
		// True only when both flags are true; && stops at the first false one, and every flag it
		// reads is cast to Boolean and unboxed.
		return ((Boolean) paramWhole.get("fxyz_is_smart_seal")) && ((Boolean) paramWhole.get("fxyz_is_using_qj"));
	}
	
	/**
	 * 是否启用在线签约（QYS）
	 * @return
	 */
	public static boolean isUsingOnlineSign(){
		Map<String, Object> paramWhole = getSystemParam();
		return ((Boolean) paramWhole.get("fxyz_is_online_sign")) && ((Boolean) paramWhole.get("fxyz_is_using_qys"));
	}
	
	/**
	 * 启用在线签约（QYS），且使用私有服务器
	 * @return
	 */
	public static boolean isQYSPrivate(){
		Map<String, Object> paramWhole = getSystemParam();
		// Private and public differ only in fxyz_is_private_server, so when online signing and QYS
		// are both on, exactly one of isQYSPrivate and isQYSPublic is true.
		return ((Boolean) paramWhole.get("fxyz_is_online_sign")) && ((Boolean) paramWhole.get("fxyz_is_using_qys")) && ((Boolean) paramWhole.get("fxyz_is_private_server"));
	}
	
	/**
	 * 启用在线签约（QYS），且使用公有服务器
	 * @return
	 */
	public static boolean isQYSPublic(){
		Map<String, Object> paramWhole = getSystemParam();
		return ((Boolean) paramWhole.get("fxyz_is_online_sign")) && ((Boolean) paramWhole.get("fxyz_is_using_qys")) && !((Boolean) paramWhole.get("fxyz_is_private_server"));
	}
	
	/**
	 * 是否为签约合同，或其启用的变更单对应的源单为签约合同
	 * @return true/false
	 */
	public static boolean isContainsContract(String billMetaNumber) {
		// First checks whether a contract type is configured directly for this bill's metadata
		// number.
		boolean exists = QueryServiceHelper.exists("fxyz_contracttype", new QFilter[]{ new QFilter("fxyz_metadatacode.number", "=", billMetaNumber) });
		if (!exists) {
			// 查询变更单
			QFilter qFilter = new QFilter("fxyz_xbill", "=", billMetaNumber).and(new QFilter("fxyz_enable", "=", "1"));
			// Otherwise looks for an enabled change model whose change bill is this one; when none
			// is found the answer stays false.
			DynamicObject changeModel = QueryServiceHelper.queryOne("fxyz_changemodel", "fxyz_srcbill,fxyz_xbill", qFilter.toArray());
			if (null != changeModel) {
				// 继续查询合同
				exists = QueryServiceHelper.exists("fxyz_contracttype", new QFilter[]{ new QFilter("fxyz_metadatacode.number", "=", changeModel.getString("fxyz_srcbill")) });
			}
		}
		return exists;
	}
	
	/**
	 * 检查是否存在变更单，并获取签约顺序
	 * @param contractType
	 * @return
	 */
	public static String getSignSubsequence(String contractType) {
		// Returned when the contract type on the direct path cannot be loaded.
		String order = "3";
		// 查询合同单对应的变更单
		QFilter qFilter = new QFilter("fxyz_xbill", "=", contractType).and(new QFilter("fxyz_enable", "=", "1"));
		DynamicObject changemodel = QueryServiceHelper.queryOne("fxyz_changemodel", "fxyz_srcbill,fxyz_xbill", qFilter.toArray());
		// A change bill takes its sequence from its source bill's contract type, so a change signs
		// in the same order as the original contract.
		if (null != changemodel) {
			// 查询签约顺序
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fxyz_contracttype","fxyz_sign_sequence", 
					new QFilter[] {new QFilter("fxyz_metadatacode.number","=", changemodel.getString("fxyz_srcbill"))});
			order = dynamicObject.getString("fxyz_sign_sequence");
		} else {
			// Only this branch catches failures: if no contract type matches and reading it
			// throws, the exception is printed and "3" is returned.
			try {
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fxyz_contracttype","fxyz_sign_sequence", 
						new QFilter[] {new QFilter("fxyz_metadatacode.number","=",contractType)});
				order = dynamicObject.getString("fxyz_sign_sequence");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return order;
	}
	
	/** PDF是否包含关键字
	 * @param fFileId
	 * @param keyWord
	 * @return
	 */
	public static boolean isPDFContainKeyWord(String fFileId, String keyWord) {
		// An empty or null keyword counts as found, and the file is then never opened.
		if (StringUtils.isEmpty(keyWord)) {
			return true;
		}
		PdfDocument document = new PdfDocument(); 
		InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fFileId);
		boolean searchKeySuccess = false;
		try {
			document.loadFromStream(inputStream);
			// 遍历每页
			int pages = document.getPages().getCount();
			// Pages are searched in order and the loop stops at the first page with any match, so
			// a hit on page 1 of a 50-page file searches no further pages.
			for (int i = 0; i < pages; i++) {
			    PdfPageBase page = document.getPages().get(i);
			    PdfTextFindCollection collection = page.findText(keyWord,false);
			    if (collection!=null && collection.getFinds()!=null && collection.getFinds().length>0){
			    	searchKeySuccess = true;
					break;
			    }
			}
		} finally {
			// Runs even when loading fails; close errors are swallowed so they cannot replace the
			// result or a load exception.
			try { document.close(); inputStream.close();} catch (Exception e) {}
		}
		return searchKeySuccess;
	}
	
	/**
	 * 附件 是否由合同模板转换生成
	 * @param data
	 * @return {true: 合同模板转换生成； false: 其他}
	 */
	public static boolean isAttachmentFromTemplate(Map<String, Object> data) {
		String uid = (String) data.get("uid");
		String fFileId = (String) data.get("FFileId");
		String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fFileId);
		// Either marker is enough: a uid such as lbht-upload-abc returns true whatever the stored
		// path is.
		if (uid.startsWith("lbht-upload-") || realPath.contains("lbht_contbilldoc")) { // 标识合同模板转换来
			return true;
		}
		return false;
	}
	
	/**
	 * 查询关键字
	 * keyword[0]：模板关键字、keyword[1]：合同、业务类型、总体
	 * @param contractType 合同类型代码
	 * @param businessType 业务类型
	 * @param template 模板
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>>[] getKeyWord(String contractType, DynamicObject businessType, DynamicObject template) {
		// Slot 0 holds template-level entries and stays null when no template is given; slot 1
		// collects business, contract and overall entries, in that order.
		List<Map<String, String>>[] keywords = new ArrayList[2]; // 注意初始化大小
		keywords[0] = null; // 注意赋值顺序
		keywords[1] = new ArrayList<>();
		
		QFilter contractTypeFilter = new QFilter("fxyz_contract_type.fxyz_metadatacode.number", "=", contractType);
		// 业务类型
		QFilter businessTypeFilter = null;
		if (null != businessType) {
			businessTypeFilter = new QFilter("fxyz_business_type.id", "=", businessType.getLong("id"));
		}
		// 模板
		QFilter templateFilter = null;
		if (null != template) {
		keywords[0] = new ArrayList<>();
		templateFilter = new QFilter("fxyz_template.id", "=", template.getLong("id"));
		}
				
		// Runs levels 4, 3, 2 and 1 once each (level 4 only with a template). Each level queries
		// only records whose fxyz_type matches that level.
		int level = 4; // 第四级[模板]、第三级[业务类型]、第二级[合同]、第一级[总体]
		// continue inside a do-while jumps to the --level test, so without a template the loop
		// moves straight to level 3.
		do {
			if (level == 4 && null == templateFilter) continue;
			QFilter qFilter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
			// Cases fall through: level 4 adds the template, business type and contract type
			// filters, level 3 adds business type and contract type, level 2 adds only contract
			// type, and level 1 adds none.
			switch (level) {
				case 4:
				{ if (null != templateFilter) qFilter.and(templateFilter);} // 注意必须判空
				
				case 3:
				{ if (null != businessTypeFilter) qFilter.and(businessTypeFilter);} // 注意必须判空

				case 2:
				{ qFilter.and(contractTypeFilter); }
			}
			switch (level) {
				case 1:
				{ qFilter.and("fxyz_type", "=", "OVERALL");break;}
				case 2:
				{ qFilter.and("fxyz_type", "=", "CONTRACT");break;}
				case 3:
				{ qFilter.and("fxyz_type", "=", "BUSINESS");break;}
				case 4:
				{ qFilter.and("fxyz_type", "=", "TEMPLATE");break;}
			}
			// Only one matching keyword record is loaded per level; each of its entry rows becomes
			// a map with keys a to d.
			if (QueryServiceHelper.exists("fxyz_esign_keyword", qFilter.toArray())) { // 存在关键字则读取
				DynamicObject keyWordData = BusinessDataServiceHelper.loadSingle("fxyz_esign_keyword", 
						"fxyz_entry_keyword.fxyz_keyword_a,fxyz_entry_keyword.fxyz_keyword_b,fxyz_entry_keyword.fxyz_keyword_c,fxyz_entry_keyword.fxyz_keyword_d", qFilter.toArray());
				DynamicObjectCollection collection = keyWordData.getDynamicObjectCollection("fxyz_entry_keyword");
				for (int i = 0; i < collection.size(); i++) {
					Map<String, String> keyword = new HashMap<>();
					keyword.put("a", collection.get(i).getString("fxyz_keyword_a"));
					keyword.put("b", collection.get(i).getString("fxyz_keyword_b"));
					keyword.put("c", collection.get(i).getString("fxyz_keyword_c"));
					keyword.put("d", collection.get(i).getString("fxyz_keyword_d"));
					if(level == 4) {
						keywords[0].add(keyword);
					} else {
						keywords[1].add(keyword);
					}
				}
			}
		} while (--level > 0);
		
		return keywords;
	}
	
}
