/*
 * Wraps the privately deployed QYS contract-signing HTTP API in static calls that read settings,
 * sign requests and unwrap replies. Every setting getter loads the fxyz_draft app's parameters
 * from the cache for the current request's org, so values follow the org of whoever is logged in.
 * getHeader signs each request with the RSA-decrypted token and secret from
 * getQysHeaderAppTokenSecret plus a timestamp and a nonce. Every API method then sends to getUrl()
 * plus a path with those headers. A reply whose code is the string "0" yields one field of the
 * JSON, and any other code raises QYSException carrying the service's message.
 */
package lbht.signature.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpClientUtils;

import lbht.signature.exception.QYSException;
import lbht.signature.model.QYSContract;
import lbht.signature.model.QYSSignatory;

import org.springframework.util.DigestUtils;

public class QYSPrivateUtils {


    /**
     * 获取qys配置信息
     *
     * @throws Exception
     */
    public static void getAPPSetting() throws Exception {
        // Resolves the app id, then loads its parameter map for the current org; each getter below
        // repeats this same lookup, so each call costs one cache read.
        AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        // The value of fxyz_public_key_file is handed to RSAEncrypt.readKey, and the returned
        // bytes become a String with the platform default charset.
        String publicKey = new String(RSAEncrypt.readKey((String) paramWhole.get("fxyz_public_key_file")));
        // Any failure while reading the key or decrypting the token or secret leaves this method
        // as an exception.
        RSAEncrypt.decryptByPublicKey((String) paramWhole.get("fxyz_qys_token"), publicKey);
        RSAEncrypt.decryptByPublicKey((String) paramWhole.get("fxyz_qys_secret"), publicKey);
    }

    /**
     * 是否私有化部署
     *
     * @return true:私有化部署
     */
    public static Boolean getDeploymentPlatformType() {
        AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        // The value is cast, not parsed: a missing key yields null, and a stored value that is not
        // a Boolean fails with ClassCastException.
        return (Boolean) paramWhole.get("fxyz_is_private_server");
    }

    /**
     * 是否在线签署
     *
     * @return true:在线签署
     */
    public static Boolean getIsOnlineSign() {
        AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        // Null when the parameter is absent, so callers that unbox the result must handle that
        // case.
        return (Boolean) paramWhole.get("fxyz_is_online_sign");
    }

    /**
     * 是否启用印章宝
     *
     * @return true:启用
     */
    public static Boolean getIsUsingQys() {
        AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        return (Boolean) paramWhole.get("fxyz_is_using_qys");
    }

    /**
     * 获取客户定制类型
     *
     * @return 定制类型
     */
    public static String getIdCustomerDesign() {
        AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        // Returned as the raw stored string, or null if it is unset.
        return (String) paramWhole.get("fxyz_qys_type");
    }

    /**
     * 获取印章宝服务器地址
     *
     * @return 服务器地址
     */
    public static String getUrl() {
        AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        // Returned as stored; callers append paths such as "/contract/finish" directly, so a
        // trailing slash in the setting produces a double slash in the joined URL.
        return (String) paramWhole.get("fxyz_qys_url");
    }

    /**
     * 获取印章宝token，secert
     *
     * @return [token, secret]
     * @throws Exception
     */
    public static String[] getQysHeaderAppTokenSecret() throws Exception {
        AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        // Index 0 holds the decrypted token and index 1 the decrypted secret; getHeader relies on
        // that order.
        String publicKey = new String(RSAEncrypt.readKey((String) paramWhole.get("fxyz_public_key_file")));
        return new String[]{RSAEncrypt.decryptByPublicKey((String) paramWhole.get("fxyz_qys_token"), publicKey),
                RSAEncrypt.decryptByPublicKey((String) paramWhole.get("fxyz_qys_secret"), publicKey)
        };
    }

