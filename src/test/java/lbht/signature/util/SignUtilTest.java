/*
 * Tests SignUtil's settings checks, its keyword lookup, its contract type and sign sequence
 * lookup, and its PDF keyword search. set() changes one flag in the fixture's parameters and
 * pushes the whole map to fxyz_draft, so flags build up over successive calls within a test.
 * keyword() saves an fxyz_esign_keyword record with one entry row, putting the given words into
 * the columns from fxyz_keyword_a onward. a() picks column a of each returned row so that levels
 * can be compared in order.
 */
package lbht.signature.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.signature.Fixture;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;

public class SignUtilTest {
    @Rule
    public final Fixture f = new Fixture();

    private void set(String key, boolean value) {
        f.params.put(key, value);
        Host.setAppParams("fxyz_draft", f.params);
    }

    // Job 24: the settings checks follow the app parameters.
    @Test
    public void settingsChecks() {
        // With the fixture's default parameters every check is false.
        assertFalse(SignUtil.isQJSmartSeal() || SignUtil.isUsingOnlineSign() || SignUtil.isQYSPrivate() || SignUtil.isQYSPublic());
        set("fxyz_is_smart_seal", true);
        // Smart seal alone is not enough; QJ must also be in use.
        assertFalse(SignUtil.isQJSmartSeal());
        set("fxyz_is_using_qj", true);
        assertTrue(SignUtil.isQJSmartSeal());
        set("fxyz_is_online_sign", true);
        // Online sign likewise needs QYS to be in use, and QYS without the private flag counts as
        // public.
        assertFalse(SignUtil.isUsingOnlineSign());
        set("fxyz_is_using_qys", true);
        assertTrue(SignUtil.isUsingOnlineSign() && SignUtil.isQYSPublic());
        assertFalse(SignUtil.isQYSPrivate());
        set("fxyz_is_private_server", true);
        // The private flag turns private on and public off.
        assertTrue(SignUtil.isQYSPrivate());
        assertFalse(SignUtil.isQYSPublic());
    }

