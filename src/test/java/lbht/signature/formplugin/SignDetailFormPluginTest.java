/*
 * Drives the contract sign detail bill through its form actions: opening the linked contract,
 * committing, and the sign_in_ca operation on CA file rows. Each test opens a fresh view through
 * Host, acts on model values or rows, and then checks what the view recorded (shown forms, opened
 * URLs, tips) or what was stored. The Fixture rule supplies the contracts, the sign details and
 * the CA service whose URL prefixes the opened pages.
 */
package lbht.signature.formplugin;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import host.Host;
import host.View;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import lbht.signature.Fixture;
import org.junit.Rule;
import org.junit.Test;

public class SignDetailFormPluginTest {
    /**
     * SD is the sign detail form id; FILES is the CA file entry whose selected row sign_in_ca acts
     * on.
     */
    private static final String SD = "fxyz_contract_sign_detail", FILES = "fxyz_entry_ca_files";
    @Rule
    public final Fixture f = new Fixture();

    @Test
    public void showContractOpensItEditableOnlyWhileDraft() throws Exception {
        Object contractId = f.contract(null, false).getPkValue();
        // Status A must open the contract in EDIT status and status C in VIEW status; no other
        // status is covered here.
        for (String status : new String[]{"A", "C"}) {
            View v = Host.open(SD, f.caDetail(status, contractId).getPkValue());
            v.click("fxyz_show_contract");
            View c = v.getShownForms().get(0);
            assertEquals("fxyz_contract", c.meta.id);
            assertEquals(contractId, c.getModel().getDataEntity().getPkValue());
            assertEquals("A".equals(status) ? OperationStatus.EDIT : OperationStatus.VIEW, c.getFormShowParameter().getStatus());
        }
        // A detail with no contract id must open no form at all.
        View v = Host.open(SD, f.caDetail("A", null).getPkValue());
        v.click("fxyz_show_contract");
        assertTrue(v.getShownForms().isEmpty());
    }

    @Test
    public void commitEmptiesTheOtherMechanismsEntries() throws Exception {
        // QJ and BJCA each keep their own file entry and must lose the other mechanism's entry on
        // commit.
        for (String m : new String[]{"QJ", "BJCA"}) {
            View c = Host.open("fxyz_contract", f.contract(m, false).getPkValue());
            assertTrue(c.invokeOperation("save").isSuccess());
            // Saving the contract fills fxyz_sign_detail_fid, which is the id of the detail opened
            // here.
            View v = Host.open(SD, c.getModel().getValue("fxyz_sign_detail_fid"));
            boolean qj = "QJ".equals(m);
            String own = qj ? "fxyz_entry_qj_files" : FILES, other = qj ? "fxyz_entry_ca_sign" : "fxyz_entryentity_qj";
            // A row is added to the other mechanism's entry so that the commit has something to
            // empty.
            v.getModel().createNewEntryRow(other);
            if (!qj) { // the signed-document slot the contract's submit fills
                v.setValue("fxyz_ca_document_sign", v.getModel().getValue("fxyz_ca_document", 0), 0);
            }
            assertTrue(m, v.invokeOperation("commit").isSuccess());
            DynamicObject d = BusinessDataServiceHelper.loadSingle(v.getModel().getDataEntity().getPkValue(), SD);
            assertEquals("B", d.getString("billstatus"));
            assertTrue(m, d.getDynamicObjectCollection(other).isEmpty());
            // The own entry still holds exactly one row, so the commit empties only the other
            // entry.
            assertEquals(m, 1, d.getDynamicObjectCollection(own).size());
        }
    }

    @Test
    public void signInCaOpensTheCaPageWithATokenOfTheDocument() throws Exception {
        f.useCA();
        View v = Host.open(SD, f.caDetail("C", null).getPkValue());
        // Row 0 twice and then row 1: the same document must give the same token URL, and a
        // different document a different one.
        for (int row : new int[]{0, 0, 1}) {
            v.clickRow(FILES, row);
            v.invokeOperation("sign_in_ca");
        }
        List<String> urls = v.getOpenedUrls();
        String page = f.ca.getUrl() + "ec-web/ecLogin/innerSignClient?token=";
        assertEquals(3, urls.size());
        for (String url : urls) {
            // After the page prefix the token must be URL-safe, made only of letters, digits,
            // underscores or hyphens.
            assertTrue(url, url.startsWith(page) && url.substring(page.length()).matches("[A-Za-z0-9_-]+"));
        }
        assertEquals(urls.get(0), urls.get(1));
        assertNotEquals(urls.get(0), urls.get(2));
        assertTrue(v.getTips().isEmpty());
    }

    @Test
    public void signInCaTellsWhyNothingOpens() throws Exception {
        f.useCA();
        View v = Host.open(SD, f.caDetail("C", null).getPkValue());
        // Each of the three calls is set up to fail for a different reason and adds one tip, in
        // this order: row 2, then row 0 with sign state D, then sign method 1.
        v.clickRow(FILES, 2);
        v.invokeOperation("sign_in_ca");
        v.clickRow(FILES, 0);
        v.setValue("fxyz_sign_state", "D");
        v.invokeOperation("sign_in_ca");
        v.setValue("fxyz_ca_sign_method", "1");
        v.invokeOperation("sign_in_ca");
        assertEquals(Arrays.asList("该文档已不需要继续签署！", "该合同流程已不能继续签署！", "未发起合同签署或签署类型不匹配！"), v.getTips());
        // None of the failing cases may open a URL.
        assertTrue(v.getOpenedUrls().isEmpty());
    }
}
