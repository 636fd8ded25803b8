/*
 * Submit operation for signing-detail records. It registers SignDetailDataValidator and declares
 * the fields of every mechanism's tab. At the start of the transaction it rebuilds the QYS private
 * document attachment list. For records using that mechanism, each signer row gets numbered action
 * name and code values. Every signer file marked for upload is added to fxyz_qys_attachment once,
 * and repeats across signers are skipped by document id. Records with other mechanisms are left
 * unchanged.
 */
package lbht.signature.operateplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

import lbht.signature.util.SignUtil;
import lbht.signature.validator.SignDetailDataValidator;

/**
 * 合同签约提交插件，添加校验器SignDetailDataValidator
 */
public class SignDetailSubmitPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The keys cover the header, CA, QJ and QYS tabs, so the fields are loaded for the
        // validator and for beginOperationTransaction whichever mechanism a record uses.
        e.getFieldKeys().add("fxyz_draft_bill");//草稿单
        e.getFieldKeys().add("fxyz_contract_fid");//合同引用
        e.getFieldKeys().add("fxyz_bill_type");//单据类型
        e.getFieldKeys().add("fxyz_contract_no"); //合同编码
        e.getFieldKeys().add("fxyz_sign_mechanism");//电子签署机制

        //北京CA标签页
        e.getFieldKeys().add("fxyz_entry_ca_sign");//签署方信息
        e.getFieldKeys().add("fxyz_ca_sign_name");//姓名
        e.getFieldKeys().add("fxyz_ca_sign_code");//CA标识码
        e.getFieldKeys().add("fxyz_ca_seal_type");//印章类型
        e.getFieldKeys().add("fxyz_is_confirmation");//确认章
        e.getFieldKeys().add("fxyz_ca_sign_side");//签署方
        e.getFieldKeys().add("fxyz_ca_signer_state");//签署方状态
        e.getFieldKeys().add("fxyz_entry_ca_files");//合同附件

        e.getFieldKeys().add("fxyz_ca_document");//合同文档
        e.getFieldKeys().add("fxyz_ca_file_keyword");//关键字标签
        e.getFieldKeys().add("fxyz_ca_need_upload");//是否需要上传
        e.getFieldKeys().add("fxyz_ca_doc_state");//文档状态
        e.getFieldKeys().add("fxyz_ca_document_sign");//CA签章
        e.getFieldKeys().add("fxyz_ca_document_fid");//CA签署文档

        //千家标签页

        e.getFieldKeys().add("fxyz_entryentity_qj");//签署方
        e.getFieldKeys().add("fxyz_request_count");//请求次数
        e.getFieldKeys().add("fxyz_across_page");//跨页
        e.getFieldKeys().add("fxyz_request_user");//请求方
        e.getFieldKeys().add("fxyz_seal");//印章
        e.getFieldKeys().add("fxyz_auth_code");//授权码
        e.getFieldKeys().add("fxyz_already_used"); //已接口使用次数
        e.getFieldKeys().add("fxyz_already_across_page"); //已接口跨页次数
        e.getFieldKeys().add("fxyz_entry_qj_files");//合同附件
        e.getFieldKeys().add("fxyz_qj_document");//合同文档
        e.getFieldKeys().add("fxyz_qj_need_upload");//是否需要上传

        e.getFieldKeys().add("fxyz_ca_sign_method");//接口调用方式

        e.getFieldKeys().add("fxyz_sign_state");//签署状态

        e.getFieldKeys().add("fxyz_expire_time");//有效期:
        e.getFieldKeys().add("fxyz_start_time");//开始时间:
        e.getFieldKeys().add("fxyz_subject");//合同主题

        //亿企签标签页
        e.getFieldKeys().add("fxyz_qys_attachment");//合同文档附件
        e.getFieldKeys().add("fxyz_qys_contract_file");//合同文档
        e.getFieldKeys().add("fxyz_qys_contract_file");//合同文档
        e.getFieldKeys().add("fxyz_entry_qys_signer");//签署方
        e.getFieldKeys().add("fxyz_qys_sign_file");//签署合同文档
        e.getFieldKeys().add("fxyz_qys_is_upload");//是否需要上传
        e.getFieldKeys().add("fxyz_qys_sign_document");//签署合同文档
        e.getFieldKeys().add("fxyz_qys_action_name");
        e.getFieldKeys().add("fxyz_qys_action_num");
        e.getFieldKeys().add("fxyz_qys_signer_name");
        e.getFieldKeys().add("fxyz_qys_signer_code");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SignDetailDataValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for(int i=0;i<bills.length;i++) {

            String mechanism = bills[i].getString("fxyz_sign_mechanism");
            //电子签署机制为  亿企签
            if(SignUtil.IS_QYS_PRIVATE.equals(mechanism)){
                //清空合同文档附件
                bills[i].getDynamicObjectCollection("fxyz_qys_attachment").clear();
                // Records document ids already added, so a document shared by several signers is
                // listed once.
                Map<Long,Boolean> addedDocuments = new HashMap<>();
                //设置签署方数据：签署动作名称、签署动作编码
                DynamicObjectCollection collection = bills[i].getDynamicObjectCollection("fxyz_entry_qys_signer");
                for (int j = 0; j < collection.size(); j++) {
                    // The suffix is the 1-based row position: a signer named A with code C in the
                    // second row gets "A$$2" and "C$$2". Rows with the same name or code still end
                    // up with distinct action values.
                    collection.get(j).set("fxyz_qys_action_name",collection.get(j).getString("fxyz_qys_signer_name")+"$$"+(j+1));
                    collection.get(j).set("fxyz_qys_action_num",collection.get(j).getString("fxyz_qys_signer_code")+"$$"+(j+1));

                    DynamicObjectCollection files = collection.get(j).getDynamicObjectCollection("fxyz_qys_sign_file");
                    for (int k = 0; k < files.size(); k++) {
                        // Only files flagged for upload are collected, and each must reference a
                        // document, because its id is read next.
                        if(files.get(k).getBoolean("fxyz_qys_is_upload")){
                            DynamicObject  file =  files.get(k).getDynamicObject("fxyz_qys_sign_document");
                            // The map only ever holds TRUE, so a null lookup means the id is new.
                            // Example: signers 1 and 2 both uploading document 10 add one
                            // attachment row, during the first signer's pass.
                            if(null == addedDocuments.get(file.getLong("id"))){
                                addedDocuments.put(file.getLong("id"),Boolean.TRUE);
                                //取出所有需要上传的合同文档
                                DynamicObject uploadFile =  bills[i].getDynamicObjectCollection("fxyz_qys_attachment").addNew();
                                // The new attachment row references the same document that the
                                // signer's file row points to.
                                uploadFile.set("fxyz_qys_contract_file",file);
                            }
                        }
                    }
                }
            }
        }
    }
}
