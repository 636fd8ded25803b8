/*
 * Gathers the inputs for a company authentication request: the applicant as a QYSUser, the company
 * name, register number and legal person, plus a callback URL and page options. Unlike most models
 * here, its setters return void, so calls cannot be chained, and its fields are package-private,
 * so classes in this package can also read and write them directly.
 */
package lbht.signature.model;

public class QYSAuthentication {
	QYSUser applicant;
	String companyName;
	String registerNo;
	String legalPerson;
	String callbackUrl;
	Boolean closeButton; // 是否隐藏关闭按钮
	String modifyFields; // companyName中文名称 | registerNo 统一信用码 | legalPerson 法人姓名
	String lang; // 引导页多语言：zh = 中文; en = 英文; ja = 日文; de = 德文; fr = 法文
	public QYSUser getApplicant() {
		return applicant;
	}
	public void setApplicant(QYSUser applicant) {
		this.applicant = applicant;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getRegisterNo() {
		return registerNo;
	}
	public void setRegisterNo(String registerNo) {
		this.registerNo = registerNo;
	}
	public String getLegalPerson() {
		return legalPerson;
	}
	public void setLegalPerson(String legalPerson) {
		this.legalPerson = legalPerson;
	}
	public String getCallbackUrl() {
		return callbackUrl;
	}
	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}
	/**
	 * Boxed Boolean, so null stands for not set, and unboxing a null value into boolean throws
	 * NullPointerException.
	 */
	public Boolean getCloseButton() {
		return closeButton;
	}
	public void setCloseButton(Boolean closeButton) {
		this.closeButton = closeButton;
	}
	public String getModifyFields() {
		return modifyFields;
	}
	public void setModifyFields(String modifyFields) {
		this.modifyFields = modifyFields;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}	
}
