/*
 * Holds three fixed identifiers as public static final strings that callers share instead of
 * repeating the literals.
 */
package lbht.signature.model;

public class QYSConstantUtil {
	public static final String ID_CUSTOMER_DESIGN = "2950309345303392259"; // 个人设计
	public static final String ID_CUSTOMER_DESIGN_PUBLIC = "2952138776484315267"; // 公共章
	public static final String ID_TWO_COMPANY = "2949144464552050784";
}
