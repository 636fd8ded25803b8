/*
 * Holds one operator of an action as a name and a contact string, with setters that return the
 * object for chaining; QYSAction keeps a list of these.
 */
package lbht.signature.model;

public class QYSActionOperator {
	private String operatorName;
	private String operatorContact;
	
	public QYSActionOperator setOperatorName(String operatorName) {
		this.operatorName = operatorName;
		return this;
	}
	public QYSActionOperator setOperatorContact(String operatorContact) {
		this.operatorContact = operatorContact;
		return this;
	}
	public String getOperatorName() {
		return operatorName;
	}
	public String getOperatorContact() {
		return operatorContact;
	}
}
