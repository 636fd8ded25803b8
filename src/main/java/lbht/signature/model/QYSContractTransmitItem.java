/*
 * Holds a receiver's mobile and name for one entry of a contract's transmitters list.
 */
package lbht.signature.model;

public class QYSContractTransmitItem {
	private String receiverMobile;
	private String receiverName;
}
