/*
 * Checks the sign detail's own submit validation against the contract it was made from. Each test
 * saves a contract through its form to get a generated detail, then reloads it with detail(). It
 * changes one thing in memory, submits it directly and compares the joined messages. BJCA details
 * are checked on their signer rows and CA files, QJ details on their QJ files. A batch of four
 * shows that each bill gets its own message.
 */
package lbht.signature.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.signature.Fixture;
import org.junit.Rule;
import org.junit.Test;

public class SignDetailDataValidatorTest {
    @Rule
    public final Fixture f = new Fixture();
    /**
     * Pk of the sign detail made by the latest saved() call; detail() and so every check read it.
     */
    private Object pk;

    /** Saves a contract through its form, which makes its sign detail. */
    private void saved(String mechanism) throws Exception {
        DynamicObject c = f.contract(mechanism, false);
        Host.open("fxyz_contract", c.getPkValue()).invokeOperation("save");
        // The contract keeps its sign detail's id as a string in fxyz_sign_detail_fid, so it is
        // parsed back to a Long before loading the detail.
        pk = Long.valueOf(BusinessDataServiceHelper.loadSingle(c.getPkValue(), "fxyz_contract").getString("fxyz_sign_detail_fid"));
    }

    /** The sign detail as stored, its files pointing at CA copies as the contract's submit makes them. */
    private DynamicObject detail() {
        DynamicObject d = BusinessDataServiceHelper.loadSingle(pk, "fxyz_contract_sign_detail");
        for (DynamicObject file : d.getDynamicObjectCollection("fxyz_entry_ca_files")) {
            // Copying fxyz_ca_document into fxyz_ca_document_sign makes each CA file look
            // converted; nulling it on one row gives the converted-file-empty refusal checked
            // below.
            file.set("fxyz_ca_document_sign", file.get("fxyz_ca_document"));
        }
        return d;
    }

    /**
     * Submits all given details in one call and joins every error or validation message with no
     * separator, so an empty string means each bill passed.
     */
    private static String submit(DynamicObject... d) {
        StringBuilder b = new StringBuilder();
        for (IOperateInfo i : OperationServiceHelper.executeOperate("submit", "fxyz_contract_sign_detail",
                d, OperateOption.create()).getAllErrorOrValidateInfo()) {
            b.append(i.getMessage());
        }
        return b.toString();
    }

    private static void refused(DynamicObject d, String message) {
        String m = submit(d);
        // Containment rather than equality lets the expected text be one of several messages
        // raised for the same bill.
        assertTrue(m, m.contains(message));
    }

    @Test
    public void bjcaSignDetailMustMatchContract() throws Exception {
        saved("BJCA");
        DynamicObject d = detail();
        // A changed bill number no longer matches the contract, which gives the scheme-mismatch
        // refusal.
        d.set("billno", "OTHER");
        refused(d, "该方案与合同不匹配，请重新配置");
        d = detail();
        // Renaming signer row 1 gives the party-mismatch refusal, which ends with the contract's
        // record of that party (type, role and credit code).
        d.getDynamicObjectCollection("fxyz_entry_ca_sign").get(1).set("fxyz_ca_sign_name", "别家");
        refused(d, "合同：HT-0001，签约详情与合同的签约方不一致，请重新生成！供应商:甲方:91110000000000002Y");
        d = detail();
        // Dropping a signer row gives the signer-count refusal instead of the name one.
        d.getDynamicObjectCollection("fxyz_entry_ca_sign").remove(1);
        refused(d, "签约详情与合同的签约方数不一致");
        d = detail();
        d.getDynamicObjectCollection("fxyz_entry_ca_files").get(0).set("fxyz_ca_document_sign", null);
        refused(d, "转化的文件为空");
        d = detail();
        // Clearing the upload flag on file row 0 gives the nothing-to-upload refusal.
        d.getDynamicObjectCollection("fxyz_entry_ca_files").get(0).set("fxyz_ca_need_upload", false);
        refused(d, "合同：HT-0001，没有需要上传附件！");

        // Marking the fixture's other party as a subject and confirming its signer row makes two
        // signing subjects. The whole message is compared, so this must be the only refusal
        // raised.
        f.them.set("fxyz_isthesubject", true);
        SaveServiceHelper.save(new DynamicObject[]{f.them});
        d = detail();
        d.getDynamicObjectCollection("fxyz_entry_ca_sign").get(1).set("fxyz_is_confirmation", true);
        assertEquals("合同：HT-0001，电子签有且只能有一个签约主体，请重新生成！", submit(d));
        f.them.set("fxyz_isthesubject", false);
        SaveServiceHelper.save(new DynamicObject[]{f.them});
        // With the party reset, a freshly loaded detail passes with no message, so the earlier
        // refusals came from the in-memory edits alone.
        assertEquals("", submit(detail()));
    }

    @Test
    public void qjSignDetailFilesMustMatchContract() throws Exception {
        saved("QJ");
        DynamicObject d = detail();
        d.getDynamicObjectCollection("fxyz_entry_qj_files").get(0).set("fxyz_qj_need_upload", false);
        assertEquals("合同：HT-0001，没有需要上传附件！", submit(d));
        d = detail();
        DynamicObjectCollection files = d.getDynamicObjectCollection("fxyz_entry_qj_files");
        // Adding file row 0 a second time makes the detail hold one file more than the contract.
        files.add(files.get(0));
        assertEquals("合同：HT-0001，签约详情与合同的附件数不一致，请在合同详情页面重新提交！", submit(d));
    }

    @Test
    public void everyBillOfABatchIsChecked() throws Exception {
        DynamicObject[] d = new DynamicObject[4];
        for (int i = 0; i < d.length; i++) {
            // Each call saves a new fixture contract, all numbered HT-0001. It moves pk to the
            // newest detail, so each detail must be loaded right after its own save.
            saved(i < 2 ? "BJCA" : "QJ");
            d[i] = detail();
        }
        d[0].getDynamicObjectCollection("fxyz_entry_ca_sign").remove(1);
        DynamicObjectCollection files = d[1].getDynamicObjectCollection("fxyz_entry_ca_files");
        files.add(files.get(0));
        files = d[2].getDynamicObjectCollection("fxyz_entry_qj_files");
        files.add(files.get(0));
        d[3].getDynamicObjectCollection("fxyz_entry_qj_files").get(0).set("fxyz_qj_need_upload", false);
        String count = "合同：HT-0001，签约详情与合同的附件数不一致，请在合同详情页面重新提交！";
        // The messages follow bill order: BJCA signer count, BJCA file count, QJ file count, then
        // QJ nothing to upload. This shows that validation goes on past the first failing bill.
        assertEquals("合同：HT-0001，签约详情与合同的签约方数不一致，请重新生成！" + count + count
                + "合同：HT-0001，没有需要上传附件！", submit(d));
    }
}
