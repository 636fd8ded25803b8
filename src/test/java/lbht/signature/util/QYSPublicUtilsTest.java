/*
 * Tests the public-cloud QYS integration against the fixture's QYS service: QYSPublicServiceHelper
 * building a contract from a sign detail bill, the static QYSPublicUtils calls for links,
 * messages, detail, download and finish, the signed request headers, and an error from the server.
 * setUp puts the fixture in public mode and pushes its parameters into fxyz_draft, which each
 * utility reads. In the first test the steps must run in order: create returns the action and
 * signatory ids that the send step needs on the file rows, and the upload gives the document id
 * that is checked against the stampers.
 */
package lbht.signature.util;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.signature.Fixture;
import lbht.signature.exception.QYSException;
import lbht.signature.model.QYSAction;
import lbht.signature.model.QYSContract;
import lbht.signature.model.QYSReceiver;
import lbht.signature.model.QYSSignatory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.util.DigestUtils;

public class QYSPublicUtilsTest {
    @Rule
    public final Fixture f = new Fixture();
    /**
     * There is one helper per test, since JUnit creates a new test object for each test method.
     */
    private final QYSPublicServiceHelper helper = new QYSPublicServiceHelper();

    @Before
    public void setUp() throws Exception {
        f.useQYS(false);
        Host.setAppParams("fxyz_draft", f.params);
    }

    /**
     * Adds a signer row to the detail's QYS sign entry and returns it so that the caller can
     * attach action rows.
     */
    private static DynamicObject signer(DynamicObject d, String type, String name, String contact) {
        DynamicObject s = d.getDynamicObjectCollection("fxyz_entity_qys_sign").addNew();
        s.set("fxyz_qys_sign_type", type);
        s.set("fxyz_qys_sign_name", name);
        s.set("fxyz_qys_receiver_contact", contact);
        return s;
    }

