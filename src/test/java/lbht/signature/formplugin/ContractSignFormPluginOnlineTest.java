/*
 * Drives the contract form through its online-sign, void-and-re-sign and scheme-picker operations
 * and checks the tips, confirms, opened URLs and stored records each one leaves. The QYS tests
 * start the local QYS server through the fixture and set a scheme on each party row before submit.
 * The BJCA tests start the CA server, then save and submit (and optionally audit) a contract built
 * from a template, and finally mark its sign detail as launched under DOC. Helpers load records by
 * id, write field pairs with a save, and read the last entry of a list. Each test gets a fresh
 * fixture, so server and flow counts start empty.
 */
package lbht.signature.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.Host;
import host.IscFlowService;
import host.View;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.signature.Fixture;
import org.junit.Rule;
import org.junit.Test;

/** Online signing from the contract (QYS, BJCA), void and re-sign, and the sign scheme F7. */
public class ContractSignFormPluginOnlineTest {
    /**
     * The CA document number written onto the sign detail by bjcaContract; tests register it with
     * the CA server or leave it unknown.
     */
    private static final String DOC = "CA-DOC-1";
    @Rule
    public final Fixture f = new Fixture();

    // A scheme of the contract type for a party: one action of the type, stamped at the keyword.
    private DynamicObject scheme(DynamicObject party, DynamicObject type, boolean isDefault) {
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("fxyz_qys_action_profile")
                .getDynamicObjectCollection("fxyz_entry_qys_action");
        DynamicObject row = rows.addNew();
        row.set("fxyz_qys_action_type", type);
        row.set("fxyz_sign_seq", 1);
        row.set("fxyz_qys_sign_class", "COMPANY");
        // This keyword matches the text inside the fixture's PDF, so the stamp position can be
        // found in the contract file.
        row.set("fxyz_qys_document_key", "Party A seal");
        // The number is S- plus the party number, e.g. S-C002; two schemes for the same party
        // therefore share a number.
        return Host.seed("fxyz_qys_action_profile", "number", "S-" + party.getString("number"), "name", "方案",
                "fxyz_contract", f.contractType, "fxyz_sign_obj", party, "fxyz_is_default", isDefault, "fxyz_entry_qys_action", rows);
    }

    private View qysContract() throws Exception {
        f.useQYS(false);
        // useQYS already applied the parameters, and this applies the same map again before the
        // contract opens.
        Host.setAppParams("fxyz_draft", f.params);
        return Host.open("fxyz_contract", f.contract("QYS", true).getPkValue());
    }

    private static DynamicObject load(Object id, String entity) {
        // String.valueOf accepts either a Long or a String id; a null id becomes the text null and
        // Long.valueOf throws.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(id)), entity);
    }

    private static DynamicObject detail(View v) {
        return load(v.getModel().getValue("fxyz_sign_detail_fid"), "fxyz_contract_sign_detail");
    }

