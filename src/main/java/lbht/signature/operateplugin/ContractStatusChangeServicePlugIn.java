/*
 * Pushes a contract operation on to the linked signing-detail records. When the contract
 * operation's transaction ends, each contract whose signing mechanism is set and not offline has
 * its signing-detail id read. That record is then loaded from fxyz_contract_sign_detail and its
 * primary key collected. The same operation key is then run once on all collected details.
 */
package lbht.signature.operateplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import lbht.signature.util.SignUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同状态变更
 */
public class ContractStatusChangeServicePlugIn extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys load the fields onto the entities passed to endOperationTransaction, which
        // reads the mechanism and detail id from them.
        e.getFieldKeys().add("fxyz_sign_detail_fid");
        e.getFieldKeys().add("fxyz_sign_detail_no");
        e.getFieldKeys().add("fxyz_sign_mechanism");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] contractData = e.getDataEntities();
        //合同对应的签约明细主键
        List<Object> signData = new ArrayList<>();
        for(int i=0;i<contractData.length;i++){
            String mechanism = contractData[i].getString("fxyz_sign_mechanism");
            // Contracts with no mechanism or the offline mechanism have no online signing detail
            // to follow, so they add nothing to the list.
            if(StringUtils.isEmpty(mechanism) || SignUtil.IS_OFFLINE.equals(mechanism)){
                continue;
            }
            // The detail id is held as a string on the contract and must parse as a long for the
            // lookup.
            DynamicObject signObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(contractData[i].getString("fxyz_sign_detail_fid")),
                    "fxyz_contract_sign_detail");
            signData.add(signObject.getPkValue());
        }
        // The collected keys go through one batch call; if every contract was skipped, no
        // operation runs at all.
        if(!signData.isEmpty()){
            //对签约明细执行相同的操作
            OperationServiceHelper.executeOperate(e.getOperationKey(), "fxyz_contract_sign_detail",signData.toArray(), OperateOption.create());
        }
    }
}