    private void keyword(String type, DynamicObject business, DynamicObject template, String status, String enable, String... abcd) {
        DynamicObject k = BusinessDataServiceHelper.newDynamicObject("fxyz_esign_keyword");
        k.set("fxyz_type", type);
        k.set("fxyz_contract_type", f.contractType);
        k.set("fxyz_business_type", business);
        k.set("fxyz_template", template);
        k.set("status", status);
        k.set("enable", enable);
        DynamicObject row = k.getDynamicObjectCollection("fxyz_entry_keyword").addNew();
        for (int i = 0; i < abcd.length; i++) {
            // Word i goes to column a plus i, so four words fill fxyz_keyword_a through
            // fxyz_keyword_d.
            row.set("fxyz_keyword_" + (char) ('a' + i), abcd[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{k});
    }

    private static List<String> a(List<Map<String, String>> rows) {
        List<String> l = new ArrayList<>();
        for (Map<String, String> r : rows) {
            l.add(r.get("a"));
        }
        return l;
    }

    // Job 25: keywords per level (template apart), audited and enabled records of the right scope only.
    @Test
    public void keywordsByLevel() {
        DynamicObject bt = Host.seed("fxyz_businesstype", "number", "B01", "name", "办公");
        DynamicObject other = Host.seed("fxyz_businesstype", "number", "B02", "name", "工程");
        DynamicObject tpl = Host.seed("fxyz_template", "number", "T01", "name", "范本");
        // There are seven records: one template record, one business record for each business
        // type, an unaudited contract record (status A), an audited one, a disabled overall record
        // and an enabled one.
        keyword("TEMPLATE", bt, tpl, "C", "1", "甲方", "乙方", "丙方", "丁方");
        keyword("BUSINESS", other, null, "C", "1", "工程");
        keyword("BUSINESS", bt, null, "C", "1", "办公");
        keyword("CONTRACT", null, null, "A", "1", "未审核");
        keyword("CONTRACT", null, null, "C", "1", "合同");
        keyword("OVERALL", null, null, "C", "0", "已禁用");
        keyword("OVERALL", null, null, "C", "1", "总体");

        // Index 0 holds the template-level rows and index 1 the rows of the other levels.
        List<Map<String, String>>[] k = SignUtil.getKeyWord("fxyz_contract", bt, tpl);
        assertEquals(1, k[0].size());
        Map<String, String> t = k[0].get(0);
        assertEquals(Arrays.asList("甲方", "乙方", "丙方", "丁方"), Arrays.asList(t.get("a"), t.get("b"), t.get("c"), t.get("d")));
        // Level rows come in business, contract, overall order; the other business type, the
        // status A record and the disabled record are left out.
        assertEquals(Arrays.asList("办公", "合同", "总体"), a(k[1]));

        // For fxyz_order only the overall keyword is returned, with no business or contract level.
        assertEquals(Arrays.asList("总体"), a(SignUtil.getKeyWord("fxyz_order", bt, tpl)[1]));
        // No template: no template level (a template keyword of the type must not be read).
        k = SignUtil.getKeyWord("fxyz_contract", bt, null);
        // With no template, index 0 is null rather than an empty list.
        assertNull(k[0]);
        assertEquals(Arrays.asList("办公", "合同", "总体"), a(k[1]));
    }

    // Job 25: contract types directly or through an enabled change model, and their sign sequence.
    @Test
    public void contractTypesAndSignSequence() {
        DynamicObject meta = Host.seed("bos_formmeta", "number", "fxyz_purchase", "name", "采购");
        // fxyz_purchase is a contract type with sign sequence 2, and CM1 maps it to
        // fxyz_purchase_change; CM2 maps fxyz_contract to fxyz_old_change but is disabled.
        Host.seed("fxyz_contracttype", "number", "fxyz_purchase", "name", "采购", "fxyz_metadatacode", meta, "fxyz_sign_sequence", "2");
        Host.seed("fxyz_changemodel", "number", "CM1", "fxyz_srcbill", "fxyz_purchase", "fxyz_xbill", "fxyz_purchase_change", "fxyz_enable", true);
        Host.seed("fxyz_changemodel", "number", "CM2", "fxyz_srcbill", "fxyz_contract", "fxyz_xbill", "fxyz_old_change", "fxyz_enable", false);

        // fxyz_contract counts as a contract even though no type record was seeded for it.
        assertTrue(SignUtil.isContainsContract("fxyz_contract"));
        assertTrue(SignUtil.isContainsContract("fxyz_purchase_change"));
        assertFalse(SignUtil.isContainsContract("fxyz_old_change"));
        assertFalse(SignUtil.isContainsContract("fxyz_order"));
        // fxyz_contract gives 1 and fxyz_old_change, reachable only through the disabled model,
        // gives 3, while fxyz_purchase_change takes its source type's sequence 2.
        assertEquals("1", SignUtil.getSignSubsequence("fxyz_contract"));
        assertEquals("2", SignUtil.getSignSubsequence("fxyz_purchase_change"));
        assertEquals("3", SignUtil.getSignSubsequence("fxyz_old_change"));
    }

    private String file(byte[] pdf) {
        // Attaches the bytes to contract 1's panel and returns the file id that
        // isPDFContainKeyWord reads.
        return (String) Host.addAttachment("fxyz_contract", 1L, "attachmentpanel", "a.pdf", pdf, false).get("FFileId");
    }

    // Job 26: a keyword on any page (case ignored) is found; an empty keyword needs no file.
    @Test
    public void pdfKeyword() throws Exception {
        String one = file(Host.pdf("Party A seal"));
        // A lower-case search text matches the capitalised page text.
        assertTrue(SignUtil.isPDFContainKeyWord(one, "party a"));
        assertFalse(SignUtil.isPDFContainKeyWord(one, "Party B"));
        // An empty keyword gives true even for a path with no file behind it.
        assertTrue(SignUtil.isPDFContainKeyWord("/no/such.pdf", ""));
        try (PDDocument two = PDDocument.load(Host.pdf("Cover")); PDDocument p2 = PDDocument.load(Host.pdf("Party B seal"));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Builds a two-page PDF whose keyword appears only on the second page.
            two.addPage(p2.getPage(0));
            two.save(out);
            assertTrue(SignUtil.isPDFContainKeyWord(file(out.toByteArray()), "Party B"));
        }
    }
}
