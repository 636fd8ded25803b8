/*
 * Drives the contract's submit operation and checks its sign-detail check. A BJCA contract is
 * refused while it has no sign detail. It is also refused once the contract has changed after its
 * form made the detail. An OFFLINE contract submits after a form save. The data for each test
 * comes from the Fixture rule.
 */
package lbht.signature.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;
import host.View;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.signature.Fixture;
import org.junit.Rule;
import org.junit.Test;

public class ContractSubmitValidatorTest {
    @Rule
    public final Fixture f = new Fixture();

    @Test
    public void submitRefusedWhenSignDetailNoLongerMatches() throws Exception {
        // The contract is only built by the fixture and not saved through its form.
        Object pk = f.contract("BJCA", false).getPkValue();
        // no sign detail made yet
        OperationResult r = OperationServiceHelper.executeOperate("submit", "fxyz_contract", new Object[]{pk}, OperateOption.create());
        // The refusal names the contract by its number, HT-0001 as the fixture builds it.
        assertEquals("合同：HT-0001，签约详情与合同的签约方不一致，请重新生成！", r.getAllErrorOrValidateInfo().get(0).getMessage());
        // Saving through the form is what makes the sign detail, as SignDetailDataValidatorTest
        // also relies on.
        Host.open("fxyz_contract", pk).invokeOperation("save");
        DynamicObject c = BusinessDataServiceHelper.loadSingle(pk, "fxyz_contract");
        c.set("fxyz_contractno", "HT-0002");
        // This save goes through SaveServiceHelper, not the form, so the contract now reads
        // HT-0002 while its sign detail stays as the form made it.
        SaveServiceHelper.save(new DynamicObject[]{c});
        r = OperationServiceHelper.executeOperate("submit", "fxyz_contract", new Object[]{pk}, OperateOption.create());
        assertFalse(r.isSuccess());
        // The message takes the contract's current number, not the one in force when the sign
        // detail was made.
        assertEquals("合同：HT-0002，签约详情与合同的签约方不一致，请重新生成！", r.getAllErrorOrValidateInfo().get(0).getMessage());
        // A refused submit leaves the bill status at A; the OFFLINE test shows a passing submit
        // moving it to B.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(pk, "fxyz_contract").getString("billstatus"));
    }

    @Test
    public void offlineContractSubmitsWithoutSignDetail() throws Exception {
        View v = Host.open("fxyz_contract", f.contract("OFFLINE", false).getPkValue());
        v.invokeOperation("save");
        assertTrue(v.invokeOperation("submit").isSuccess());
        assertEquals("B", v.getModel().getValue("billstatus"));
    }
}
