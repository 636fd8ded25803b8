/*
 * Checks that the seal F7 on a QYS signer row narrows the QYS_PRIVATE seals differently for our
 * own company and for the other company. Five seals held by our company are seeded, each differing
 * from a plain normal company seal by one trait: a seal fid, a personal type, not being the
 * subject, or a stopped status. The test then compares the numbers offered on row 0 (them) and row
 * 1 (us), in list order, with the expected lists.
 */
package lbht.signature.controller;

import static org.junit.Assert.*;

import java.util.ArrayList;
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

public class SealMechanismFilterControllerTest {
    private static final String SEAL = "fxyz_seal_manager";
    @Rule
    public final Fixture f = new Fixture();
    /**
     * Set inside the test before seal is called, because every seal uses it as its group.
     */
    private DynamicObject mechanism;

    /** A seal of the QYS_PRIVATE group held by our company (as the subject or not). */
    private String seal(String number, String status, String type, String fid, boolean subject) {
        DynamicObjectCollection holders = BusinessDataServiceHelper.newDynamicObject(SEAL).getDynamicObjectCollection("fxyz_counterpart");
        DynamicObject holder = holders.addNew();
        holder.set("fxyz_codes", f.us.getString("fxyz_codes"));
        holder.set("fxyz_isthesubject", subject);
        Host.seed(SEAL, "number", number, "name", number, "group", mechanism, "fxyz_seal_status", status,
                "fxyz_seal_type", type, "fxyz_seal_fid", fid, "fxyz_counterpart", holders);
        return number;
    }

    /**
     * Keeps the F7's order, so the expected lists must follow the order in which the seals are
     * returned.
     */
    private static List<String> numbers(List<DynamicObject> l) {
        List<String> out = new ArrayList<>();
        for (DynamicObject o : l) {
            out.add(o.getString("number"));
        }
        return out;
    }

    @Test
    public void sealsAreNarrowedForTheSubjectAndForOtherCompanies() throws Exception {
        // Turns on online signing with QYS on a private server, which the filter is expected to
        // depend on.
        f.params.put("fxyz_is_online_sign", true);
        f.params.put("fxyz_is_using_qys", true);
        f.params.put("fxyz_is_private_server", true);
        Host.setAppParams("fxyz_draft", f.params);
        Host.seed("fxyz_qys_action_type", "number", "CORPORATE", "name", "企业签章", "fxyz_is_private", true);
        mechanism = Host.seed("fxyz_sign_mechanism", "number", "QYS_PRIVATE", "name", "契约锁私有");
        // A is the plain case; B differs only by fid F-1, C by personal type, and D by not being
        // the subject.
        String plain = seal("A", "NORMAL", "COMPANY", "", true), synced = seal("B", "NORMAL", "COMPANY", "F-1", true),
                personal = seal("C", "NORMAL", "PERSONAL", "", true), notSubject = seal("D", "NORMAL", "COMPANY", "", false);
        // Seal E is stopped and appears in neither expected list.
        seal("E", "STOPPED", "COMPANY", "", true);
        f.contractType.set("fxyz_sign_sequence", "3");
        SaveServiceHelper.save(new DynamicObject[]{f.contractType});
        Host.open("fxyz_contract", f.contract("QYS_PRIVATE", false).getPkValue());
        View panel = Host.lastView("fxyz_contract_sign_layout");
        // Confirms that row 0 is the other company before its seals are checked.
        assertEquals(f.them.getString("name"), panel.getModel().getValue("fxyz_qys_signer_name", 0));
        // For the other company, A, C and D are expected; B with a fid and the stopped E are left
        // out.
        assertEquals(Arrays.asList(plain, personal, notSubject), numbers(panel.pickF7("fxyz_qys_seal", 0)));
        // For our own company only normal company seals held as subject are expected, namely A and
        // B; C is personal and D is not the subject.
        assertEquals(Arrays.asList(plain, synced), numbers(panel.pickF7("fxyz_qys_seal", 1)));
    }
}