    // Job 22 through QYSPublicServiceHelper: draft, upload the contract's file, send the stampers.
    @Test
    public void draftsUploadsAndSendsAContract() throws Exception {
        DynamicObject contract = f.contract("QYS", true);
        Map<String, Object> att = AttachmentServiceHelper.getAttachments("fxyz_contract", contract.getPkValue(), "attachmentpanel").get(0);
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("fxyz_contract_sign_detail");
        d.set("fxyz_subject", "办公用品采购合同");
        d.set("fxyz_draft_bill", "SD-1");
        d.set("fxyz_contract_fid", contract.getString("id"));
        // The company signer gets one action whose type record has number CORPORATE, which comes
        // back as the action type on the server.
        DynamicObject act = signer(d, "COMPANY", "本公司", "13800000001").getDynamicObjectCollection("fxyz_sub_qys_action").addNew();
        act.set("fxyz_qys_action_type", Host.seed("fxyz_qys_action_type", "number", "CORPORATE", "name", "企业签章"));
        act.set("fxyz_qys_action_name", "本公司盖章");
        // The person signer gets no action row.
        signer(d, "PERSONAL", "李四", "13800000002");
        // Two file rows point at the same attachment, one for each tenant type; before sending,
        // each gets its own action or signatory id.
        for (String t : new String[]{"COMPANY", "PERSONAL"}) {
            DynamicObject row = d.getDynamicObjectCollection("fxyz_entity_qys_file").addNew();
            row.set("fxyz_qys_document", BusinessDataServiceHelper.loadSingle(att.get("attPkId"), "bos_attachment"));
            row.set("fxyz_qys_tenant_type", t);
        }
        SaveServiceHelper.save(new DynamicObject[]{d});

        JSONObject r = helper.createContract(d);
        long id = r.getLongValue("id");
        // The bizId is the draft bill number, a hyphen and the contract's primary key, for example
        // SD-1- followed by the key.
        assertEquals("SD-1-" + contract.getPkValue(), f.qys.getContract(id).getString("bizId"));
        JSONArray sigs = r.getJSONArray("signatories");
        // Signatories keep the order of the sign entry rows: company first, person second.
        assertEquals("COMPANY", sigs.getJSONObject(0).getString("tenantType"));
        assertEquals("PERSONAL", sigs.getJSONObject(1).getString("tenantType"));
        JSONObject action = sigs.getJSONObject(0).getJSONArray("actions").getJSONObject(0);
        assertEquals("CORPORATE", action.getString("type"));

        // Uploads the files of the contract's attachment panel into QYS contract id; each returned
        // map carries qys_documentid.
        List<Map<String, Object>> up = helper.uploadDocument("fxyz_contract", (Long) contract.getPkValue(), "attachmentpanel", id);
        String docId = String.valueOf(up.get(0).get("qys_documentid"));
        // The document id is also written back onto the bos_attachment record.
        assertEquals(docId, BusinessDataServiceHelper.loadSingle(att.get("attPkId"), "bos_attachment").getString("fxyz_qys_documentid"));
        // The server holds exactly the bytes of the file the attachment's url points to.
        assertArrayEquals(Files.readAllBytes(Paths.get(URI.create((String) att.get("url")))), f.qys.getDocumentBytes(Long.parseLong(docId)));

        // sendContract reads the QYS contract id and each file row's action number from the
        // detail, so both must be set before the call.
        d.set("fxyz_qys_id_contract", String.valueOf(id));
        // The company row signs by its action id and the person row by its signatory id.
        d.getDynamicObjectCollection("fxyz_entity_qys_file").get(0).set("fxyz_qys_sign_action_no", action.getString("id"));
        d.getDynamicObjectCollection("fxyz_entity_qys_file").get(1).set("fxyz_qys_sign_action_no", sigs.getJSONObject(1).getString("id"));
        assertEquals(0, helper.sendContract(d));
        JSONObject sent = f.qys.getContract(id);
        assertEquals("SIGNING", sent.getString("status"));
        JSONArray st = sent.getJSONArray("stampers");
        assertEquals(docId, st.getJSONObject(0).getString("documentId"));
        assertEquals(action.getString("id"), st.getJSONObject(0).getString("actionId"));
        // The first stamper carries the action id and the second the signatory id, in the order of
        // the file rows.
        assertEquals(sigs.getJSONObject(1).getString("id"), st.getJSONObject(1).getString("signatoryId"));
    }

