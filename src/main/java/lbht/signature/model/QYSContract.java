/*
 * Builds the main request body for a contract: title, numbering, category, documents, timing,
 * creator and tenant, message code, then the signatories and transmitters. Each setter stores its
 * argument and returns this, so a contract is assembled in one chained expression. Nesting runs
 * from the contract to QYSSignatory entries, each with its QYSAction entries, and each action has
 * QYSSignatoryRect locations and QYSActionOperator entries. The object does no checks and copies
 * nothing, and unset fields stay null.
 */
package lbht.signature.model;

import java.util.List;

public class QYSContract {
	private Long contractId; // 标识ID
	private String subject; // 标题
	private String sn; // 合同编号
	private String bizId; // 外部ID
	/**
	 * The category can be given three ways, as categoryId, as categoryName or as a QYSCategory
	 * object; the class keeps all three independently and never reconciles them.
	 */
	private String categoryId; // 合同分类ID

	private String categoryName; // 合同分类名称
	private QYSCategory category;

	/**
	 * Boxed flags, so null means unset and is distinct from false; callers of isSend or isOrdinal
	 * must check for null before unboxing, or a NullPointerException follows.
	 */
	private Boolean send; // 是否发送合同
	private Boolean ordinal; // false代表文件同时签署；true代表文件顺序签署
	/**
	 * Holds document ids only, by reference; the documents themselves are not part of this object.
	 */
	private List<Long> documents; // 文档ID集合
	/**
	 * Stored as a formatted date-time string here, while QYSSignatory keeps its own expireTime as
	 * an Integer; values are not converted between the two.
	 */
	private String expireTime; // 签署时间有效期（同个合同下，同个签署方有效）yyyy-MM-dd HH:mm:ss
	private String endTime; // 签署截止时间

	private String creatorName; // 发起方名称
	private String creatorContact; // 发起方联系方式 手机号或邮箱
	private String tenantName; // 租户名称
	private String signAll; // ONLY_DOWNLOAD=签署后合同下载 SIGN_AND_DOWNLOAD=签署同时合同下载

	private String msgCode; // 消息编码
	private List<QYSSignatory> signatories; // 签署方集合（列表）
	private List<QYSContractTransmitItem> transmitters; // receiverName, receiverMobile

	
	public QYSContract setContractId(Long contractId) {
		this.contractId = contractId;
		return this;
	}
	public QYSContract setSubject(String subject) {
		this.subject = subject;
		return this;
	}
	public QYSContract setSn(String sn) {
		this.sn = sn;
		return this;
	}
	public QYSContract setBizId(String bizId) {
		this.bizId = bizId;
		return this;
	}
	public QYSContract setCategoryId(String categoryId) {
		this.categoryId = categoryId;
		return this;
	}
	public QYSContract setCategoryName(String categoryName) {
		this.categoryName = categoryName;
		return this;
	}
	public QYSContract setOrdinal(Boolean ordinal) {
		this.ordinal = ordinal;
		return this;
	}
	public QYSContract setSend(Boolean send) {
		this.send = send;
		return this;
	}
	public QYSContract setDocuments(List<Long> documents) {
		this.documents = documents;
		return this;
	}
	public QYSContract setExpireTime(String expireTime) {
		this.expireTime = expireTime;
		return this;
	}
	public QYSContract setCreatorName(String creatorName) {
		this.creatorName = creatorName;
		return this;
	}
	public QYSContract setCreatorContact(String creatorContact) {
		this.creatorContact = creatorContact;
		return this;
	}
	public QYSContract setTenantName(String tenantName) {
		this.tenantName = tenantName;
		return this;
	}
	public QYSContract setSignAll(String signAll) {
		this.signAll = signAll;
		return this;
	}
	public QYSContract setMsgCode(String msgCode) {
		this.msgCode = msgCode;
		return this;
	}
	/**
	 * Signatory and transmitter lists are kept as the caller's own list objects, so edits made
	 * after this call still reach the contract.
	 */
	public QYSContract setSignatories(List<QYSSignatory> signatories) {
		this.signatories = signatories;
		return this;
	}
	public QYSContract setTransmitters(List<QYSContractTransmitItem> transmitters) {
		this.transmitters = transmitters;
		return this;
	}
	public QYSContract setCategory(QYSCategory category) {
		this.category = category;
		return this;
	}
	public QYSContract setEndTime(String endTime) {
		this.endTime = endTime;
		return this;
	}
	public String getEndTime() {
		return endTime;
	}
	public QYSCategory getCategory() {
		return category;
	}
	public Long getContractId() {
		return contractId;
	}
	public String getSubject() {
		return subject;
	}
	public String getSn() {
		return sn;
	}
	public String getBizId() {
		return bizId;
	}
	public String getCategoryId() {
		return categoryId;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public Boolean isSend() {
		return send;
	}
	public Boolean isOrdinal() {
		return ordinal;
	}
	public List<Long> getDocuments() {
		return documents;
	}
	public String getExpireTime() {
		return expireTime;
	}
	public String getCreatorName() {
		return creatorName;
	}
	public String getCreatorContact() {
		return creatorContact;
	}
	public String getTenantName() {
		return tenantName;
	}
	public String getSignAll() {
		return signAll;
	}
	public String getMsgCode() {
		return msgCode;
	}
	public List<QYSSignatory> getSignatories() {
		return signatories;
	}
	public List<QYSContractTransmitItem> getTransmitters() {
		return transmitters;
	}
}
