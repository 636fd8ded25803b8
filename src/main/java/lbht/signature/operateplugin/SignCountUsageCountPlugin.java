/*
 * On save, copies the largest callback usage count into each signer entry for records using the QJ
 * smart mechanism. Each row of fxyz_entryentity_qj has its fxyz_e_qj_callback sub-rows compared by
 * fxyz_usedcount. The maximum is written to that row's fxyz_already_used before the save
 * transaction runs, so the stored value is the highest count any callback reported. Other
 * operation keys pass through without changes.
 */
package lbht.signature.operateplugin;

import java.util.Comparator;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.plugin.Plugin;

import lbht.signature.util.SignUtil;

/**
 * 签署接口使用次数统计插件
 */
@SdkPlugin(name = "CountUsageCountPlugin")
public class SignCountUsageCountPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys load the mechanism, callback counts and already-used values that the save
        // handler reads and writes.
        e.getFieldKeys().add("fxyz_already_used");
        e.getFieldKeys().add("fxyz_usedcount");
        e.getFieldKeys().add("fxyz_request_count");
        e.getFieldKeys().add("fxyz_sign_state");
        e.getFieldKeys().add("fxyz_sign_mechanism");
        e.getFieldKeys().add("fxyz_e_ca_callback");
        e.getFieldKeys().add("fxyz_ca_signer_state");
        e.getFieldKeys().add("fxyz_ca_document");
        e.getFieldKeys().add("fxyz_ca_sign_document");
        e.getFieldKeys().add("fxyz_ca_sign_number");
    }

    /**
     * 保存时将回调记录中最大的使用次数写入已使用次数
     * **/
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only the save operation is handled; other operations that use this plugin leave the
        // counts as they are.
        if ("save".equals(e.getOperationKey())) {
            DynamicObject[] dataEntities =e.getDataEntities();
            for(int i = 0;i < dataEntities.length; i++){
                String signMechanism = dataEntities[i].getString("fxyz_sign_mechanism");
                if (SignUtil.IS_QJ_SMART.equals(signMechanism)) {
                    DynamicObjectCollection entries =dataEntities[i].getDynamicObjectCollection("fxyz_entryentity_qj");
                    for (int j = 0; j < entries.size(); j++) {

                        DynamicObjectCollection subEntries = entries.get(j).getDynamicObjectCollection("fxyz_e_qj_callback");
                        // Example: callback rows with counts 3, 7 and 5 give a maximum of 7, which
                        // becomes the entry's already-used value.
                        Optional<DynamicObject> maxOptional = subEntries.stream().max(new Comparator<DynamicObject>() {
                            @Override
                            public int compare(DynamicObject o1, DynamicObject o2) {
                                // BigDecimal comparison needs every callback row to hold a count
                                // value.
                                return o1.getBigDecimal("fxyz_usedcount").compareTo(o2.getBigDecimal("fxyz_usedcount"));
                            }
                        });
                        // An entry with no callback rows gives an empty Optional and keeps its
                        // existing already-used value.
                        if(maxOptional.isPresent()){
                            entries.get(j).set("fxyz_already_used",maxOptional.get().getBigDecimal("fxyz_usedcount"));
                        }
                    }
                }else if(SignUtil.IS_BJCA.equals(signMechanism)){
                    dataEntities[i].getDynamicObjectCollection("fxyz_e_ca_callback");
                }
            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }
}
