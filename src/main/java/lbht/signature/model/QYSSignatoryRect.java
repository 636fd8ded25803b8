/*
 * Places an action on a document: the document id, a rect type, and either a page or a keyword
 * with its occurrence index, plus x and y offsets. Setters return this, so a location is built in
 * one chain, and QYSAction holds a list of these. No field is checked against rectType, so the
 * class stores whatever combination is set.
 */
package lbht.signature.model;

public class QYSSignatoryRect {
	private Long documentId;
	private String rectType;
	private Integer page;
	private String keyword;
	private Double offsetX;
	private Double offsetY;
	private Integer keywordIndex;
	

	public QYSSignatoryRect setDocumentId(Long documentId) {
		this.documentId = documentId;
		return this;
	}
	public QYSSignatoryRect setRectType(String rectType) {
		this.rectType = rectType;
		return this;
	}
	public QYSSignatoryRect setPage(Integer page) {
		this.page = page;
		return this;
	}
	public QYSSignatoryRect setKeyword(String keyword) {
		this.keyword = keyword;
		return this;
	}
	public QYSSignatoryRect setOffsetX(Double offsetX) {
		this.offsetX = offsetX;
		return this;
	}
	public QYSSignatoryRect setOffsetY(Double offsetY) {
		this.offsetY = offsetY;
		return this;
	}
	public QYSSignatoryRect setKeywordIndex(Integer keywordIndex) {
		this.keywordIndex = keywordIndex;
		return this;
	}
	public Long getDocumentId() {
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
}
