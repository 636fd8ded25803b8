/*
 * Holds the custom-parameter keys under which callers pass the signer type and the private flag to
 * action-type pickers.
 */
package lbht.signature.common;

/**
 * @Description 签约手类型的过滤和签署的区分（个人/单位）对象标识符
 **/
public class QYSActionTypeConstant {

    public static final String KEY_SIGNER_TYPE = "key_signer_type";
    public static final String KEY_IS_PRIVATE = "key_is_private";
}
