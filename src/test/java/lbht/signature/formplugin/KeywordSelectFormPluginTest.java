/*
 * Tests the keyword picker opened from a QYS_PRIVATE sign panel. It checks which keyword rows the
 * picker offers for each file and how a picked keyword is written into the signers' file keys. The
 * panel helper seeds keyword sets, sets sign order "3" and saves the contract with its template.
 * It then uploads a file and opens the contract, returning its sign panel. The contract field
 * keeps that contract so tests can remove its attachments. column reads column a of one file row's
 * keyword subentry.
 */
package lbht.signature.formplugin;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.Host;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.signature.Fixture;
import org.junit.Rule;
import org.junit.Test;

public class KeywordSelectFormPluginTest {
    private static final String ATTS = "fxyz_entry_attachment", WORDS = "fxyz_subentry_keyword", SIGNERS = "fxyz_entry_qys_signer",
            FILES = "fxyz_qys_sign_file", KEY = "fxyz_qys_sign_key";
    @Rule
    public final Fixture f = new Fixture();
    private DynamicObject contract;

    /**
     * Seeds one keyword set of the given type for the fixture contract type. Each word goes into
     * column a, and the same word prefixed by 乙 goes into column b.
     */
    private void keywords(String type, DynamicObject template, String... a) {
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("fxyz_esign_keyword").getDynamicObjectCollection("fxyz_entry_keyword");
        for (String w : a) {
            DynamicObject r = rows.addNew();
            r.set("fxyz_keyword_a", w);
            r.set("fxyz_keyword_b", "乙" + w);
        }
        Host.seed("fxyz_esign_keyword", "number", type, "name", type, "fxyz_type", type, "fxyz_contract_type", f.contractType,
                "fxyz_template", template, "fxyz_entry_keyword", rows);
    }

    /** The panel of a QYS_PRIVATE contract (signers in entry order) with the template's file and an uploaded one. */
    private View panel(boolean withKeywords) throws Exception {
        DynamicObject tpl = Host.seed("fxyz_template", "number", "T1", "name", "采购范本");
        // The TEMPLATE set is tied to tpl and the CONTRACT set to no template. The picker offers
        // the template word only for the first file and the CONTRACT words for both files.
        if (withKeywords) {
            keywords("TEMPLATE", tpl, "甲方盖章处");
            keywords("CONTRACT", null, "$$（盖章）", "甲方签字");
        }
        f.contractType.set("fxyz_sign_sequence", "3");
        contract = f.contract("QYS_PRIVATE", true);
        contract.set("fxyz_template", tpl);
        SaveServiceHelper.save(new DynamicObject[]{f.contractType, contract});
        Host.addAttachment("fxyz_contract", contract.getPkValue(), "attachmentpanel", "补充协议.pdf", Host.pdf("x"), false);
        Host.open("fxyz_contract", contract.getPkValue());
        return Host.lastView("fxyz_contract_sign_layout");
    }

    private static List<String> column(DynamicObject attachmentRow) {
        List<String> l = new ArrayList<>();
        for (DynamicObject r : attachmentRow.getDynamicObjectCollection(WORDS)) {
            l.add(r.getString("fxyz_keyword_a"));
        }
        return l;
    }

    @Test
    public void pickedKeywordsGoIntoTheSignersFiles() throws Exception {
        View p = panel(true);
        p.invokeOperation("select_keyword");
        View k = p.getShownForms().get(0);
        assertEquals("fxyz_choose_keyword", k.meta.id);
        DynamicObjectCollection atts = k.getModel().getEntryEntity(ATTS);
        assertEquals(Arrays.asList("甲方盖章处", "$$（盖章）", "甲方签字"), column(atts.get(0)));
        assertEquals(Arrays.asList("$$（盖章）", "甲方签字"), column(atts.get(1)));
        assertTrue(k.isEnabled("btnok"));
        // Picks word row 2 of file 0 (甲方签字). Afterwards every signer's first file key is 甲方签字, and
        // the second file key is $$（盖章） with the signer's name in place of $$.
        k.clickRow(ATTS, 0);
        k.clickRow(WORDS, 2);
        k.click("btnok");
        assertTrue(k.isClosed());
        DynamicObjectCollection signers = p.getModel().getEntryEntity(SIGNERS);
        assertEquals(2, signers.size());
        for (DynamicObject signer : signers) {
            DynamicObjectCollection files = signer.getDynamicObjectCollection(FILES);
            assertEquals("甲方签字", files.get(0).getString(KEY));
            assertEquals(signer.getString("fxyz_qys_signer_name") + "（盖章）", files.get(1).getString(KEY));
        }
        // The panel must also refresh the file subentry view.
        assertTrue(p.getUpdatedViews().contains(FILES));
    }

    @Test
    public void replaceKeywordOffersThePartysColumnForOneFile() throws Exception {
        View p = panel(true);
        // With signer 0 and its file 0 selected, replace_keyword offers one file row and only
        // column a. Picking word 1 ($$（盖章）) changes only that cell. Signer 1 still has 甲方盖章处, and
        // signer 0's second file still has 甲方签字.
        p.clickRow(SIGNERS, 0);
        p.clickRow(FILES, 0);
        p.invokeOperation("replace_keyword");
        View k = p.getShownForms().get(0);
        assertEquals(1, k.getModel().getEntryRowCount(ATTS));
        assertTrue(k.isVisible("fxyz_keyword_a"));
        assertFalse(k.isVisible("fxyz_keyword_b") || k.isVisible("fxyz_keyword_c") || k.isVisible("fxyz_keyword_d"));
        k.clickRow(WORDS, 1);
        k.click("btnok");
        DynamicObjectCollection signers = p.getModel().getEntryEntity(SIGNERS);
        assertEquals(signers.get(0).getString("fxyz_qys_signer_name") + "（盖章）", signers.get(0).getDynamicObjectCollection(FILES).get(0).getString(KEY));
        assertEquals("甲方盖章处", signers.get(1).getDynamicObjectCollection(FILES).get(0).getString(KEY));
        assertEquals("甲方签字", signers.get(0).getDynamicObjectCollection(FILES).get(1).getString(KEY));
    }

    @Test
    public void nothingToPick() throws Exception {
        View p = panel(false);
        p.invokeOperation("select_keyword");
        // Without any keyword sets the picker still opens, but btnok is disabled.
        assertFalse(p.getShownForms().get(0).isEnabled("btnok"));
        for (Map<String, Object> a : AttachmentServiceHelper.getAttachments("fxyz_contract", contract.getPkValue(), "attachmentpanel")) {
            AttachmentServiceHelper.remove("fxyz_contract", contract.getPkValue(), a.get("uid"));
        }
        // Once every attachment is removed, no second picker opens and the tip appears on the
        // parent view.
        p.invokeOperation("select_keyword");
        assertEquals(1, p.getShownForms().size());
        assertEquals(Arrays.asList("请先上传并保存附件！"), ((View) p.getParentView()).getTips());
    }
}
