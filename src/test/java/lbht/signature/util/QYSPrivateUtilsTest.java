/*
 * Runs QYSPrivateUtils against the fixture's QYS service with useQYS(true), under which
 * getDeploymentPlatformType reports true, and checks the stored contract through f.qys after each
 * call. setUp must push the fixture's parameters into the fxyz_draft app parameters before any
 * utility reads its settings. The first test takes one contract from upload through finish, and
 * the second reads the settings getters and the private header set.
 */
package lbht.signature.util;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import host.Host;
import lbht.signature.Fixture;
import lbht.signature.model.QYSAction;
import lbht.signature.model.QYSContract;
import lbht.signature.model.QYSReceiver;
import lbht.signature.model.QYSSignatory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class QYSPrivateUtilsTest {
    @Rule
    public final Fixture f = new Fixture();

    @Before
    public void setUp() throws Exception {
        f.useQYS(true);
        Host.setAppParams("fxyz_draft", f.params);
    }

    private static QYSSignatory person(String name, String contact) {
        // Builds a personal signatory identified by name and contact, used for the signatories
        // added after the contract is created.
        return new QYSSignatory().setTenantTypePersonal().setTenantName(name).setContact(contact);
    }

    // Job 23: upload by URL, create by category, add signatories, sign link, message, download, detail, finish.
    @Test
    public void runsAContractOnThePrivateDeployment() throws Exception {
        // The document is uploaded by URL; the URL stored on the server is checked below with a
        // different host from the one passed in, so the upload rewrites the address before sending
        // it.
        Long doc = QYSPrivateUtils.uploadDocument("http://localhost:8080/attachment/a.pdf", "PDF", "合同正文");
        QYSSignatory us = new QYSSignatory().setTenantTypeCompany().setTenantName("本公司")
                .setReceiver(new QYSReceiver("张三", "13800000001", "MOBILE"))
                .setActions(Collections.singletonList(new QYSAction().setTypeCorporate().setName("盖章")));
        // setSend(false) keeps the contract unsent, and the detail check later expects the status
        // DRAFT.
        Long id = QYSPrivateUtils.createContract(new QYSContract().setSubject("合同").setSend(false)
                .setDocuments(Collections.singletonList(doc)).setSignatories(Collections.singletonList(us)));
        JSONObject d = f.qys.getContract(id).getJSONArray("documents").getJSONObject(0);
        assertEquals(doc, d.getLong("id"));
        assertEquals("http://203.0.113.10/attachment/a.pdf", d.getString("url"));
        assertEquals("合同正文", d.getString("title"));

        String page = QYSPrivateUtils.addSignatureAndShowURL(new QYSContract().setContractId(id)
                .setSignatories(Collections.singletonList(person("李四", "13800000002"))));
        assertTrue(page.endsWith("/" + id));
        JSONArray sigs = f.qys.getContract(id).getJSONArray("signatories");
        // The added person is the second signatory, after the company at index 0.
        assertEquals("李四", sigs.getJSONObject(1).getString("tenantName"));
        QYSSignatory li = new QYSSignatory().setContractId(id).setTenantName("李四");
        // The sign link ends with the signatory's id, while the add-signatory link above ends with
        // the contract id.
        assertTrue(QYSPrivateUtils.signAndShowURL(li).endsWith("/" + sigs.getJSONObject(1).getString("id")));
        assertTrue(QYSPrivateUtils.signAndSendMsg(li).contains("13800000002"));
        assertNotNull(QYSPrivateUtils.signAllAndSendMsg(new QYSContract().setContractId(id)
                .setSignatories(Collections.singletonList(person("王五", "13800000003")))));
        assertEquals(d.getString("url"), QYSPrivateUtils.getContractDocumentURL(String.valueOf(doc)).getString("url"));
        JSONObject detail = QYSPrivateUtils.getContractDetail(id);
        assertEquals("DRAFT", detail.getString("status"));
        // There are three signatories: the company, the person from addSignatureAndShowURL and the
        // one from signAllAndSendMsg.
        assertEquals(3, detail.getJSONArray("signatories").size());
        // finishContract returns 0 on success, after which the server status is FINISHED.
        assertEquals(0, QYSPrivateUtils.finishContract(id));
        assertEquals("FINISHED", f.qys.getStatus(id));
    }

    @Test
    public void settingsAndPrivateHeaders() throws Exception {
        QYSPrivateUtils.getAPPSetting();
        assertTrue(QYSPrivateUtils.getDeploymentPlatformType());
        assertTrue(QYSPrivateUtils.getIsOnlineSign() && QYSPrivateUtils.getIsUsingQys());
        assertEquals("0", QYSPrivateUtils.getIdCustomerDesign());
        assertEquals(f.qys.getUrl(), QYSPrivateUtils.getUrl());
        Map<String, String> h = QYSPrivateUtils.getHeader();
        // In private mode the token travels under x-qys-accesstoken and nothing is sent under the
        // open-platform header name.
        assertEquals(Fixture.TOKEN, h.get("x-qys-accesstoken"));
        assertNotNull(h.get("x-qys-signature"));
        assertNull(h.get("x-qys-open-accesstoken"));
    }
}
