/*
 * Checks that saving a second default action scheme for the same contract type, template and sign
 * object is refused, while a disabled scheme, another template or a non-default scheme does not
 * clash. save() marks the scheme as default and then calls saveAs(), which fills the key fields
 * with the fixture's contract type and f.them. stored() queries by number, which shows that a
 * refused save wrote nothing.
 */
package lbht.signature.util;

import static org.junit.Assert.*;

import host.Host;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import lbht.signature.Fixture;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class QYSActionDefaultValidatorTest {
    private static final String SCHEME = "fxyz_qys_action_profile";
    @Rule
    public final Fixture f = new Fixture();
    private DynamicObject template;

    @Before
    public void setUp() {
        // A fresh template is seeded before each test, and both tests build their clashing schemes
        // on it.
        template = Host.seed("fxyz_template", "number", "T1", "name", "采购范本");
    }

    /** A user fills in a default scheme for the supplier and saves it. */
    private OperationResult save(View v, String number, DynamicObject tpl) {
        v.setValue("fxyz_is_default", true);
        return saveAs(v, number, tpl);
    }

    private OperationResult saveAs(View v, String number, DynamicObject tpl) {
        v.setValue("number", number);
        v.setValue("name", number);
        v.setValue("fxyz_contract", f.contractType);
        v.setValue("fxyz_template", tpl);
        v.setValue("fxyz_sign_obj", f.them);
        return v.invokeOperation("save");
    }

    private static boolean stored(String number) {
        return QueryServiceHelper.exists(SCHEME, new QFilter("number", "=", number).toArray());
    }

    @Test
    public void aSecondDefaultSchemeIsRefused() {
        View first = Host.open(SCHEME);
        assertTrue(save(first, "P001", template).isSuccess());
        // the default scheme itself saves again, under a new name
        first.setValue("name", "采购默认");
        // Saving the existing default again must not count as a clash with itself.
        assertTrue(first.invokeOperation("save").isSuccess());
        OperationResult r = save(Host.open(SCHEME), "P002", template);
        assertFalse(r.isSuccess());
        // The refusal message includes the new bill number P002 and the name of the template
        // seeded in setUp.
        assertEquals("单据编号为：P002，已存在采购合同，采购范本，供应商的默认方案", r.getMessage());
        assertFalse(stored("P002"));
        // a scheme that is not the default itself saves beside it
        assertTrue(saveAs(Host.open(SCHEME), "P003", template).isSuccess());
        assertTrue(stored("P003"));
    }

    @Test
    public void anotherTemplateOrADisabledSchemeDoesNotClash() {
        DynamicObject other = Host.seed("fxyz_template", "number", "T2", "name", "服务范本");
        // P000 matches P002's template but is disabled (enable 0), and P001 is enabled and default
        // but on the first template, so neither blocks P002.
        Host.seed(SCHEME, "number", "P000", "enable", "0", "fxyz_contract", f.contractType, "fxyz_template", other,
                "fxyz_sign_obj", f.them, "fxyz_is_default", true);
        Host.seed(SCHEME, "number", "P001", "fxyz_contract", f.contractType, "fxyz_template", template,
                "fxyz_sign_obj", f.them, "fxyz_is_default", true);
        assertTrue(save(Host.open(SCHEME), "P002", other).isSuccess());
        assertTrue(stored("P002"));
    }
}
