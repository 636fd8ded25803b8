/*
 * Builds a send request for an existing contract: the contract id, an optional business number,
 * the tenant, a stamper rule and the list of QYSStamper placements. Setters return this for
 * chaining and store values without checks.
 */
package lbht.signature.model;

import java.util.List;

public class QYSSend {
	/**
	 * A string here, whereas QYSContract holds contractId as a Long, so a Long id must be turned
	 * into text, for example with String.valueOf, before it is set.
	 */
	private String contractId; // 合同ID
	private String bizId; // 业务号 非必填
	private String tenantName;
	private String stamperRule; // MUST_FORBID 禁止添加盖章方；MUST_ALLOW 必填；OPTIONAL 非必填
	private Boolean locateAllStamperKeywords;
	private List<QYSStamper> stampers;
	
	public QYSSend setContractId(String contractId) {
		this.contractId = contractId;
		return this;
	}
	public QYSSend setBizId(String bizId) {
		this.bizId = bizId;
		return this;
	}
	public QYSSend setTenantName(String tenantName) {
		this.tenantName = tenantName;
		return this;
	}
	/**
	 * Stores any string; the three methods below write the fixed values MUST_FORBID, MUST_ALLOW
	 * and OPTIONAL.
	 */
	public QYSSend setStamperRule(String stamperRule) {
		this.stamperRule = stamperRule;
		return this;
	}
	public QYSSend setStamperRuleMustForbid() {
		this.stamperRule = "MUST_FORBID";
		return this;
	}
	public QYSSend setStamperRuleMustAllow() {
		this.stamperRule = "MUST_ALLOW";
		return this;
	}
	public QYSSend setStamperRuleOptional() {
		this.stamperRule = "OPTIONAL";
		return this;
	}
	public QYSSend setLocateAllStamperKeywords(Boolean locateAllStamperKeywords) {
		this.locateAllStamperKeywords = locateAllStamperKeywords;
		return this;
	}
	public QYSSend setStampers(List<QYSStamper> stampers) {
		this.stampers = stampers;
		return this;
	}
	public String getContractId() {
		return contractId;
	}
	public String getBizId() {
		return bizId;
	}
	public String getTenantName() {
		return tenantName;
	}
	public String getStamperRule() {
		return stamperRule;
	}
	public Boolean getLocateAllStamperKeywords() {
		return locateAllStamperKeywords;
	}
	public List<QYSStamper> getStampers() {
		return stampers;
	}
}
