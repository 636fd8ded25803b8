/*
 * Normalises electronic contract records on save according to their signing mechanism. For BJCA it
 * picks the call mode in fxyz_ca_sign_method and empties the QJ signer and file entries. For QJ
 * smart it empties the CA signer and file entries. Other mechanisms are left unchanged. The work
 * runs at the start of the operation transaction, so what gets saved is the chosen method and the
 * cleared entries.
 */
package lbht.signature.operateplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

import lbht.signature.util.SignUtil;

/**
 * 电子合同表保存插件
 */
public class SignDetailSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys load the entry collections, upload flags and keywords that the save handler
        // reads and clears.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("fxyz_sign_mechanism");
        e.getFieldKeys().add("fxyz_ca_sign_method");
        e.getFieldKeys().add("fxyz_entry_ca_files");
        e.getFieldKeys().add("fxyz_ca_need_upload");
        e.getFieldKeys().add("fxyz_ca_file_keyword");
        e.getFieldKeys().add("fxyz_entry_ca_sign");
        e.getFieldKeys().add("fxyz_entry_ca_files");

        e.getFieldKeys().add("fxyz_entryentity_qj");
        e.getFieldKeys().add("fxyz_entry_qj_files");
        e.getFieldKeys().add("fxyz_ca_file_keyword");
        super.onPreparePropertys(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();// 操作标识
        DynamicObject[] dataEntities = e.getDataEntities();
        System.out.println(dataEntities.length);

        // Only the save key is acted on; any other key matches no case and changes nothing.
        switch (operationKey) {
            case "save": {
                int size = dataEntities.length;
                for(int i=0;i<size;i++){

                    DynamicObjectCollection caFileCollections = dataEntities[i].getDynamicObjectCollection("fxyz_entry_ca_files");//合同附件

                    String signMechanism = dataEntities[i].getString("fxyz_sign_mechanism");//电子签署机制

                    int length = caFileCollections.size();
                    //北京ca
                    if (SignUtil.IS_BJCA.equals(signMechanism)) {
                        // Method 1 is the default and becomes 2 as soon as one attachment row
                        // needs uploading but has an empty keyword. Example: rows (upload, "seal")
                        // and (upload, "") give 2. Rows that all have keywords, or that have no
                        // upload flag, keep 1.
                        dataEntities[i].set("fxyz_ca_sign_method", "1");
                        for(int j = 0;j < length; j++){
                            if(caFileCollections.get(j).getBoolean("fxyz_ca_need_upload") && StringUtils.isEmpty(caFileCollections.get(j).getString("fxyz_ca_file_keyword"))){
                                dataEntities[i].set("fxyz_ca_sign_method", "2");
                                break;
                            }
                        }

                        // Keeping only the selected mechanism's entries means a record never saves
                        // signer or file rows for both mechanisms together.
                        dataEntities[i].getDynamicObjectCollection("fxyz_entryentity_qj").clear();
                        dataEntities[i].getDynamicObjectCollection("fxyz_entry_qj_files").clear();

                    }else if (SignUtil.IS_QJ_SMART.equals(signMechanism)) {//千家
                        dataEntities[i].getDynamicObjectCollection("fxyz_entry_ca_sign").clear();
                        dataEntities[i].getDynamicObjectCollection("fxyz_entry_ca_files").clear();
                    }
                }

            }
                break;
        }
    }
}