    // Links, messages, detail, download, finish and the company authentication page.
    @Test
    public void linksMessagesDetailAndFinish() throws Exception {
        QYSSignatory us = new QYSSignatory().setTenantTypeCompany().setTenantName("本公司")
                .setReceiver(new QYSReceiver("张三", "13800000001", "MOBILE"))
                .setActions(Collections.singletonList(new QYSAction().setTypeCorporate().setName("盖章")));
        long id = QYSPublicUtils.createContract(new QYSContract().setSubject("合同").setSignatories(Collections.singletonList(us))).getLongValue("id");
        String sigId = f.qys.getContract(id).getJSONArray("signatories").getJSONObject(0).getString("id");
        // The upload returns the new document id, which the download check uses below.
        Long doc = QYSPublicUtils.uploadDocument(id, "a.pdf", "pdf", new ByteArrayInputStream(Host.pdf("x")));

        // The short URL ends with the contract id followed by the signatory id.
        assertTrue(QYSPublicUtils.getSignShortURL(String.valueOf(id), "本公司", "13800000001").endsWith("/" + id + "/" + sigId));
        // The sign URL carries a ticket that starts with the fixture user's primary key and a
        // hyphen.
        assertTrue(QYSPublicUtils.getSignURL(String.valueOf(id)).contains(id + "?ticket=" + f.user.getPkValue() + "-"));
        QYSSignatory who = new QYSSignatory().setContractId(id).setTenantName("本公司");
        assertTrue(QYSPublicUtils.signAndShowURL(who).endsWith("/" + sigId));
        assertTrue(QYSPublicUtils.signAndSendMsg(who).contains("13800000001"));
        List<QYSSignatory> more = new ArrayList<>();
        more.add(new QYSSignatory().setTenantTypePersonal().setTenantName("李四").setContact("13800000002"));
        assertTrue(QYSPublicUtils.addSignatureAndShowURL(new QYSContract().setContractId(id).setSignatories(more)).endsWith("/" + id));
        more.set(0, new QYSSignatory().setTenantTypePersonal().setTenantName("王五").setContact("13800000003"));
        assertNotNull(QYSPublicUtils.signAllAndSendMsg(new QYSContract().setContractId(id).setSignatories(more)));
        // There are three signatories: the company plus the two persons added one at a time.
        assertEquals(3, QYSPublicUtils.getContractDetail(id).getJSONArray("signatories").size());
        // The public download returns the document bytes under content, whereas the private test
        // reads a url field.
        assertArrayEquals(f.qys.getDocumentBytes(doc), QYSPublicUtils.getContractDocumentURL(String.valueOf(doc)).getBytes("content"));
        // The helper's finishContract returns an empty string on success, whereas QYSPrivateUtils
        // returns 0.
        assertEquals("", helper.finishContract(id));
        assertEquals("FINISHED", f.qys.getStatus(id));

        JSONObject auth = helper.getAuthenticationURL(f.us);
        assertEquals("本公司", auth.getString("companyName"));
        // The authentication page URL ends with the contact number as its last query parameter.
        assertTrue(auth.getString("pageUrl").endsWith("contact=13800000001"));
    }

    // The settings getters, the RSA-decrypted credentials and the signed headers by deployment.
    @Test
    public void settingsAndSignedHeaders() throws Exception {
        QYSPublicUtils.getAPPSetting();
        assertEquals(f.qys.getUrl(), QYSPublicUtils.getUrl());
        assertEquals("0", QYSPublicUtils.getIdCustomerDesign());
        assertTrue(QYSPublicUtils.getIsOnlineSign() && QYSPublicUtils.getIsUsingQys());
        // The decrypted credentials come back as the token first and then the secret.
        assertArrayEquals(new String[]{Fixture.TOKEN, Fixture.SECRET}, QYSPublicUtils.getQysHeaderAppTokenSecret());
        Map<String, String> h = QYSPublicUtils.getHeader();
        assertEquals(Fixture.TOKEN, h.get("x-qys-open-accesstoken"));
        // The signature is the lowercase hex MD5 of token, secret, timestamp and nonce joined in
        // that order and encoded in UTF-8.
        String plain = Fixture.TOKEN + Fixture.SECRET + h.get("x-qys-open-timestamp") + h.get("x-qys-open-nonce");
        assertEquals(DigestUtils.md5DigestAsHex(plain.getBytes(StandardCharsets.UTF_8)), h.get("x-qys-open-signature"));
        // Each call draws a new nonce.
        assertNotEquals(h.get("x-qys-open-nonce"), QYSPublicUtils.getHeader().get("x-qys-open-nonce"));

        // Turning on fxyz_is_private_server switches the same public utility to the private header
        // set.
        f.params.put("fxyz_is_private_server", true);
        Host.setAppParams("fxyz_draft", f.params);
        assertTrue(QYSPublicUtils.getDeploymentPlatformType());
        h = QYSPublicUtils.getHeader();
        assertEquals(Fixture.TOKEN, h.get("x-qys-accesstoken"));
        assertNull(h.get("x-qys-open-accesstoken"));
    }

    @Test
    public void refusalCarriesTheServersMessage() throws Exception {
        try {
            // No contract with id 42 was created, so the call must throw QYSException carrying the
            // server's message rather than return.
            QYSPublicUtils.getContractDetail(42L);
            fail();
        } catch (QYSException e) {
            assertEquals("合同不存在：42", e.getMessage());
        }
    }
}
