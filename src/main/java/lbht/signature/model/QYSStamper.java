/*
 * Describes one stamp placement for a send request, the element type of the stampers list in
 * QYSSend. Besides the location fields also found in QYSSignatoryRect, it names the action, the
 * signatory and the seal type, and it stores documentId as a string where QYSSignatoryRect uses a
 * Long. Setters return this for chaining.
 */
package lbht.signature.model;

public class QYSStamper {
	private String documentId;
	private String actionId;
	private String signatoryId;
	/**
	 * Fields are not checked against rectType, so a KEYWORD stamper still keeps any page value
	 * set, and a POS one keeps any keyword.
	 */
	private String rectType; // KEYWORD 关键字盖章；POS 定位盖章
	/**
	 * setType accepts any string; unlike QYSAction, this class has no preset methods for the type
	 * values.
	 */
	private String type; // CORPORATE 企业印章; LP 法定代表人章

	private Integer page;
	private String keyword;
	private Double offsetX;
	private Double offsetY;
	private Integer keywordIndex;
	
	public QYSStamper setDocumentId(String documentId) {
		this.documentId = documentId;
		return this;
	}
	public QYSStamper setRectType(String rectType) {
		this.rectType = rectType;
		return this;
	}
	public QYSStamper setType(String type) {
		this.type = type;
		return this;
	}
	public QYSStamper setPage(Integer page) {
		this.page = page;
		return this;
	}
	public QYSStamper setKeyword(String keyword) {
		this.keyword = keyword;
		return this;
	}
	public QYSStamper setOffsetX(Double offsetX) {
		this.offsetX = offsetX;
		return this;
	}
	public QYSStamper setOffsetY(Double offsetY) {
		this.offsetY = offsetY;
		return this;
	}
	public QYSStamper setKeywordIndex(Integer keywordIndex) {
		this.keywordIndex = keywordIndex;
		return this;
	}
	public QYSStamper setActionId(String actionId) {
		this.actionId = actionId;
		return this;
	}
	public QYSStamper setSignatoryId(String signatoryId) {
		this.signatoryId = signatoryId;
		return this;
	}
	public String getActionId() {
		return actionId;
	}
	public String getSignatoryId() {
		return signatoryId;
	}
	public String getDocumentId() {
		return documentId;
	}
	public String getRectType() {
		return rectType;
	}
	public Integer getPage() {
		return page;
	}
	public String getKeyword() {
		return keyword;
	}
	public Double getOffsetX() {
		return offsetX;
	}
	public Double getOffsetY() {
		return offsetY;
	}
	public Integer getKeywordIndex() {
		return keywordIndex;
	}
	public String getType() {
		return type;
	}
	
}
