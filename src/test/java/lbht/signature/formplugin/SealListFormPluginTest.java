/*
 * Checks that the seal list's update-seal toolbar button does nothing until a mechanism node is
 * chosen in the tree, and that it then runs the seal_sync flow once with that mechanism and
 * reloads the rows. The order of steps matters: the first click, with no node, must record no flow
 * run, and the seal seeded after the node is set appears only after the second click's refresh.
 */
package lbht.signature.formplugin;

import static org.junit.Assert.*;

import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import lbht.signature.Fixture;
import org.junit.Rule;
import org.junit.Test;

public class SealListFormPluginTest {
    @Rule
    public final Fixture f = new Fixture();

    @Test
    public void syncSealsRunsTheFlowForTheSelectedMechanismAndRefreshes() {
        DynamicObject qys = Host.seed("fxyz_sign_mechanism", "number", "QYS", "name", "契约锁");
        ListView list = Host.openList("fxyz_seal_manager");
        list.clickItem("tbmain", "fxyz_update_seal");
        // No tree node is selected yet, so the click must not start any flow.
        assertTrue(Host.getFlowRuns().isEmpty());

        list.setTreeNode(qys.getPkValue());
        DynamicObject seal = Host.seed("fxyz_seal_manager", "number", "S1", "name", "合同章", "group", qys);
        // The seal is seeded after the list has loaded, so the rows stay empty until the click
        // refreshes them; this separates the refresh from an initial load.
        assertTrue(list.getRows().isEmpty());
        list.clickItem("tbmain", "fxyz_update_seal");
        assertEquals(1, Host.getFlowRuns().size());
        Object[] run = Host.getFlowRuns().get(0);
        assertEquals("seal_sync", run[0]);
        // A recorded run holds the flow number at index 0 and a list of arguments at index 1,
        // whose first element is the selected mechanism.
        assertEquals(qys.getPkValue(), ((DynamicObject) ((List<?>) run[1]).get(0)).getPkValue());
        assertEquals(1, list.getRows().size());
        assertEquals(seal.getPkValue(), list.getRows().get(0).getPkValue());
    }
}
