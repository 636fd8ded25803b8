/*
 * Attaches ContractSubmitValidator to the contract submit operation and declares the
 * signing-detail id, number and mechanism fields for this operation.
 */
package lbht.signature.operateplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

import lbht.signature.validator.ContractSubmitValidator;

/**
 * 合同提交校验
 */
public class ContractSubmitServicePlugIn extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Field keys listed here are loaded onto the operation's data entities; fields left out
        // may be absent when they are read.
        e.getFieldKeys().add("fxyz_sign_detail_fid");
        e.getFieldKeys().add("fxyz_sign_detail_no");
        e.getFieldKeys().add("fxyz_sign_mechanism");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //合同提交校验器
        e.addValidator(new ContractSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    }
}
