/*
 * Checks which QYS action types the F7 on a signer row offers. The expected choice depends on
 * whether online signing runs against a private server and on whether the signer is a company or a
 * person. One panel is opened for a contract with a person added as the third party, each row is
 * picked before and after the deployment switches change, and the same panel is reused for both
 * rounds.
 */
package lbht.signature.controller;

import static org.junit.Assert.*;

import java.util.List;

import host.Host;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.signature.Fixture;
import org.junit.Rule;
import org.junit.Test;

public class QYSActionTypeFilterControllerTest {
    @Rule
    public final Fixture f = new Fixture();

    /**
     * Seeds an action type with its private and public flags and returns its primary key for
     * comparison.
     */
    private static Object type(String number, boolean privateServer, boolean publicCloud) {
        return Host.seed("fxyz_qys_action_type", "number", number, "name", number, "fxyz_is_private", privateServer,
                "fxyz_is_public", publicCloud).getPkValue();
    }

    /**
     * Selects the signer row first so the F7 filters for it. The helper returns the single offered
     * key, or the whole list when the count is not one, so a failing assertion shows what was
     * offered.
     */
    private static Object picked(View panel, int signer) {
        panel.clickRow("fxyz_entry_qys_signer", signer);
        List<DynamicObject> l = panel.pickF7("fxyz_qys_action_type", -1);
        return l.size() == 1 ? l.get(0).getPkValue() : l;
    }

    @Test
    public void actionTypesFollowTheDeploymentAndTheSignerType() throws Exception {
        // PERSONAL is marked for both deployments, CORPORATE only for a private server, and
        // COMPANY only for public.
        Object personal = type("PERSONAL", true, true), corporate = type("CORPORATE", true, false), company = type("COMPANY", false, true);
        f.contractType.set("fxyz_sign_sequence", "3");
        SaveServiceHelper.save(new DynamicObject[]{f.contractType});
        DynamicObject c = f.contract("QYS_PRIVATE", false);
        f.addPerson(c);
        Host.open("fxyz_contract", c.getPkValue());
        View panel = Host.lastView("fxyz_contract_sign_layout");
        // Row 2 is the person added by addPerson; its signer type is expected to be PERSONAL.
        assertEquals("PERSONAL", panel.getModel().getValue("fxyz_qys_signer_type", 2));
        // With online signing off, the company row is expected to get the public-only COMPANY type
        // and the person row PERSONAL.
        assertEquals(company, picked(panel, 0));
        assertEquals(personal, picked(panel, 2));
        // The switches now describe a private QYS server; the panel stays open, so the next picks
        // read the new parameters.
        f.params.put("fxyz_is_online_sign", true);
        f.params.put("fxyz_is_using_qys", true);
        f.params.put("fxyz_is_private_server", true);
        Host.setAppParams("fxyz_draft", f.params);
        // On a private server the company row expects CORPORATE, and the person row keeps PERSONAL
        // because that type carries both flags.
        assertEquals(corporate, picked(panel, 0));
        assertEquals(personal, picked(panel, 2));
    }
}