    /**
     * 构建HTTP请求的Header
     *
     * @return 请求头
     * @throws Exception
     */
    public static Map<String, String> getHeader() throws Exception {
        Map<String, String> headers = new HashMap<>();
        // Token and secret are decrypted on every call, so each request rebuilds its headers from
        // the current configuration.
        String[] profile = getQysHeaderAppTokenSecret();
        long timeStamp = System.currentTimeMillis();
        String nonce = UUID.randomUUID().toString();
        // The signature is the lowercase hex MD5 of token, secret, millisecond timestamp and
        // nonce, joined in that order; for example, token "t", secret "s", timestamp 1000 and
        // nonce "n" hash the string "ts1000n". getBytes uses the platform default charset.
        String signature = DigestUtils.md5DigestAsHex((profile[0] + profile[1] + timeStamp + nonce).getBytes());
        // The Boolean is unboxed here, so an unset fxyz_is_private_server throws
        // NullPointerException; true selects the x-qys- header names and false the x-qys-open-
        // names, each carrying the same four values.
        if (getDeploymentPlatformType()) {
            headers.put("x-qys-accesstoken", profile[0]);
            headers.put("x-qys-timestamp", String.valueOf(timeStamp));
            headers.put("x-qys-nonce", nonce);
            headers.put("x-qys-signature", signature);
        } else {
            headers.put("x-qys-open-accesstoken", profile[0]);
            headers.put("x-qys-open-timestamp", String.valueOf(timeStamp));
            headers.put("x-qys-open-nonce", nonce);
            headers.put("x-qys-open-signature", signature);
        }
        return headers;
    }

    /**
     * 上传文件
     *
     * @param documentUrl   上传文件地址
     * @param documentType  文件类型 PDF/DOC/DOCX/DOT/DOTX/WPS/RTF/CEB/CEBX/XML/OFD
     * @param documentTitle 文档标题
     * @return 文件id
     * @throws Exception
     */
    public static Long uploadDocument(String documentUrl, String documentType, String documentTitle) throws Exception {

        String path = "/v2/document/createbyurl";
        Map<String, Object> body = new HashMap<>();
        // 将本地地址替换为外网地址去访问上传文件
        documentUrl = documentUrl.replace("localhost:8080", "203.0.113.10");
        // The request body is a three-key map of url, title and fileType, which postAppJson sends
        // as JSON.
        body.put("url", documentUrl);
        body.put("title", documentTitle);
        body.put("fileType", documentType);
        // getUrl and getHeader run on each call, so every upload reloads the settings and decrypts
        // the credentials again.
        String response = HttpClientUtils.postAppJson(QYSPrivateUtils.getUrl() + path, getHeader(), body);
        JSONObject resultObject = JSONObject.parseObject(response);
        // The code is compared as a string, and fastjson's getString turns a numeric 0 into "0",
        // so that also matches; a missing code gives null and falls through to the exception.
        if ("0".equals(resultObject.getString("code"))) {
            // The id sits under result.documentId, and a reply without result throws
            // NullPointerException here.
            return resultObject.getJSONObject("result").getLong("documentId");
        } else {
            throw new QYSException(resultObject.getString("message"));
        }
    }

    /**
     * 创建空白合同并添加文件
     *
     * @param contract 合同模型 详情可查看QYSContract
     * @return 合同Id
     * @throws Exception
     */
    public static Long createContract(QYSContract contract) throws Exception {
        String path = "/contract/createbycategory";
        // The contract is serialized to JSON and parsed back into a Map so postAppJson receives a
        // plain map body; fastjson leaves null fields out by default, so those are absent from the
        // request.
        String response = HttpClientUtils.postAppJson(QYSPrivateUtils.getUrl() + path, getHeader(), JSONObject.parseObject(JSONObject.toJSONString(contract), Map.class));
        JSONObject resultObject = JSONObject.parseObject(response);
        if ("0".equals(resultObject.getString("code"))) {
            // Unlike uploadDocument, contractId is read from the top level of the reply, not from
            // under result.
            return resultObject.getLong("contractId");
        } else {
            throw new QYSException(resultObject.getString("message"));
        }
    }

    /**
     * 修改签署方以及添加印章事件并获取 签署方签署唯一地址
     *
     * @param contract 合同模型 详情可查看QYSContract
     * @return url
     * @throws Exception
     */
    public static String addSignatureAndShowURL(QYSContract contract) throws Exception {
        String path = "/contract/addsignatories";
        String response = HttpClientUtils.postAppJson(QYSPrivateUtils.getUrl() + path, getHeader(), JSONObject.parseObject(JSONObject.toJSONString(contract), Map.class));
        JSONObject resultObject = JSONObject.parseObject(response);
        if ("0".equals(resultObject.getString("code"))) {
            // pageUrl is nested under result.
            return resultObject.getJSONObject("result").getString("pageUrl");
        } else {
            throw new QYSException(resultObject.getString("message"));
        }
    }

