/*
 * Holds the custom-parameter keys that callers set on a seal list to narrow it by mechanism,
 * counterpart, seal type or category.
 */
package lbht.signature.common;

/**
 * @Description 印章的查询过滤对象标识符
 **/
public class SealMechanismConstant {

    public static final String KEY_MECHANISM = "key_mechanism";
    public static final String KEY_COUNTERPART = "key_counterpart";
    public static final String KEY_SEAL_TYPE = "key_seal_type";
    public static final String KEY_SEAL_CATEGORY = "key_seal_category";


}
