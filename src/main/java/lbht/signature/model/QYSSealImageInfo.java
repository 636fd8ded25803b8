/*
 * Holds the appearance settings for a seal image, such as style, spec, branch name, foot text,
 * enterprise code, English content and edge width. Every field is a string, edgeWidth included, so
 * numeric values must be formatted by the caller. Setters return void and the fields are
 * package-private.
 */
package lbht.signature.model;

public class QYSSealImageInfo {
	String style;
	String spec;
	String branchName;
	String foot;
	String enterpriseCode;
	String enContent;
	String edgeWidth;
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public String getSpec() {
		return spec;
	}
	public void setSpec(String spec) {
		this.spec = spec;
	}
	public String getBranchName() {
		return branchName;
	}
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}
	public String getFoot() {
		return foot;
	}
	public void setFoot(String foot) {
		this.foot = foot;
	}
	public String getEnterpriseCode() {
		return enterpriseCode;
	}
	public void setEnterpriseCode(String enterpriseCode) {
		this.enterpriseCode = enterpriseCode;
	}
	public String getEnContent() {
		return enContent;
	}
	public void setEnContent(String enContent) {
		this.enContent = enContent;
	}
	public String getEdgeWidth() {
		return edgeWidth;
	}
	public void setEdgeWidth(String edgeWidth) {
		this.edgeWidth = edgeWidth;
	}	
}
