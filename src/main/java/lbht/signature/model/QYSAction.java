/*
 * Describes one action in a signing request as a mutable record with chained setters: each setter
 * stores its argument and returns the same object, so an action can be built in one expression. An
 * action carries its kind, naming and numbering, seal details, the places it applies to as
 * QYSSignatoryRect entries, and its operators as QYSActionOperator entries, and a QYSSignatory
 * holds a list of these. Nothing is validated, and any field left unset stays null.
 */
package lbht.signature.model;

import java.util.List;

public class QYSAction {
	private String type;
	private String name;
	private String actionNo;
	private Integer serialNo;
	private Long sealId;
	private String sealIds;
	private String sealNames;
	private String sealCategoryName;
	private Long sealOwner;
	private List<QYSSignatoryRect> locations;
	private List<QYSActionOperator> actionOperators;
	
	public QYSAction setType(String type) {
		this.type = type;
		return this;
	}
	/**
	 * The four preset methods below each write one fixed value into type, while setType takes any
	 * string, including null, without checking it.
	 */
	public QYSAction setTypeCorporate() {
		this.type = "CORPORATE";
		return this;
	}
	public QYSAction setTypePersonal() {
		this.type = "PERSONAL";
		return this;
	}
	public QYSAction setTypeLP() {
		this.type = "LP";
		return this;
	}
	public QYSAction setTypeAudit() {
		this.type = "AUDIT";
		return this;
	}
	public QYSAction setName(String name) {
		this.name = name;
		return this;
	}
	public QYSAction setActionNo(String actionNo) {
		this.actionNo = actionNo;
		return this;
	}
	public QYSAction setSerialNo(Integer serialNo) {
		this.serialNo = serialNo;
		return this;
	}
	public QYSAction setSealId(Long sealId) {
		this.sealId = sealId;
		return this;
	}
	public QYSAction setSealIds(String sealIds) {
		this.sealIds = sealIds;
		return this;
	}
	public QYSAction setSealNames(String sealNames) {
		this.sealNames = sealNames;
		return this;
	}
	public QYSAction setSealCategoryName(String sealCategoryName) {
		this.sealCategoryName = sealCategoryName;
		return this;
	}
	public QYSAction setSealOwner(Long sealOwner) {
		this.sealOwner = sealOwner;
		return this;
	}
	/**
	 * Both lists are stored by reference, not copied, so later changes to the caller's list show
	 * in this action.
	 */
	public QYSAction setLocations(List<QYSSignatoryRect> locations) {
		this.locations = locations;
		return this;
	}
	public QYSAction setActionOperators(List<QYSActionOperator> actionOperators) {
		this.actionOperators = actionOperators;
		return this;
	}
	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public String getActionNo() {
		return actionNo;
	}
	public Integer getSerialNo() {
		return serialNo;
	}
	public Long getSealId() {
		return sealId;
	}
	public String getSealIds() {
		return sealIds;
	}
	public String getSealNames() {
		return sealNames;
	}
	public String getSealCategoryName() {
		return sealCategoryName;
	}
	public Long getSealOwner() {
		return sealOwner;
	}
	public List<QYSSignatoryRect> getLocations() {
		return locations;
	}
	public List<QYSActionOperator> getActionOperators() {
		return actionOperators;
	}
}
