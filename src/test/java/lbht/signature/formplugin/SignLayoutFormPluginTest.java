/*
 * Exercises the sign layout panel embedded in the contract form: CA signing from the panel,
 * commit, the QYS private signer tree and the seal F7 filter. panel() opens the contract and takes
 * the panel view that Host opened last with that id, so every test reaches the panel only through
 * its parent contract. row() finds a signer row by the party's name, which lets the tests address
 * company, person and own rows without fixed indices.
 */
package lbht.signature.formplugin;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import host.Host;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.signature.Fixture;
import org.junit.Rule;
import org.junit.Test;

public class SignLayoutFormPluginTest {
    /**
     * PANEL is the embedded panel form id, SIGNERS the QYS signer entry that holds both parent
     * rows and sub-rows, and FILES the CA file entry.
     */
    private static final String PANEL = "fxyz_contract_sign_layout", SIGNERS = "fxyz_entry_qys_signer", FILES = "fxyz_entry_ca_files";
    @Rule
    public final Fixture f = new Fixture();

    /** Opens the contract and returns its panel. */
    private static View panel(DynamicObject contract) {
        // The returned contract view is not used here; opening the contract is what creates the
        // panel that lastView then returns.
        Host.open("fxyz_contract", contract.getPkValue());
        return Host.lastView(PANEL);
    }

    @Test
    public void signInCaFromThePanelOpensTheCaPageOfItsDocument() throws Exception {
        f.useCA();
        DynamicObject c = f.contract("BJCA", false), d = f.caDetail("C", c.getPkValue());
        // The contract is set to status C, linked to the detail by id and bill number, and saved,
        // so the panel opened afterwards works on the same detail as the bill view.
        c.set("billstatus", "C");
        c.set("fxyz_sign_detail_fid", d.getString("id"));
        c.set("fxyz_sign_detail_no", d.getString("billno"));
        SaveServiceHelper.save(new DynamicObject[]{c});
        View p = panel(c), bill = Host.open("fxyz_contract_sign_detail", d.getPkValue());
        // Row 0 is signed once from the panel and once from the detail bill; only the token parts
        // of the two URLs are compared, so the page paths may differ.
        for (View v : new View[]{p, bill}) {
            v.clickRow(FILES, 0);
            v.invokeOperation("sign_in_ca");
        }
        String url = p.getOpenedUrls().get(0), same = bill.getOpenedUrls().get(0);
        assertTrue(url, url.startsWith(f.ca.getUrl() + "ec-web/ecLogin/"));
        assertEquals(same.substring(same.indexOf("?token=")), url.substring(url.indexOf("?token=")));

        // Row 2, then row 1 with sign state D, then fxyz_id_sys cleared: each call must add one
        // tip, in the same order as on the detail bill, and open no further URL.
        p.clickRow(FILES, 2);
        p.invokeOperation("sign_in_ca");
        p.clickRow(FILES, 1);
        p.getModel().setValue("fxyz_sign_state", "D");
        p.invokeOperation("sign_in_ca");
        p.getModel().setValue("fxyz_id_sys", null);
        p.invokeOperation("sign_in_ca");
        assertEquals(Arrays.asList("该文档已不需要继续签署！", "该合同流程已不能继续签署！", "未发起合同签署或签署类型不匹配！"), p.getTips());
        // Only the URL from the first, successful call is recorded.
        assertEquals(1, p.getOpenedUrls().size());
    }

    @Test
    public void commitOnThePanelEmptiesTheOtherMechanismsEntries() throws Exception {
        View p = panel(f.contract("QJ", false));
        // The contract is saved through the parent view before the panel commits, and the stored
        // detail is then loaded by the panel's primary key.
        p.getParentView().invokeOperation("save");
        // A CA sign row is added to a QJ contract's detail so that the commit has another
        // mechanism's row to empty.
        p.getModel().createNewEntryRow("fxyz_entry_ca_sign");
        assertTrue(p.invokeOperation("commit").isSuccess());
        DynamicObject d = BusinessDataServiceHelper.loadSingle(p.getModel().getDataEntity().getPkValue(), "fxyz_contract_sign_detail");
        assertEquals("B", d.getString("billstatus"));
        assertTrue(d.getDynamicObjectCollection("fxyz_entry_ca_sign").isEmpty());
        assertEquals(1, d.getDynamicObjectCollection("fxyz_entry_qj_files").size());
    }

    /** The signer row of a party on the panel. */
    private static int row(View p, DynamicObject party) {
        DynamicObjectCollection rows = p.getModel().getEntryEntity(SIGNERS);
        for (int i = 0; i < rows.size(); i++) {
            if (party.getString("name").equals(rows.get(i).getString("fxyz_qys_signer_name"))) {
                return i;
            }
        }
        // The result is -1 when no row carries the party's name; when names repeat, the first
        // matching row wins.
        return -1;
    }

