/*
 * Describes one signing party of a contract: its tenant type and name, category, numbering, who
 * receives the request, timing, message code and the list of QYSAction entries it performs.
 * Setters store their argument and return this for chaining, and nothing is validated. A
 * QYSContract holds a list of these.
 */
package lbht.signature.model;

import java.util.List;

public class QYSSignatory {
	private Long contractId;
	private String tenantType; // COMPANY 政企（企业租户）;PERSONAL 个人
	private String tenantName; // 租户名称
	private String categoryId; // 合同分类ID
	private String signatoryNo; // 签署人编号
	private String receiverName; // 接收人姓名
	/**
	 * The receiver object sits beside the flat receiverName and contact fields; the class keeps
	 * them separately, so setting one does not update the other.
	 */
	private QYSReceiver receiver;
	private String contact; // 联系方式 手机号或邮箱
	/**
	 * A string here, while QYSAction keeps its serialNo as an Integer.
	 */
	private String serialNo; // 顺序号
	/**
	 * An Integer here, unlike the formatted string held in QYSContract's expireTime; this class
	 * defines no unit for it.
	 */
	private Integer expireTime; // 签署时间有效期（同个合同下，同个签署方有效）
	private Integer msgCode;
	private List<QYSAction> actions;
	
	/**
	 * Only two fixed tenant types are offered, COMPANY and PERSONAL; there is no free-form setter
	 * for tenantType.
	 */
	public QYSSignatory setTenantTypeCompany() {
		this.tenantType = "COMPANY";
		return this;
	}
	public QYSSignatory setTenantTypePersonal() {
		this.tenantType = "PERSONAL";
		return this;
	}
	public QYSSignatory setTenantName(String tenantName) {
		this.tenantName = tenantName;
		return this;
	}
	public QYSSignatory setCategoryId(String categoryId) {
		this.categoryId = categoryId;
		return this;
	}
	public QYSSignatory setSignatoryNo(String signatoryNo) {
		this.signatoryNo = signatoryNo;
		return this;
	}
	public QYSSignatory setReceiverName(String receiverName) {
		this.receiverName = receiverName;
		return this;
	}

	public QYSSignatory setContact(String contact) {
		this.contact = contact;
		return this;
	}

	public QYSSignatory setSerialNo(String serialNo) {
		this.serialNo = serialNo;
		return this;
	}
	public QYSSignatory setActions(List<QYSAction> actions) {
		this.actions = actions;
		return this;
	}

	public QYSSignatory setContractId(Long contractId) {
		this.contractId = contractId;
		return this;
	}

	public QYSSignatory setExpireTime(Integer expireTime) {
		this.expireTime = expireTime;
		return this;
	}

	public QYSSignatory setMsgCode(Integer msgCode) {
		this.msgCode = msgCode;
		return this;
	}

	public QYSSignatory setReceiver(QYSReceiver receiver) {
		this.receiver = receiver;
		return this;
	}

	public QYSReceiver getReceiver() {
		return receiver;
	}
	public Integer getMsgCode() {
		return msgCode;
	}
	public String getTenantType() {
		return tenantType;
	}
	public String getTenantName() {
		return tenantName;
	}
	public String getCategoryId() {
		return categoryId;
	}
	public String getSignatoryNo() {
		return signatoryNo;
	}
	public String getReceiverName() {
		return receiverName;
	}
	public String getContact() {
		return contact;
	}
	public String getSerialNo() {
		return serialNo;
	}
	public List<QYSAction> getActions() {
		return actions;
	}
	public Long getContractId() {
		return contractId;
	}
	public Integer getExpireTime() {
		return expireTime;
	}
}
