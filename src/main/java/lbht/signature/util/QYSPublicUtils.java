/*
 * Wraps a remote contract-signing HTTP API in static calls, with no fields and no state kept
 * between calls. Each endpoint method joins the base URL from getUrl with its path and builds
 * fresh headers through getHeader. It then sends a JSON body, a multipart form or a GET query map
 * through HttpClientUtils and parses the reply with fastjson. When the reply's "code" is "0" it
 * returns one part of the reply; otherwise it throws QYSException carrying the server's "message".
 * Every setting is read again on each call from the app parameters for the app "fxyz_draft" and
 * the current request's org.
 */
package lbht.signature.util;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpClientUtils;

import lbht.signature.exception.QYSException;
import lbht.signature.model.QYSAuthentication;
import lbht.signature.model.QYSContract;
import lbht.signature.model.QYSSend;
import lbht.signature.model.QYSSignatory;

import org.springframework.util.DigestUtils;

public class QYSPublicUtils {
    /**
     * Loads the same parameters, reads the key and decrypts the token and the secret, then
     * discards both results. Its only visible effect is that an unreadable key file or an
     * undecodable stored value comes out of it as an exception.
     */
    static public void getAPPSetting() throws Exception {
        // Parameters are keyed by app id plus the org of the current RequestContext, so callers in
        // different orgs can get different settings from the same code.
        AppInfo appInfo= AppMetadataCache.getAppInfo("fxyz_draft");
        String appId=appInfo.getId();
        AppParam apm=new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
         // The key bytes become a String through the platform default charset, which only
         // round-trips if the key file is plain text in that charset.
         String publicKey = new String(RSAEncrypt.readKey((String) paramWhole.get("fxyz_public_key_file")));
         RSAEncrypt.decryptByPublicKey((String) paramWhole.get("fxyz_qys_token"),publicKey);
         RSAEncrypt.decryptByPublicKey((String) paramWhole.get("fxyz_qys_secret"),publicKey);
    }

    /**
     * 部署方式
     * true:私有部署
     */
     static  public Boolean  getDeploymentPlatformType( ){
         AppInfo appInfo= AppMetadataCache.getAppInfo("fxyz_draft");
         String appId=appInfo.getId();
         AppParam apm=new AppParam();
         apm.setAppId(appId);
         apm.setOrgId(RequestContext.get().getOrgId());
         Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
         // Returns null when the parameter is unset, and getHeader unboxes this value in an if, so
         // this setting must be present before any API call.
         return (Boolean) paramWhole.get("fxyz_is_private_server");
    }

    /**
     * true:在线签署
     */
      static public  Boolean getIsOnlineSign(){
          AppInfo appInfo= AppMetadataCache.getAppInfo("fxyz_draft");
          String appId=appInfo.getId();
          AppParam apm=new AppParam();
          apm.setAppId(appId);
          apm.setOrgId(RequestContext.get().getOrgId());
          Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
          // Like the other Boolean getters, this is a plain cast of the cached value, so an unset
          // parameter comes back as null rather than false.
          return (Boolean) paramWhole.get("fxyz_is_online_sign");

     }
    /**
     * true:使用契约锁
     */
     static public  Boolean getIsUsingQys(){
         AppInfo appInfo= AppMetadataCache.getAppInfo("fxyz_draft");
         String appId=appInfo.getId();
         AppParam apm=new AppParam();
         apm.setAppId(appId);
         apm.setOrgId(RequestContext.get().getOrgId());
         Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
         // Returns null when the parameter is unset, so callers that unbox it need the parameter
         // configured.
         return (Boolean) paramWhole.get("fxyz_is_using_qys");
     }
     /**
      * 0--自定义流程
     * 1--模板流程
     * 2--优享版流程
      * */
     static public  String getIdCustomerDesign(){
         AppInfo appInfo= AppMetadataCache.getAppInfo("fxyz_draft");
         String appId=appInfo.getId();
         AppParam apm=new AppParam();
         apm.setAppId(appId);
         apm.setOrgId(RequestContext.get().getOrgId());
         Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
         // The value is returned as stored, one of the codes listed above; nothing here checks the
         // range.
         return (String) paramWhole.get("fxyz_qys_type");
     }
     static public  String getUrl(){
         AppInfo appInfo= AppMetadataCache.getAppInfo("fxyz_draft");
         String appId=appInfo.getId();
         AppParam apm=new AppParam();
         apm.setAppId(appId);
         apm.setOrgId(RequestContext.get().getOrgId());
         Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
         // Each endpoint path begins with "/" and is appended directly to this value, so a stored
         // URL ending in "/" yields a double slash in every request.
         return (String) paramWhole.get("fxyz_qys_url");
     }
    /**
     * Returns the decrypted pair in a fixed order, token at index 0 and secret at index 1;
     * getHeader relies on that order for both the signature and the access-token header.
     */
    static public  String[] getQysHeaderAppTokenSecret() throws Exception {
        AppInfo appInfo= AppMetadataCache.getAppInfo("fxyz_draft");
        String appId=appInfo.getId();
        AppParam apm=new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);