    @Test
    public void qysPrivateSubRowsOnlyUnderTopLevelCompanyRows() throws Exception {
        // With a person added, the QYS_PRIVATE contract's panel shows three signer rows, and
        // f.them's row is one under which a sub-row may be inserted.
        DynamicObject c = f.contract("QYS_PRIVATE", false), person = f.addPerson(c);
        View p = panel(c);
        DynamicObjectCollection rows = p.getModel().getEntryEntity(SIGNERS);
        assertEquals(3, rows.size());
        int at = row(p, f.them);
        p.clickRow(SIGNERS, at);
        // Inserting under that top-level row adds one sub-row directly after it, and the sub-row's
        // pid is the parent's id.
        p.invokeOperation("insert_qys_entry");
        assertEquals(4, rows.size());
        DynamicObject parent = rows.get(at), sub = rows.get(at + 1);
        assertEquals(parent.getLong("id"), sub.getLong("pid"));
        // The sub-row copies these five identity fields from its parent and gets one sign-file row
        // carrying the parent's first document.
        for (String k : new String[]{"fxyz_qys_signer_name", "fxyz_qys_signer_code", "fxyz_qys_signer_type", "fxyz_counterpart_type", "fxyz_qys_signer_phone"}) {
            assertEquals(k, parent.getString(k), sub.getString(k));
        }
        DynamicObjectCollection files = sub.getDynamicObjectCollection("fxyz_qys_sign_file");
        assertEquals(1, files.size());
        assertEquals(parent.getDynamicObjectCollection("fxyz_qys_sign_file").get(0).getString("fxyz_qys_sign_document"),
                files.get(0).getString("fxyz_qys_sign_document"));
        for (int under : new int[]{at + 1, row(p, person)}) { // under a sub-row, under a person
            p.clickRow(SIGNERS, under);
            p.invokeOperation("insert_qys_entry");
        }
        // Neither insert added a row: one was under a sub-row, the other under a person.
        assertEquals(4, rows.size());
        p.clickRow(SIGNERS, at);
        // Deleting the parent while it still has a sub-row leaves four rows, but deleting the
        // sub-row itself removes it.
        p.invokeOperation("delete_qys_signer_entry");
        assertEquals(4, rows.size());
        p.clickRow(SIGNERS, at + 1);
        p.invokeOperation("delete_qys_signer_entry");
        assertEquals(3, rows.size());
        assertFalse(rows.contains(sub));
    }

    @Test
    public void sealPickerOffersTheMechanismsSealsToCompaniesOnly() throws Exception {
        // There are two mechanisms, each with one NORMAL seal; only the QYS_PRIVATE one should be
        // offered.
        DynamicObject qys = Host.seed("fxyz_sign_mechanism", "number", "QYS_PRIVATE", "name", "契约锁私有");
        DynamicObject bjca = Host.seed("fxyz_sign_mechanism", "number", "BJCA", "name", "北京CA");
        DynamicObject seal = Host.seed("fxyz_seal_manager", "number", "S1", "name", "合同章", "group", qys, "fxyz_seal_status", "NORMAL");
        Host.seed("fxyz_seal_manager", "number", "S2", "name", "CA合同章", "group", bjca, "fxyz_seal_status", "NORMAL");
        DynamicObject c = f.contract("QYS_PRIVATE", false), person = f.addPerson(c);
        View p = panel(c);
        List<DynamicObject> seals = p.pickF7("fxyz_qys_seal", row(p, f.them));
        assertEquals(1, seals.size());
        assertEquals(seal.getPkValue(), seals.get(0).getPkValue());
        // On a person row pickF7 returns null, not an empty list.
        assertNull(p.pickF7("fxyz_qys_seal", row(p, person)));
        // our own row, before an action type is chosen: our seals of the group
        DynamicObjectCollection owners = BusinessDataServiceHelper.newDynamicObject("fxyz_seal_manager").getDynamicObjectCollection("fxyz_counterpart");
        // The counterpart entry marks S3 as our company's seal through our codes, with
        // fxyz_isthesubject set.
        owners.addNew().set("fxyz_codes", f.us.getString("fxyz_codes"));
        owners.get(0).set("fxyz_isthesubject", true);
        DynamicObject ours = Host.seed("fxyz_seal_manager", "number", "S3", "name", "本公司合同章", "group", qys,
                "fxyz_seal_status", "NORMAL", "fxyz_counterpart", owners);
        int us = row(p, f.us);
        // The action type must still be empty here so that the check covers the row before a type
        // is chosen.
        assertNull(p.getModel().getValue("fxyz_qys_action_type", us));
        seals = p.pickF7("fxyz_qys_seal", us);
        // S1, which has no owner entry, is not offered on our row; only S3 is.
        assertEquals(1, seals.size());
        assertEquals(ours.getPkValue(), seals.get(0).getPkValue());
    }
}
