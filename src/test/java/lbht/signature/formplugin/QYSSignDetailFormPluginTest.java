/*
 * Tests the QYS sign detail form. It covers how picking an action type names and numbers a signer
 * action, and which actions the location combo offers. It also covers the save check that each
 * location names an existing action, the protection of required rows, and how the action type and
 * document pickers are narrowed. open saves and opens a detail with signer S01, one blank action,
 * a required SEAL action X2, and two locations naming OLD and the required X2. setUp seeds the
 * SEAL type that open uses. type seeds an action type with its private-server and public-cloud
 * flags.
 */
package lbht.signature.formplugin;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import host.Host;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.signature.Fixture;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class QYSSignDetailFormPluginTest {
    private static final String SD = "fxyz_contract_sign_detail", SIGNS = "fxyz_entity_qys_sign", ACTS = "fxyz_sub_qys_action", LOCS = "fxyz_entity_qys_file";
    @Rule
    public final Fixture f = new Fixture();
    private DynamicObject seal;

    @Before
    public void setUp() {
        // Seeded before each test so that open can put it on the required action.
        seal = type("SEAL", "盖章", true, true);
    }

    private static DynamicObject type(String number, String name, boolean privateServer, boolean publicCloud) {
        return Host.seed("fxyz_qys_action_type", "number", number, "name", name, "fxyz_is_private", privateServer, "fxyz_is_public", publicCloud);
    }

    /** A QYS sign detail: signer S01 with a new action and a required one (X2); locations naming OLD and X2 (required). */
    private View open(Object contractId) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(SD);
        d.set("billno", "SD-1");
        d.set("fxyz_sign_mechanism", "QYS");
        d.set("fxyz_draft_bill", "fxyz_contract");
        // The contract id may be null; only the picker test passes a real contract.
        d.set("fxyz_contract_fid", contractId);
        DynamicObject signer = d.getDynamicObjectCollection(SIGNS).addNew();
        signer.set("fxyz_qys_sign_no", "S01");
        signer.getDynamicObjectCollection(ACTS).addNew();
        DynamicObject must = signer.getDynamicObjectCollection(ACTS).addNew();
        must.set("fxyz_qys_action_type", seal);
        must.set("fxyz_qys_action_name", "S01-盖章-2");
        must.set("fxyz_qys_action_no", "X2");
        must.set("fxyz_qys_is_must_act", true);
        d.getDynamicObjectCollection(LOCS).addNew().set("fxyz_qys_sign_obj_action", "OLD");
        DynamicObject loc = d.getDynamicObjectCollection(LOCS).addNew();
        loc.set("fxyz_qys_sign_obj_action", "X2");
        loc.set("fxyz_qys_is_must", true);
        SaveServiceHelper.save(new DynamicObject[]{d});
        return Host.open(SD, d.getPkValue());
    }

    @Test
    public void pickedActionIsNamedOfferedAndMustMatchEveryLocation() {
        View v = open(null);
        IDataModel m = v.getModel();
        v.clickRow(ACTS, 0);
        v.setValue("fxyz_qys_action_type", seal.getPkValue());
        // Picking SEAL on the blank action 0 names it from the signer number, the type name and
        // the 1-based row: S01-盖章-1. Its number is the Base64 text of that name's bytes in the
        // default charset.
        String name = "S01-盖章-1", no = Base64.getEncoder().encodeToString(name.getBytes());
        assertEquals(name, m.getValue("fxyz_qys_action_name", 0, 0));
        assertEquals(no, m.getValue("fxyz_qys_action_no", 0, 0));
        List<String> offered = new ArrayList<>();
        for (ComboItem i : v.getComboItems("fxyz_qys_sign_obj_action")) {
            offered.add(i.getCaption().getLocaleValue() + "=" + i.getValue());
        }
        // The location combo lists every action as caption=value, in action order.
        assertEquals(Arrays.asList(name + "=" + no, "S01-盖章-2=X2"), offered);

        // Location row 0 still names OLD, which matches no action, so save fails with a message
        // for row 1. After pointing the row at the new number, save passes and
        // fxyz_qys_sign_action_no holds that number.
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals(Arrays.asList("签署位置的第1行签署动作不匹配，请修改！"), v.getMessages());
        v.setValue("fxyz_qys_sign_obj_action", no, 0);
        assertTrue(v.invokeOperation("save").isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(m.getDataEntity().getPkValue(), SD);
        assertEquals(no, saved.getDynamicObjectCollection(LOCS).get(0).getString("fxyz_qys_sign_action_no"));
    }

    @Test
    public void requiredRowsStayAndLockOnRowClick() {
        View v = open(null);
        IDataModel m = v.getModel();
        // Clicking the signer row locks the action type only on action row 1, the required one.
        v.clickRow(SIGNS, 0);
        assertFalse(v.isEnabled("fxyz_qys_action_type", 1));
        assertTrue(v.isEnabled("fxyz_qys_action_type", 0));
        // Deleting the required rows is refused with one tip each, and both counts stay 2.
        // Deleting the non-required rows 0 works, which leaves X2 at index 0 and adds no tip.
        m.deleteEntryRow(LOCS, 1);
        m.deleteEntryRow(ACTS, 1);
        assertEquals(Arrays.asList("范本签章位置，不能修改！", "该合同的相对方签章类型，不能修改！"), v.getTips());
        assertEquals(2, m.getEntryRowCount(LOCS));
        assertEquals(2, m.getEntryRowCount(ACTS));
        m.deleteEntryRow(LOCS, 0);
        m.deleteEntryRow(ACTS, 0);
        assertEquals("X2", m.getValue("fxyz_qys_sign_obj_action", 0));
        assertEquals("X2", m.getValue("fxyz_qys_action_no", 0));
        assertEquals(2, v.getTips().size());
    }

    @Test
    public void actionTypeAndDocumentPickersAreNarrowed() throws Exception {
        // PRIV is flagged for the private server only and PUB for the public cloud only.
        DynamicObject priv = type("PRIV", "私有动作", true, false), pub = type("PUB", "公有动作", false, true);
        DynamicObject contract = f.contract("QYS", false);
        Host.addAttachment("fxyz_contract", contract.getPkValue(), "fxyz_attachment_casign", "签章副本.pdf", Host.pdf("x"), false);
        // A second contract whose files must not reach the document picker.
        f.contract("QYS", false);
        View v = open(contract.getPkValue());
        // With the fixture's parameters the picker offers SEAL and PUB. After online sign, QYS use
        // and the private server are switched on, it offers SEAL and PRIV, in that order.
        assertEquals(Arrays.asList(seal.getPkValue(), pub.getPkValue()), pks(v.pickF7("fxyz_qys_action_type", 0)));
        f.params.put("fxyz_is_online_sign", true);
        f.params.put("fxyz_is_using_qys", true);
        f.params.put("fxyz_is_private_server", true);
        Host.setAppParams("fxyz_draft", f.params);
        assertEquals(Arrays.asList(seal.getPkValue(), priv.getPkValue()), pks(v.pickF7("fxyz_qys_action_type", 0)));
        // The document picker returns one file, 合同正文.pdf of this contract (checked through
        // finterid). The fxyz_attachment_casign copy is not offered.
        List<DynamicObject> docs = v.pickF7("fxyz_qys_document", 0);
        assertEquals(1, docs.size());
        assertEquals("合同正文.pdf", docs.get(0).getString("fattachmentname"));
        assertEquals(String.valueOf(contract.getPkValue()), docs.get(0).getString("finterid"));
    }

    /**
     * Keeps primary keys in list order, so the comparisons above check order as well as content.
     */
    private static List<Object> pks(List<DynamicObject> l) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject o : l) {
            out.add(o.getPkValue());
        }
        return out;
    }
}
