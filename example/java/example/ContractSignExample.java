// Example: plays the platform's part (seed data, open the contract, act as the user) and prints the
// sign detail that the module made for a BJCA contract. Started by `mvn -q compile exec:java`.
package example;

import java.util.HashMap;
import java.util.Map;

import host.Host;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Seeds a user and an organization, makes them the request context and turns off five app
 * parameters of fxyz_draft. It then seeds a contract type, a counterparty type and two
 * counterparties, and saves one contract bill with both parties in its entry and one PDF
 * attachment. Next it opens that bill, sets its sign mechanism and runs save and submit. Last it
 * loads the sign detail whose pk the bill holds and prints that detail's header, signer rows and
 * file rows.
 */
public class ContractSignExample {

    public static void main(String[] args) throws Exception {
        // Host.seed saves at once, so the returned user and org already carry the ids that
        // setContext reads two lines down.
        DynamicObject user = Host.seed("bos_user", "number", "zhangsan", "name", "张三", "username", "zhangsan");
        DynamicObject org = Host.seed("bos_org", "number", "LBHT", "name", "本公司");
        Host.setContext(user.getLong("id"), org.getLong("id"));
        Map<String, Object> params = new HashMap<>();
        params.put("fxyz_is_online_sign", false);
        params.put("fxyz_is_using_qys", false);
        params.put("fxyz_is_private_server", false);
        params.put("fxyz_is_smart_seal", false);
        params.put("fxyz_is_using_qj", false);
        // setAppParams keeps a copy of the map, so later puts into params would not reach the
        // module.
        Host.setAppParams("fxyz_draft", params);

        DynamicObject meta = Host.seed("bos_formmeta", "number", "fxyz_contract", "name", "合同");
        // The contract type's metadata code refers to the form-meta record just saved, whose
        // number is the contract form's id.
        Host.seed("fxyz_contracttype", "number", "fxyz_contract", "name", "采购合同", "fxyz_metadatacode", meta, "fxyz_sign_sequence", "1");
        DynamicObject side = Host.seed("fxyz_counterparttype", "number", "PARTY", "name", "甲方");
        // The two counterparties differ only in name, code and fxyz_isthesubject, which is true
        // just for the one named as this company.
        DynamicObject us = Host.seed("fxyz_counterparty", "number", "C001", "name", "本公司", "fxyz_type", "1",
                "fxyz_codes", "91110000000000001X", "fxyz_isthesubject", true);
        DynamicObject them = Host.seed("fxyz_counterparty", "number", "C002", "name", "供应商", "fxyz_type", "1",
                "fxyz_codes", "91110000000000002Y", "fxyz_isthesubject", false);

        // An unsaved contract object is created only to get an empty entry collection of the right
        // row type. The rows added to it become the saved contract's entry when seed stores the
        // bill.
        DynamicObjectCollection parties = BusinessDataServiceHelper.newDynamicObject("fxyz_contract")
                .getDynamicObjectCollection("fxyz_entryentity");
        // The supplier is added first and this company second, so the own-company row is the
        // second row of the entry.
        for (DynamicObject party : new DynamicObject[]{them, us}) {
            DynamicObject row = parties.addNew();
            row.set("fxyz_party", party);
            row.set("fxyz_side", side);
            // Each row keeps its own copy of the party's code, taken when the row is built.
            row.set("fxyz_codes", party.getString("fxyz_codes"));
        }
        // Seeding saves the bill, which gives it the pk that the attachment and Host.open calls
        // need.
        DynamicObject contract = Host.seed("fxyz_contract", "billno", "HT-0001", "org", org, "creator", user,
                "fxyz_contractno", "HT-0001", "fxyz_contractname", "办公用品采购合同",
                "fxyz_entryentity", parties);
        // The file goes on the saved record rather than a page cache, in panel attachmentpanel.
        // Passing false stores it under the plain attachment folder, not the template folder.
        Host.addAttachment("fxyz_contract", contract.getPkValue(), "attachmentpanel", "合同正文.pdf", Host.pdf("Party A seal"), false);

        // The bill is opened by pk, so the value below is set as an edit in the view, not written
        // straight to the store.
        View view = Host.open("fxyz_contract", contract.getPkValue());
        view.setValue("fxyz_sign_mechanism", "BJCA");
        // Save and then submit run in the order a user would click them. The sign detail is read
        // only after both have run.
        view.invokeOperation("save");
        view.invokeOperation("submit");

        // The bill holds the detail's pk as text. Long.valueOf throws NumberFormatException if the
        // operations left that field empty.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(Long.valueOf((String) view.getModel().getValue("fxyz_sign_detail_fid")), "fxyz_contract_sign_detail");
        System.out.println("合同 " + view.getModel().getValue("billno") + " 状态 " + view.getModel().getValue("billstatus")
                + "，签署明细 " + detail.getString("billno") + " 状态 " + detail.getString("billstatus")
                + "，签署方式 " + detail.getString("fxyz_ca_sign_method"));
        for (DynamicObject signer : detail.getDynamicObjectCollection("fxyz_entry_ca_sign")) {
            System.out.println("签署方 " + signer.getInt("seq") + ": " + signer.getString("fxyz_ca_sign_name") + " "
                    + signer.getString("fxyz_ca_sign_code") + " 用印主体=" + signer.getBoolean("fxyz_is_confirmation"));
        }
        for (DynamicObject file : detail.getDynamicObjectCollection("fxyz_entry_ca_files")) {
            // The signed copy may be unset, in which case null is printed instead of its panel.
            DynamicObject sign = file.getDynamicObject("fxyz_ca_document_sign");
            System.out.println("签署文件 " + file.getInt("seq") + ": " + file.getDynamicObject("fxyz_ca_document").getString("fattachmentname")
                    + " 签章副本=" + (sign == null ? null : sign.getString("fattachmentpanel")));
        }
        System.out.println("提示: " + view.getTips());
    }
}