    /**
     * Arguments alternate field name and value, e.g. update(o, "a", 1, "b", 2); an odd count makes
     * the last index read fail.
     */
    private static void update(DynamicObject o, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    private static String last(List<String> l) {
        // Returns null for an empty list so the assertion fails with a comparison instead of an
        // index error.
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** A BJCA contract from the template (keyword on its file), saved and submitted; audited if asked. */
    private View bjcaContract(boolean keyword, boolean audit) throws Exception {
        // The CA environment variables must exist before submit builds the BJCA sign detail.
        f.useCA();
        DynamicObject tpl = Host.seed("fxyz_template", "number", "T1", "name", "范本", "fxyz_keyword", "Party A seal");
        View v = Host.open("fxyz_contract", f.contract("BJCA", keyword).getPkValue());
        v.setValue("fxyz_template", tpl.getPkValue());
        v.invokeOperation("save");
        // Submit is what creates the sign detail that detail(v) loads below.
        assertTrue(v.invokeOperation("submit").isSuccess());
        if (audit) {
            assertTrue(v.invokeOperation("audit").isSuccess());
        }
        // The CA system took the document: its number, launched, waiting for signers.
        update(detail(v), "fxyz_id_sys", DOC, "fxyz_create_status", "1", "fxyz_sign_state", "A");
        return v;
    }

    @Test
    public void qysOnlineSign() throws Exception {
        DynamicObject company = Host.seed("fxyz_qys_action_type", "number", "COMPANY", "name", "企业签章");
        View v = qysContract();
        // the deployment parameter is not set for the org: the stamps are built for the public cloud
        f.params.remove("fxyz_is_private_server");
        Host.setAppParams("fxyz_draft", f.params);
        v.setValue("fxyz_qys_action_profile", scheme(f.them, company, true).getPkValue(), 0);
        v.setValue("fxyz_qys_action_profile", scheme(f.us, company, true).getPkValue(), 1);
        v.invokeOperation("save");
        assertTrue(v.invokeOperation("submit").isSuccess());
        DynamicObject d = detail(v);
        DynamicObjectCollection signers = d.getDynamicObjectCollection("fxyz_entity_qys_sign");
        assertEquals(2, signers.size());
        // The action name joins the party number, the action type name and the sequence: C002,
        // 企业签章 and 1 give C002-企业签章-1.
        assertEquals("C002-企业签章-1", signers.get(0).getDynamicObjectCollection("fxyz_sub_qys_action").get(0).getString("fxyz_qys_action_name"));
        DynamicObjectCollection stamps = d.getDynamicObjectCollection("fxyz_entity_qys_file");
        assertEquals(2, stamps.size());
        assertEquals("合同正文.pdf", stamps.get(0).getDynamicObject("fxyz_qys_document").getString("fattachmentname"));
        // The parameter was removed above, so the stamp is expected to use the public-cloud
        // company class.
        assertEquals("COMPANY", stamps.get(0).getString("fxyz_qys_sign_cpublic"));
        // The parameter is restored only after the detail is built, so it plays no part in the
        // stamps checked above.
        f.params.put("fxyz_is_private_server", false);
        Host.setAppParams("fxyz_draft", f.params);
        assertEquals("DRAFT", d.getString("fxyz_qys_contract_status"));
        // unsubmitted, then submitted again from the list: the sign detail still matches
        assertTrue(v.invokeOperation("unsubmit").isSuccess());
        Object[] pk = {v.getModel().getDataEntity().getPkValue()};
        // The second submit goes through the operation service, not the view, so the view is
        // refreshed afterwards to reload the model.
        assertTrue(OperationServiceHelper.executeOperate("submit", "fxyz_contract", pk, OperateOption.create()).isSuccess());
        v.invokeOperation("refresh");

        // The first online sign launches the contract at the QYS server and opens the signing URL
        // of our signatory, index 1, as url/s/contractId/signatoryId.
        v.invokeOperation("online_sign");
        assertTrue(v.getTips().contains("合同等待签署中！"));
        d = detail(v);
        assertEquals("SIGNING", d.getString("fxyz_qys_contract_status"));
        long id = d.getLong("fxyz_qys_id_contract");
        JSONObject qc = f.qys.getContract(id);
        assertEquals("SIGNING", qc.getString("status"));
        assertEquals(1, qc.getJSONArray("documents").size());
        assertEquals(2, qc.getJSONArray("stampers").size());
        String us = qc.getJSONArray("signatories").getJSONObject(1).getString("id");
        assertEquals(f.qys.getUrl() + "/s/" + id + "/" + us, last(v.getOpenedUrls()));

        // A second online sign reports the contract as already launched, still opens a URL (two in
        // total), and creates no new QYS contract.
        v.invokeOperation("online_sign");
        assertTrue(v.getTips().contains("合同已发起！"));
        assertFalse(v.getTips().contains("合同发起失败或未发起！"));
        assertEquals(2, v.getOpenedUrls().size());
        // the contract lost its link to the sign detail
        v.getModel().setValue("fxyz_sign_detail_fid", "");
        // Even with the link cleared, the operation stops with the repeat warning, and the server
        // still holds one contract.
        v.invokeOperation("online_sign");
        assertEquals("合同正在签署中，请勿重复操作！", last(v.getTips()));
        assertEquals(1, f.qys.getContractCount());
    }

    @Test
    public void qysOnlineSignNeedsSignDetailAndSchemes() throws Exception {
        View v = qysContract();
        // Before save and submit there is no sign detail, so the user is told to return the bill
        // and build the sign information again.
        v.invokeOperation("online_sign");
        assertEquals("请退回单据并重新生成签署信息！", last(v.getTips()));
        v.invokeOperation("save");
        v.invokeOperation("submit");
        // Submit without schemes on the party rows is expected to warn that a scheme must be
        // chosen.
        assertEquals("请选择签署方案!", last(v.getTips()));
        v.invokeOperation("online_sign");
        // No QYS contract is created and no URL is opened when the schemes are missing.
        assertEquals(0, f.qys.getContractCount());
        assertTrue(v.getOpenedUrls().isEmpty());
    }

    @Test
    public void bjcaAutoSign() throws Exception {
        View v = bjcaContract(true, true);
        // With the keyword on the file and the contract audited, sign method 1 is expected.
        assertEquals("1", detail(v).getString("fxyz_ca_sign_method"));
        // The CA server learns the document with both companies' codes, yet only our code is
        // expected to be signed.
        f.ca.registerDocument(DOC, f.them.getString("fxyz_codes"), f.us.getString("fxyz_codes"));
        v.invokeOperation("online_sign");
        assertEquals(Collections.singletonList("是否确认自动签章？"), v.getConfirms());
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals("自动签成功！", last(v.getTips()));
        assertEquals(Collections.singletonList(f.us.getString("fxyz_codes")), f.ca.getSignedCodes(DOC));
        // A successful auto sign moves the contract's fxyz_astate from A to B.
        assertEquals("B", load(v.getModel().getValue("id"), "fxyz_contract").getString("fxyz_astate"));
    }

    @Test
    public void bjcaAutoSignRefused() throws Exception {
        View v = bjcaContract(true, false);
        // submitted, not audited
        v.invokeOperation("online_sign");
        // A contract that is only submitted is refused before any confirm is shown.
        assertEquals("不满足自动签署条件！", last(v.getTips()));
        assertTrue(v.getConfirms().isEmpty());
        // audited, but the CA system does not know the document
        v.invokeOperation("audit");
        v.invokeOperation("online_sign");
        v.answerConfirm(MessageBoxResult.Yes);
        // After audit, confirming reaches the CA server, which does not know DOC, and the CA error
        // is shown as the tip.
        assertEquals("文档不存在：" + DOC, last(v.getTips()));
        // The failed sign leaves fxyz_astate at A.
        assertEquals("A", load(v.getModel().getValue("id"), "fxyz_contract").getString("fxyz_astate"));
    }

    @Test
    public void onlineSignWithoutMechanismOrSignDetail() throws Exception {
        View v = Host.open("fxyz_contract", f.contract(null, false).getPkValue());
        v.invokeOperation("online_sign");
        // Without a mechanism the operation shows no tip at all.
        assertTrue(v.getTips().isEmpty());
        v = Host.open("fxyz_contract", f.contract("BJCA", false).getPkValue());
        v.invokeOperation("online_sign");
        // A BJCA contract that was never submitted has no sign detail and gets the refusal tip
        // without a confirm.
        assertEquals("不满足自动签署条件！", last(v.getTips()));
        assertTrue(v.getConfirms().isEmpty());
    }

    @Test
    public void bjcaHandSigning() throws Exception {
        View v = bjcaContract(false, true);
        // Without the keyword on the file, sign method 2 is expected, and online sign only points
        // the user to hand signing.
        assertEquals("2", detail(v).getString("fxyz_ca_sign_method"));
        v.invokeOperation("online_sign");
        assertEquals("请使用手动签章功能", last(v.getTips()));
        assertTrue(v.getConfirms().isEmpty());
    }

    @Test
    public void copySign() throws Exception {
        View v = bjcaContract(true, true);
        DynamicObject old = detail(v);
        // Keeps the primary key of the old detail's first signed copy so the new copy can be shown
        // to differ.
        Object oldCopy = old.getDynamicObjectCollection("fxyz_entry_ca_files").get(0).getDynamicObject("fxyz_ca_document_sign").getPkValue();
        v.invokeOperation("copy_sign");
        assertEquals("是否确认作废重签？", last(v.getConfirms()));
        v.answerConfirm(MessageBoxResult.Yes);
        // The tips are passed as the failure message so a mismatch shows what was shown.
        assertTrue(v.getTips().toString(), v.getTips().contains("已发起新的电子签！"));
        // The void runs as the flow ca_cancel_contract_4_resign with the old detail's bill number
        // as its argument, and afterwards the old detail is in state D.
        assertEquals("ca_cancel_contract_4_resign", Host.getFlowRuns().get(0)[0]);
        assertEquals(Collections.singletonList(old.getString("billno")), Host.getFlowRuns().get(0)[1]);
        assertEquals("D", load(old.getPkValue(), "fxyz_contract_sign_detail").getString("fxyz_sign_state"));
        DynamicObject contract = load(v.getModel().getValue("id"), "fxyz_contract"), d = detail(v);
        assertNotEquals(old.getPkValue(), d.getPkValue());
        // The contract now points at the new detail by bill number and is back in fxyz_astate A.
        assertEquals(d.getString("billno"), contract.getString("fxyz_sign_detail_no"));
        assertEquals("A", contract.getString("fxyz_astate"));
        assertEquals("C", d.getString("billstatus"));
        assertEquals("A", d.getString("fxyz_sign_state"));
        assertEquals(2, d.getDynamicObjectCollection("fxyz_entry_ca_sign").size());
        DynamicObject file = d.getDynamicObjectCollection("fxyz_entry_ca_files").get(0);
        // The new detail has its own signed copy on the fxyz_attachment_casign panel, with a new
        // primary key.
        assertEquals("fxyz_attachment_casign", file.getDynamicObject("fxyz_ca_document_sign").getString("fattachmentpanel"));
        assertNotEquals(oldCopy, file.getDynamicObject("fxyz_ca_document_sign").getPkValue());
        // The last sign layout opened shows the new detail.
        assertEquals(d.getPkValue(), Host.lastView("fxyz_contract_sign_layout").getModel().getValue("id"));
    }

    @Test
    public void copySignVoidFails() throws Exception {
        View v = bjcaContract(true, true);
        DynamicObject old = detail(v);
        // The registered handler stands in for the flow service: it writes a failure reason onto
        // the old detail, then runs a flow named other with the original second argument.
        Host.register("isc", "iscb", "IscFlowService", (method, args) -> {
            update(load(old.getPkValue(), "fxyz_contract_sign_detail"), "fxyz_failed_reason", "CA拒绝作废");
            return new IscFlowService().invoke("execute", new Object[]{"other", args[1]});
        });
        v.invokeOperation("copy_sign");
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals("CA拒绝作废", last(v.getTips()));
        DynamicObject contract = load(v.getModel().getValue("id"), "fxyz_contract");
        // After the failed void the contract still points at the old detail by both number and id.
        assertEquals(old.getString("billno"), contract.getString("fxyz_sign_detail_no"));
        assertEquals(String.valueOf(old.getPkValue()), contract.getString("fxyz_sign_detail_fid"));
        // Only one sign detail exists, so no new one was created.
        assertEquals(1, BusinessDataServiceHelper.load("fxyz_contract_sign_detail", "id", new QFilter[0]).length);
    }

    @Test
    public void copySignRefusedByStatus() throws Exception {
        View v = bjcaContract(true, true);
        DynamicObject contract = load(v.getModel().getValue("id"), "fxyz_contract");
        // With change status B the operation is refused before any confirm.
        update(contract, "fxyz_changestatus", "B");
        v.invokeOperation("copy_sign");
        assertEquals("该合同的处理状态不满足作废重签条件！", last(v.getTips()));
        // With change status A but fxyz_astate E, the refusal names the completed signing instead.
        update(contract, "fxyz_changestatus", "A", "fxyz_astate", "E");
        v.invokeOperation("copy_sign");
        assertEquals("该合同的已完成签署，不能作废重签", last(v.getTips()));
        assertTrue(v.getConfirms().isEmpty());
        // Neither refusal runs a flow.
        assertTrue(Host.getFlowRuns().isEmpty());
    }

    @Test
    public void signSchemeF7() throws Exception {
        DynamicObject company = Host.seed("fxyz_qys_action_type", "number", "COMPANY", "name", "企业签章");
        // Of the three schemes, two belong to them (one default) and one belongs to us.
        DynamicObject theirs = scheme(f.them, company, true);
        scheme(f.them, company, false);
        scheme(f.us, company, true);
        View v = Host.open("fxyz_contract", f.contract(null, false).getPkValue());
        // Row 0 is them, and only their default scheme is expected in the picker.
        assertEquals(Collections.singletonList(theirs.getPkValue()), ids(v.pickF7("fxyz_qys_action_profile", 0)));
        v.setValue("fxyz_issample", true);
        // Once the contract is marked as a sample, the picker opens nothing and asks for a
        // template first.
        assertNull(v.pickF7("fxyz_qys_action_profile", 0));
        assertEquals("请先选择范本！", last(v.getTips()));
        // The new row 2 has no party, so the picker opens nothing and asks for a counterparty
        // first.
        v.getModel().createNewEntryRow("fxyz_entryentity");
        assertNull(v.pickF7("fxyz_qys_action_profile", 2));
        assertEquals("请先选择相对方！", last(v.getTips()));
    }

    private static List<Object> ids(List<DynamicObject> l) {
        // Collects the primary keys in the F7's order for comparison with expected lists.
        Object[] ids = new Object[l.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = l.get(i).getPkValue();
        }
        return Arrays.asList(ids);
    }
}