    /**
     * 签署并获取一次性签署url
     *
     * @param signatory 签署方 详情可QYSSignatory
     * @return 签署url
     * @throws Exception
     */
    public static String signAndShowURL(QYSSignatory signatory) throws Exception {
        String path = "/contract/signurl/v2";
        String response = HttpClientUtils.postAppJson(QYSPrivateUtils.getUrl() + path, getHeader(), JSONObject.parseObject(JSONObject.toJSONString(signatory), Map.class));
        JSONObject resultObject = JSONObject.parseObject(response);
        if ("0".equals(resultObject.getString("code"))) {
            // signUrl is read from the top level of the reply.
            return resultObject.getString("signUrl");
        } else {
            throw new QYSException(resultObject.getString("message"));
        }
    }

    /**
     * 签署并给签署方发送短信
     *
     * @param signatory 签署方 详情可QYSSignatory
     * @return 返回信息
     * @throws Exception
     */
    public static String signAndSendMsg(QYSSignatory signatory) throws Exception {
        String path = "/contract/signurl/send/v2";
        String response = HttpClientUtils.postAppJson(QYSPrivateUtils.getUrl() + path, getHeader(), JSONObject.parseObject(JSONObject.toJSONString(signatory), Map.class));
        JSONObject resultObject = JSONObject.parseObject(response);
        if ("0".equals(resultObject.getString("code"))) {
            // On success the service's message text is returned instead of a URL.
            return resultObject.getString("message");
        } else {
            throw new QYSException(resultObject.getString("message"));
        }
    }

    /**
     * 修改签署方以及添加印章事件并给所有签署方发送语音验证码以及短信
     *
     * @param contract 合同模型
     * @return 返回信息
     * @throws Exception
     */
    public static String signAllAndSendMsg(QYSContract contract) throws Exception {
        String path = "/contract/addsignatories";
        // Same endpoint and body as addSignatureAndShowURL; only the returned field differs, the
        // top-level message instead of result.pageUrl.
        String response = HttpClientUtils.postAppJson(QYSPrivateUtils.getUrl() + path, getHeader(), JSONObject.parseObject(JSONObject.toJSONString(contract), Map.class));
        JSONObject resultObject = JSONObject.parseObject(response);
        if ("0".equals(resultObject.getString("code"))) {
            return resultObject.getString("message");
        } else {
            throw new QYSException(resultObject.getString("message"));
        }
    }

    /**
     * 作废合同
     *
     * @param contractId 合同id
     * @return 返回码
     * @throws Exception
     */
    public static int finishContract(Long contractId) throws Exception {
        String path = "/contract/finish";
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("contractId", contractId);
        String response = HttpClientUtils.postAppJson(QYSPrivateUtils.getUrl() + path, getHeader(), requestBody);
        JSONObject resultObject = JSONObject.parseObject(response);
        if ("0".equals(resultObject.getString("code"))) {
            // This is reached only when code is "0", so the returned value is always 0; failures
            // are reported by exception instead.
            return resultObject.getIntValue("code");
        } else {
            throw new QYSException(resultObject.getString("message"));
        }
    }

    /**
     * 下载合同文档
     *
     * @param documentId 文档id
     * @return 文档（地址、内容）
     * @throws Exception
     */
    public static JSONObject getContractDocumentURL(String documentId) throws Exception {
        String path = "/document/download";
        Map<String, Object> body = new HashMap<>();
        body.put("documentId", documentId);
        // Uses HttpClientUtils.get with the documentId map rather than a JSON post.
        String response = HttpClientUtils.get(QYSPrivateUtils.getUrl() + path, getHeader(), body);
        JSONObject resultObject = JSONObject.parseObject(response);
        if ("0".equals(resultObject.getString("code"))) {
            // The document is nested under "result".
            return resultObject.getJSONObject("result");
        } else {
            throw new QYSException(resultObject.getString("message"));
        }
    }

    /**
     * 查询合同详情
     *
     * @param contractId 合同Id
     * @return 合同详情json 详情请访问开发文档
     * @throws Exception
     */
    public static JSONObject getContractDetail(Long contractId) throws Exception {
        String path = "/contract/detail";
        Map<String, Object> body = new HashMap<>();
        body.put("contractId", contractId);
        String response = HttpClientUtils.get(QYSPrivateUtils.getUrl() + path, getHeader(), body);
        JSONObject resultObject = JSONObject.parseObject(response);
        if ("0".equals(resultObject.getString("code"))) {
            // The detail is read from the top-level contract field and is null if the reply lacks
            // it.
            return resultObject.getJSONObject("contract");
        } else {
            throw new QYSException(resultObject.getString("message"));
        }
    }
}