        String publicKey= new String(RSAEncrypt.readKey((String) paramWhole.get("fxyz_public_key_file")));
        String qysToken = RSAEncrypt.decryptByPublicKey((String) paramWhole.get("fxyz_qys_token"), publicKey);
        String qysSecret = RSAEncrypt.decryptByPublicKey((String) paramWhole.get("fxyz_qys_secret"),publicKey);
        return new String[]{qysToken,qysSecret};


    }

    /**
     * 获取请求头
     */
    static public  Map<String, String> getHeader() throws Exception {
        Map<String, String> headers = new HashMap<>();
        //时间戳
        long timeStamp = System.currentTimeMillis();
        //随机字符串
        String nonce = UUID.randomUUID().toString();

        // The key file is read and both values are decrypted on every request, because nothing is
        // cached between calls.
        String[] profile = getQysHeaderAppTokenSecret();
        // The signature is the lowercase MD5 hex of token, secret, timestamp and nonce joined with
        // no separators. For example, token "t", secret "s", time 1000 and nonce "n" hash the text
        // "ts1000n". The timestamp and nonce are new on each call, so headers cannot be reused
        // across requests.
        String signature = DigestUtils.md5DigestAsHex((profile[0] + profile[1] + timeStamp + nonce).getBytes());

        // A private deployment uses the "x-qys-" header names and any other setting uses
        // "x-qys-open-". Both branches carry the same four values.
        if (QYSPublicUtils.getDeploymentPlatformType()){
            headers.put("x-qys-accesstoken", profile[0]);
            headers.put("x-qys-timestamp", String.valueOf(timeStamp));
            headers.put("x-qys-nonce", nonce);
            headers.put("x-qys-signature", signature);
        }else {
            headers.put("x-qys-open-accesstoken", profile[0]);
            headers.put("x-qys-open-timestamp", String.valueOf(timeStamp));
            headers.put("x-qys-open-nonce", nonce);
            headers.put("x-qys-open-signature", signature);
        }

        return headers;
    }
    /**
     * 创建合同
     */
   public static  JSONObject createContract(QYSContract contract) throws Exception {
        String path = "/v2/contract/draft";
       // The model is serialized by fastjson and parsed back into a Map because postAppJson takes
       // a Map body. Fastjson's default serialization leaves out null fields, so unset model
       // fields are absent from the request rather than sent as null.
       String response = HttpClientUtils.postAppJson(getUrl()+path, getHeader(),JSONObject.parseObject(JSONObject.toJSONString( contract), Map.class));
       JSONObject  resultObject = JSONObject.parseObject(response);
       // Success is a string comparison with "0", so a reply with no "code" field fails the test
       // and lands in the exception branch with whatever "message" it has.
       if("0".equals(resultObject.getString("code"))){
           return resultObject.getJSONObject("result");
      }else {
          throw  new QYSException(resultObject.getString("message"));
      }

    }
    /**
     * 上传文件
     */
    public static Long uploadDocument(Long contractId,String title,String documentType,InputStream fileStream) throws Exception {
        String path = "/v2/document/addbyfile";
        List<HttpClientUtils.FormDataEntity> formDatas = new ArrayList<HttpClientUtils.FormDataEntity>();
        formDatas.add(new HttpClientUtils.FormDataEntity("contractId", String.valueOf(contractId)));
        formDatas.add(new HttpClientUtils.FormDataEntity("title", title));
        formDatas.add(new HttpClientUtils.FormDataEntity("fileSuffix", documentType));
        // The file part uses the document title as its file name, while fileSuffix carries the
        // type separately.
        formDatas.add(new HttpClientUtils.FormDataEntity("file",fileStream , title));
        // This upload is the only call in the class that passes explicit limits (5000 and 5000);
        // the other calls rely on HttpClientUtils defaults.
        String response = HttpClientUtils.postFormData(getUrl()+path, getHeader(), formDatas, 5000, 5000);
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            JSONObject result = resultObject.getJSONObject("result");
            // getLong gives null if the reply's result has no documentId, so callers can receive
            // null on a successful reply.
            return result.getLong("documentId");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }

    }

    /**
     * 添加签约方并返回自由签署地址
     */
    public static String addSignatureAndShowURL(QYSContract contract) throws Exception {
        String path = "/contract/addsignatories";
        // This posts to the same endpoint as signAllAndSendMsg; the difference is that this method
        // returns result.pageUrl while that one returns the top-level message.
        String response = HttpClientUtils.postAppJson(getUrl()+path, getHeader(),JSONObject.parseObject(JSONObject.toJSONString( contract), Map.class));
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            JSONObject result = resultObject.getJSONObject("result");
            return result.getString("pageUrl");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
    /**
     * 获取短连接
     */
    public static String getSignShortURL(String contractId, String tenantName, String contact) throws Exception {
        String path = "/v2/contract/shorturl";
        Map<String, Object> map = new HashMap<>();
        map.put("contractId", contractId);
        map.put("contact", contact);
        // GET passes the map as query parameters; only contractId and contact are sent.
        String response = HttpClientUtils.get(getUrl()+path, getHeader(), map);
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            JSONObject result = resultObject.getJSONObject("result");
            return result.getString("shorturl");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
    /**
     * 通过ssogateway接口打开合同详情页
     */
    public static String getSignURL(String contractId) throws Exception {
        String path = "/open/ssogateway";
        Map<String, Object> map = new HashMap<>();
        // The ticket is the current user id, a dash and the current milliseconds. For example,
        // user 42 at time 1700000000000 gives "42-1700000000000", so two calls by one user in the
        // same millisecond share a ticket.
        map.put("ticket", RequestContext.get().getCurrUserId() + "-" + System.currentTimeMillis());
        map.put("companyId", "YOUR_COMPANY_ID");
        map.put("pageType", "CONTRACT_DETAIL_PAGE");
        map.put("contractId", contractId);
        map.put("hideSidebar", true);
        map.put("hideTopBarOnly", true);
        String response = HttpClientUtils.get(getUrl()+path, getHeader(), map);
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            JSONObject result = resultObject.getJSONObject("result");
            return result.getString("pageUrl");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
    /**
     * 获取签署链接--自助增项签
     */
     public  static  String signAndShowURL(QYSSignatory signatory) throws Exception {
        String path = "/contract/signurl/v2";
        String response = HttpClientUtils.postAppJson(getUrl()+path, getHeader(),JSONObject.parseObject(JSONObject.toJSONString( signatory), Map.class));
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            // signUrl is read from the top level of the reply, not from a "result" object as in
            // getSignURL.
            return resultObject.getString("signUrl");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
    /**
     * 指定签约发送短信/微信--自助增项签
     */
    public   static String signAndSendMsg(QYSSignatory signatory) throws Exception {
        String path = "/contract/signurl/send/v2";
        String response = HttpClientUtils.postAppJson(getUrl()+path,getHeader(),JSONObject.parseObject(JSONObject.toJSONString( signatory), Map.class));
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            // On success the server's own message text is returned as the result.
            return resultObject.getString("message");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
    /**
     * 指定签约发送短信/微信--多签约
     */
    public  static String signAllAndSendMsg(QYSContract contract) throws Exception {
        String path = "/contract/addsignatories";
        String response = HttpClientUtils.postAppJson(getUrl()+path, getHeader(),JSONObject.parseObject(JSONObject.toJSONString( contract), Map.class));
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            return resultObject.getString("message");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
    /**
     * 发起合同
     */
    public  static int sendContract(QYSSend send) throws Exception {
        String path = "/v2/contract/send";
        String response = HttpClientUtils.postAppJson(getUrl()+path, getHeader(),JSONObject.parseObject(JSONObject.toJSONString( send), Map.class));
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            // This branch is reached only when code is "0", so the int returned on success is
            // always 0.
            return resultObject.getIntValue("code");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
    /**
     * 结束合同
     */
    public  static  int finishContract(Long contractId) throws Exception {
        String path = "/contract/finish";

        Map<String, Object> map = new HashMap<>();
        map.put("contractId", contractId);
        // The map with the Long id is sent as the body directly, without the serialize-and-parse
        // round trip used for the model objects.
        String response = HttpClientUtils.postAppJson(getUrl()+path, getHeader(),map);
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            return resultObject.getIntValue("code");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
    /**
     * 获取合同文档
     */
    public  static  JSONObject getContractDocumentURL(String documentId) throws Exception {
        String path = "/document/download";

        Map<String, Object> map = new HashMap<>();
        map.put("documentId", documentId);
        String response = HttpClientUtils.get(getUrl()+path, getHeader(),map);
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            // The reply's "result" object is returned as is; its contents are whatever the
            // download endpoint puts there.
            return resultObject.getJSONObject("result");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
    /**
     * 获取单一合同
     */
    public   static  JSONObject  getContractDetail(Long contractId) throws Exception {

        String path = "/contract/detail";

        Map<String, Object> map = new HashMap<>();
        map.put("contractId", contractId);
        String response = HttpClientUtils.get(getUrl()+path, getHeader(),map);
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            // Unlike most calls here, the payload sits under a top-level "contract" key, and
            // getJSONObject yields null if that key is missing.
            return resultObject.getJSONObject("contract");
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
    /**
     * 获取认证链接
     */
    public  static  JSONObject  getAuthenticationURL(QYSAuthentication authentication ) throws Exception {

        String path = "/companyauth/pcpage";
        // The authentication model goes through the same fastjson round trip as the other POST
        // bodies, so its null fields are omitted.
        String response = HttpClientUtils.postAppJson(getUrl()+path, getHeader(),JSONObject.parseObject(JSONObject.toJSONString( authentication), Map.class));
        JSONObject  resultObject = JSONObject.parseObject(response);
        if("0".equals(resultObject.getString("code"))){
            // The whole answer is returned; QYSPublicServiceHelper takes its "result".
            return resultObject;
        }else {
            throw  new QYSException(resultObject.getString("message"));
        }
    }
}
