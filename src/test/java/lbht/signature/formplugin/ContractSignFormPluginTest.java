/*
 * Drives the contract form and its sign panel through the test host. The tests check three things:
 * how the chosen sign mechanism fills the panel's entries, how save and submit write a linked sign
 * detail bill, and how later status operations reach that bill. Each test builds a contract from
 * the Fixture rule and opens it with open. It reads the panel through panel and reads the stored
 * detail back through detail, which follows the contract's fxyz_sign_detail_fid. sequence rewrites
 * the contract type's sign order, and that order only shows in panels opened afterwards. Entry
 * values are compared as comma-joined strings built by col.
 */
package lbht.signature.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.View;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.signature.Fixture;
import org.junit.Rule;
import org.junit.Test;

public class ContractSignFormPluginTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Fixture.
     * The tests use its contractType, them, side and params, and its contract(mechanism, flag)
     * factory.
     */
    @Rule
    public final Fixture f = new Fixture();

    /**
     * Opens the saved contract by primary key. For a contract with an electronic mechanism, the
     * contract view then shows exactly one form, the sign panel, as several tests assert through
     * getShownForms.
     */
    static View open(DynamicObject c) {
        return Host.open("fxyz_contract", c.getPkValue());
    }

    /**
     * Looks the sign layout view up through Host.lastView. After a close and reopen this yields a
     * different view object (see the assertNotSame below), so tests call it again rather than keep
     * an old reference.
     */
    static View panel() {
        return Host.lastView("fxyz_contract_sign_layout");
    }

    /**
     * This is a two-step lookup. It reloads the contract to read the stored link, which is a
     * string, then loads the sign detail by that text parsed as a Long. A link that is not a
     * number makes Long.valueOf throw, so call this only after a save that has written the link.
     */
    static DynamicObject detail(Object contractPk) {
        String fid = BusinessDataServiceHelper.loadSingle(contractPk, "fxyz_contract").getString("fxyz_sign_detail_fid");
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(fid), "fxyz_contract_sign_detail");
    }

    /** A field of the rows, joined by commas. */
    static String col(List<DynamicObject> rows, String field) {
        List<String> l = new ArrayList<>();
        for (DynamicObject r : rows) {
            // String.valueOf turns a null field into the text "null", so an empty keyword shows up
            // as null in expected strings such as "甲方签章,null". Booleans appear as true or false.
            l.add(String.valueOf(r.get(field)));
        }
        return String.join(",", l);
    }

    /**
     * Saves the sign order code on the shared contract type; the tests use the codes "2" and "3".
     */
    private void sequence(String s) {
        f.contractType.set("fxyz_sign_sequence", s);
        SaveServiceHelper.save(new DynamicObject[]{f.contractType});
    }

    @Test
    public void openBjcaFillsPanelFromContract() throws Exception {
        DynamicObject c = f.contract("BJCA", true);
        // The template carries the keyword 甲方签章. Together with the file uploaded on the next
        // lines, the panel gets two file rows: the first takes the template keyword and the
        // uploaded file has none.
        c.set("fxyz_template", Host.seed("fxyz_template", "number", "T1", "name", "范本", "fxyz_keyword", "甲方签章"));
        SaveServiceHelper.save(new DynamicObject[]{c});
        Host.addAttachment("fxyz_contract", c.getPkValue(), "attachmentpanel", "补充协议.pdf", Host.pdf("x"), false);
        View v = open(c);
        View p = panel();
        // Opening shows exactly one form, the sign panel.
        assertEquals(1, v.getShownForms().size());
        assertEquals("本公司,供应商", col(p.getModel().getEntryEntity("fxyz_entry_ca_sign"), "fxyz_ca_sign_name"));
        // Only the first signer row is marked as confirmation.
        assertEquals("true,false", col(p.getModel().getEntryEntity("fxyz_entry_ca_sign"), "fxyz_is_confirmation"));
        DynamicObjectCollection files = p.getModel().getEntryEntity("fxyz_entry_ca_files");
        assertEquals("甲方签章,null", col(files, "fxyz_ca_file_keyword"));
        assertEquals("true,true", col(files, "fxyz_ca_need_upload"));
        assertEquals(true, p.getModel().getValue("fxyz_is_oridinal"));
    }

    @Test
    public void signSequenceOrdersSigners() throws Exception {
        DynamicObject c = f.contract("BJCA", false);
        // Adds a third party 丙公司 of type "1" on the fixture side, so that ordering can be checked
        // over three signers.
        DynamicObject row = c.getDynamicObjectCollection("fxyz_entryentity").addNew();
        row.set("fxyz_party", Host.seed("fxyz_counterparty", "number", "C003", "name", "丙公司", "fxyz_type", "1"));
        row.set("fxyz_side", f.side);
        SaveServiceHelper.save(new DynamicObject[]{c});
        // With order "2" the panel lists 供应商, 丙公司, 本公司. With order "3" it lists 供应商, 本公司, 丙公司. The
        // two codes therefore differ in where 本公司 falls relative to the added party.
        sequence("2");
        open(c);
        assertEquals("供应商,丙公司,本公司", col(panel().getModel().getEntryEntity("fxyz_entry_ca_sign"), "fxyz_ca_sign_name"));
        sequence("3");
        open(c);
        assertEquals("供应商,本公司,丙公司", col(panel().getModel().getEntryEntity("fxyz_entry_ca_sign"), "fxyz_ca_sign_name"));
        // After ordering by a sequence code, fxyz_is_oridinal reads false.
        assertEquals(false, panel().getModel().getValue("fxyz_is_oridinal"));
    }

    @Test
    public void openQjAndQysPrivateFillTheirEntries() throws Exception {
        open(f.contract("QJ", false));
        // A QJ contract fills only the QJ file entry, with one row that needs upload, and leaves
        // the CA signer entry empty.
        assertEquals("true", col(panel().getModel().getEntryEntity("fxyz_entry_qj_files"), "fxyz_qj_need_upload"));
        assertEquals(0, panel().getModel().getEntryRowCount("fxyz_entry_ca_sign"));

        // Seeds a CONTRACT keyword set for the fixture contract type with the single pattern
        // "$$盖章". The loop below shows $$ replaced by each signer's name, giving for example
        // "供应商盖章".
        DynamicObject kw = BusinessDataServiceHelper.newDynamicObject("fxyz_esign_keyword");
        kw.getDynamicObjectCollection("fxyz_entry_keyword").addNew().set("fxyz_keyword_a", "$$盖章");
        Host.seed("fxyz_esign_keyword", "number", "K1", "fxyz_type", "CONTRACT", "fxyz_contract_type", f.contractType,
                "fxyz_entry_keyword", kw.getDynamicObjectCollection("fxyz_entry_keyword"));
        open(f.contract("QYS_PRIVATE", false));
        View p = panel();
        assertEquals("HT-0001", p.getModel().getValue("fxyz_contract_no"));
        assertEquals("本公司,供应商", col(p.getModel().getEntryEntity("fxyz_entry_qys_signer"), "fxyz_qys_signer_name"));
        // getValue(field, subRow, parentRow) reads sub-row 0 of each signer's file subentry, for
        // each of the two signers.
        for (int row = 0; row < 2; row++) {
            String name = (String) p.getModel().getValue("fxyz_qys_signer_name", row);
            assertEquals(name + "盖章", p.getModel().getValue("fxyz_qys_sign_key", 0, row));
            assertEquals("SEAL_CORPORATE", p.getModel().getValue("fxyz_qys_sign_type", 0, row));
            assertEquals(true, p.getModel().getValue("fxyz_qys_is_upload", 0, row));
        }
        // two subjects among the parties: both go first, in entry order
        DynamicObject c = f.contract("QYS_PRIVATE", false);
        DynamicObject third = c.getDynamicObjectCollection("fxyz_entryentity").addNew();
        // Marks 丙公司 as a subject and gives it codes. The non-subject 供应商 then moves behind it even
        // though 供应商 comes earlier in the party entry.
        third.set("fxyz_party", Host.seed("fxyz_counterparty", "number", "C003", "name", "丙公司", "fxyz_type", "1",
                "fxyz_codes", "91110000000000003Z", "fxyz_isthesubject", true));
        third.set("fxyz_side", f.side);
        SaveServiceHelper.save(new DynamicObject[]{c});
        open(c);
        assertEquals("本公司,丙公司,供应商", col(panel().getModel().getEntryEntity("fxyz_entry_qys_signer"), "fxyz_qys_signer_name"));
    }

    @Test
    public void openChecksLinkAndContractType() throws Exception {
        DynamicObject c = f.contract("BJCA", false);
        // Points the contract at a detail id for which no record exists.
        c.set("fxyz_sign_detail_fid", "999");
        c.set("fxyz_sign_detail_no", "GONE");
        SaveServiceHelper.save(new DynamicObject[]{c});
        View v = open(c);
        // On a draft contract the dangling link is cleared in the model on open, and the panel
        // still opens.
        assertEquals(null, v.getModel().getValue("fxyz_sign_detail_fid"));
        assertEquals(1, v.getShownForms().size());

        // The saved object still holds the link 999. In status B the same dangling link gives only
        // a tip, and no panel is shown.
        c.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{c});
        v = open(c);
        assertEquals("[不存在签署方案！]", v.getTips().toString());
        assertTrue(v.getShownForms().isEmpty());

        // Once the contract type is deleted by number, the tip appears on the panel, not on the
        // contract view.
        DeleteServiceHelper.delete("fxyz_contracttype", new QFilter[]{new QFilter("number", "=", "fxyz_contract")});
        open(f.contract("BJCA", false));
        assertEquals("[请配置合同类型！]", panel().getTips().toString());
    }

    @Test
    public void changeMechanismSyncsOrReopensPanel() throws Exception {
        View v = open(f.contract(null, false));
        // With no mechanism, no panel is shown.
        assertTrue(v.getShownForms().isEmpty());
        v.setValue("fxyz_sign_mechanism", "BJCA");
        View p = panel();
        assertEquals(2, p.getModel().getEntryRowCount("fxyz_entry_ca_sign"));
        // Switching while the panel is open refills that same panel in place: the shown form count
        // stays at one and the panel now holds QJ data.
        v.setValue("fxyz_sign_mechanism", "QJ");
        assertEquals(1, v.getShownForms().size());
        assertEquals("QJ", p.getModel().getValue("fxyz_sign_mechanism"));
        assertEquals(1, p.getModel().getEntryRowCount("fxyz_entry_qj_files"));
        // After the panel is closed, switching again opens a new panel. The shown form count
        // reaches two and panel() returns a different view.
        p.close();
        v.setValue("fxyz_sign_mechanism", "BJCA");
        assertEquals(2, v.getShownForms().size());
        assertNotSame(p, panel());
        // Switching to QYS_PRIVATE here ends in a tip on the contract view.
        v.setValue("fxyz_sign_mechanism", "QYS_PRIVATE");
        assertEquals("[请配置契约锁！]", v.getTips().toString());
    }

    @Test
    public void saveBjcaStoresSignDetailAndLinksIt() throws Exception {
        DynamicObject c = f.contract("BJCA", false);
        View v = open(c);
        // A stray QJ file row is added to a BJCA panel. The stored detail has none, so save keeps
        // only the current mechanism's entries.
        panel().getModel().createNewEntryRow("fxyz_entry_qj_files");
        assertTrue(v.invokeOperation("save").isSuccess());
        DynamicObject d = detail(c.getPkValue());
        // Save writes the detail's bill number back onto the contract.
        assertEquals(d.getString("billno"), v.getModel().getValue("fxyz_sign_detail_no"));
        assertEquals(String.valueOf(c.getPkValue()), d.getString("fxyz_contract_fid"));
        assertEquals("HT-0001", d.getString("fxyz_contract_no"));
        assertEquals("fxyz_contract", d.getString("fxyz_draft_bill"));
        assertEquals("本公司,供应商", col(d.getDynamicObjectCollection("fxyz_entry_ca_sign"), "fxyz_ca_sign_name"));
        // With no file keyword the stored sign method is "2". After a keyword is set on file row 0
        // and the bill saved again, it becomes "1".
        assertEquals("2", d.getString("fxyz_ca_sign_method"));
        assertEquals(0, d.getDynamicObjectCollection("fxyz_entry_qj_files").size());

        panel().getModel().setValue("fxyz_ca_file_keyword", "甲方签章", 0);
        v.invokeOperation("save");
        assertEquals("1", detail(c.getPkValue()).getString("fxyz_ca_sign_method"));
    }

    @Test
    public void saveQjTakesEndDateAndLargestCallbackCount() throws Exception {
        DynamicObject c = f.contract("QJ", false);
        View v = open(c);
        // Two fixed instants, with end later than start. The stored fxyz_end_time must equal the
        // contract's fxyz_delidatee value.
        Date start = new Date(1704067200000L), end = new Date(1735603200000L);
        v.setValue("fxyz_delidates", start);
        v.setValue("fxyz_delidatee", end);
        View p = panel();
        DynamicObject signer = p.getModel().getEntryEntity("fxyz_entryentity_qj").get(p.getModel().createNewEntryRow("fxyz_entryentity_qj"));
        // The callback counts are 2, 5 and 3. The stored fxyz_already_used is their largest, 5,
        // not the sum 10 or the last value 3.
        for (int n : new int[]{2, 5, 3}) {
            signer.getDynamicObjectCollection("fxyz_e_qj_callback").addNew().set("fxyz_usedcount", new BigDecimal(n));
        }
        // A CA signer row added on a QJ panel is dropped on save, while the QJ file row is kept.
        p.getModel().createNewEntryRow("fxyz_entry_ca_sign");
        assertTrue(v.invokeOperation("save").isSuccess());
        DynamicObject d = detail(c.getPkValue());
        assertEquals(end, d.get("fxyz_end_time"));
        assertEquals(5, d.getDynamicObjectCollection("fxyz_entryentity_qj").get(0).getInt("fxyz_already_used"));
        assertEquals(0, d.getDynamicObjectCollection("fxyz_entry_ca_sign").size());
        assertEquals(1, d.getDynamicObjectCollection("fxyz_entry_qj_files").size());
    }

    @Test
    public void saveReopensLostPanelAndOfflineClearsLink() throws Exception {
        DynamicObject c = f.contract("BJCA", false);
        View v = open(c);
        // With the panel closed, the first save fails with a reload tip and reopens the panel, so
        // two forms have been shown. The retry then succeeds.
        panel().close();
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("[单据正在重新加载签署页面，请稍后……]", v.getTips().toString());
        assertEquals(2, v.getShownForms().size());
        assertTrue(v.invokeOperation("save").isSuccess());
        assertEquals("BJCA", detail(c.getPkValue()).getString("fxyz_sign_mechanism"));
        // lost again, the panel reloads the contract's own sign detail
        Object fid = v.getModel().getValue("fxyz_sign_detail_fid");
        panel().close();
        assertFalse(v.invokeOperation("save").isSuccess());
        assertTrue(v.invokeOperation("save").isSuccess());
        assertEquals(fid, v.getModel().getValue("fxyz_sign_detail_fid"));
        // Switching to OFFLINE and saving stores an empty link on the contract.
        v.setValue("fxyz_sign_mechanism", "OFFLINE");
        v.invokeOperation("save");
        assertEquals("", BusinessDataServiceHelper.loadSingle(c.getPkValue(), "fxyz_contract").getString("fxyz_sign_detail_fid"));
    }

    @Test
    public void submitBjcaCopiesFilesForCaAndSubmitsSignDetail() throws Exception {
        DynamicObject c = f.contract("BJCA", false);
        View v = open(c);
        v.invokeOperation("save");
        // Submit passes with no tips and moves both the contract and its detail to status B.
        assertTrue(v.invokeOperation("submit").isSuccess());
        assertEquals("[]", v.getTips().toString());
        assertEquals("B", v.getModel().getValue("billstatus"));
        // Submit leaves one copy in the fxyz_attachment_casign panel. The detail's first CA file
        // row refers to that copy's attachment id, not the original.
        List<Map<String, Object>> copies = AttachmentServiceHelper.getAttachments("fxyz_contract", c.getPkValue(), "fxyz_attachment_casign");
        assertEquals(1, copies.size());
        DynamicObject d = detail(c.getPkValue());
        assertEquals("B", d.getString("billstatus"));
        assertEquals(copies.get(0).get("attPkId"), d.getDynamicObjectCollection("fxyz_entry_ca_files").get(0)
                .getDynamicObject("fxyz_ca_document_sign").getPkValue());
    }

    @Test
    public void submitShowsSignDetailErrorsAndCancels() throws Exception {
        // Setting the counterparty type to "0" makes submit fail. The tip, starting with 供应商不是企业,
        // is shown on the contract view, and both bills stay in status A.
        f.them.set("fxyz_type", "0");
        SaveServiceHelper.save(new DynamicObject[]{f.them});
        DynamicObject c = f.contract("BJCA", false);
        View v = open(c);
        v.invokeOperation("save");
        assertFalse(v.invokeOperation("submit").isSuccess());
        assertTrue(v.getTips().toString(), v.getTips().get(0).startsWith("供应商不是企业"));
        assertEquals("A", v.getModel().getValue("billstatus"));
        assertEquals("A", detail(c.getPkValue()).getString("billstatus"));
    }

    @Test
    public void submitWithUnsavedUploadAsksToSaveFirst() throws Exception {
        // Opens a new contract that is never saved. Submitting it with an uploaded file fails, and
        // the tip asks the user to save first.
        View v = Host.open("fxyz_contract");
        v.setValue("fxyz_sign_mechanism", "BJCA");
        Host.addAttachment(v, "attachmentpanel", "合同正文.pdf", Host.pdf("x"), false);
        assertFalse(v.invokeOperation("submit").isSuccess());
        assertEquals("[请先保存本单并完成电子签章配置！]", v.getTips().toString());
    }

    @Test
    public void submitQysPrivateListsEachUploadedFileOnce() throws Exception {
        sequence("3");
        DynamicObject c = f.contract("QYS_PRIVATE", false);
        Host.addAttachment("fxyz_contract", c.getPkValue(), "attachmentpanel", "补充协议.pdf", Host.pdf("x"), false);
        View v = open(c);
        // the second file is left out for both signers, and stays out through the save
        for (int row = 0; row < 2; row++) {
            // getValue and setValue take (field, value, subRow, parentRow) here, so index 1 is the
            // second file row under each signer.
            panel().getModel().setValue("fxyz_qys_is_upload", false, 1, row);
        }
        v.invokeOperation("save");
        assertTrue(v.invokeOperation("submit").isSuccess());
        DynamicObject d = detail(c.getPkValue());
        assertEquals("B", d.getString("billstatus"));
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> a : AttachmentServiceHelper.getAttachments("fxyz_contract", c.getPkValue(), "attachmentpanel")) {
            ids.add(a.get("attPkId"));
        }
        List<Object> listed = new ArrayList<>();
        for (DynamicObject r : d.getDynamicObjectCollection("fxyz_qys_attachment")) {
            listed.add(r.getDynamicObject("fxyz_qys_contract_file").getPkValue());
        }
        // The stored attachment list must equal just the first attachment id. The file is listed
        // once even though both signers use it.
        assertEquals(ids.subList(0, 1), listed);
        // With order "3", each action name is the signer name, then $$, then the signer's 1-based
        // position: 供应商$$1 and 本公司$$2.
        assertEquals("供应商$$1,本公司$$2", col(d.getDynamicObjectCollection("fxyz_entry_qys_signer"), "fxyz_qys_action_name"));
    }

    @Test
    public void statusOperationsFollowOnSignDetail() throws Exception {
        DynamicObject c = f.contract("BJCA", false);
        View v = open(c);
        v.invokeOperation("save");
        v.invokeOperation("submit");
        // Each step is paired with the detail status expected after it: audit gives C, unaudit B,
        // unsubmit A. Each step starts from the previous one's status, so this order is required.
        String[][] steps = {{"audit", "C"}, {"unaudit", "B"}, {"unsubmit", "A"}};
        for (String[] s : steps) {
            assertTrue(s[0], v.invokeOperation(s[0]).isSuccess());
            assertEquals(s[0], s[1], detail(c.getPkValue()).getString("billstatus"));
        }
        // An OFFLINE contract put straight into status B, with no save or submit through the view,
        // can still be audited.
        DynamicObject offline = f.contract("OFFLINE", false);
        offline.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{offline});
        assertTrue(open(offline).invokeOperation("audit").isSuccess());
    }

    @Test
    public void counterpartyChangesResyncPanelSigners() throws Exception {
        View v = open(f.contract("BJCA", false));
        View p = panel();
        DynamicObject third = Host.seed("fxyz_counterparty", "number", "C003", "name", "丙公司", "fxyz_type", "1", "fxyz_codes", "X3");
        // Replaces the party on row 0 and fires tenant_update. The panel's second signer becomes
        // 丙公司, and a form action is sent to the panel's page id.
        v.setValue("fxyz_party", third, 0);
        v.invokeOperation("tenant_update");
        assertEquals("本公司,丙公司", col(p.getModel().getEntryEntity("fxyz_entry_ca_sign"), "fxyz_ca_sign_name"));
        assertTrue(v.getSentFormActions().contains(p.getPageId()));
        // Deleting the selected row 0 through delete_tenant leaves only 本公司 as a signer.
        v.clickRow("fxyz_entryentity", 0);
        v.invokeOperation("delete_tenant");
        assertEquals("本公司", col(p.getModel().getEntryEntity("fxyz_entry_ca_sign"), "fxyz_ca_sign_name"));

        // Fakes the counterparty dialog closing with isNew data. The tenantedit callback on the
        // contract plugin adds 供应商 back at entry row 1 and resyncs the panel's signers.
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("fxyz_counterparty");
        dialog.setCloseCallBack(new CloseCallBack(v.getPlugin(ContractSignFormPlugin.class), "tenantedit"));
        v.showForm(dialog);
        View d = Host.lastView("fxyz_counterparty");
        Map<String, Object> data = new HashMap<>();
        data.put("isNew", true);
        data.put("tenant", f.them);
        data.put("class", f.side);
        data.put("codes", f.them.getString("fxyz_codes"));
        d.returnDataToParent(data);
        d.close();
        assertEquals("供应商", v.getModel().getValue("fxyz_counterpart_name", 1));
        assertEquals("本公司,供应商", col(p.getModel().getEntryEntity("fxyz_entry_ca_sign"), "fxyz_ca_sign_name"));
    }

    @Test
    public void signDetailLabelOpensDetailEditableOnlyInDraft() throws Exception {
        DynamicObject c = f.contract("BJCA", false);
        View v = open(c);
        v.invokeOperation("save");
        // The label opens the stored detail. It opens in EDIT while the contract is a draft and in
        // VIEW after submit.
        v.click("fxyz_show_sign_detail");
        BillShowParameter shown = (BillShowParameter) Host.lastView("fxyz_contract_sign_detail").getFormShowParameter();
        assertEquals(String.valueOf(detail(c.getPkValue()).getPkValue()), String.valueOf(shown.getPkId()));
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        v.invokeOperation("submit");
        v.click("fxyz_show_sign_detail");
        assertEquals(OperationStatus.VIEW, Host.lastView("fxyz_contract_sign_detail").getFormShowParameter().getStatus());
    }

    @Test
    public void attachmentSizeChangeAsksForAutoSave() throws Exception {
        View v = open(f.contract("BJCA", false));
        // Changing fxyz_attachment_size queues only the auto_save client callback.
        v.setValue("fxyz_attachment_size", 1);
        assertEquals("[auto_save]", v.getClientCallBacks().toString());
    }
}
