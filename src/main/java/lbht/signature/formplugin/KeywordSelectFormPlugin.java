/*
 * Implements a keyword-picking dialog opened from the contract sign-detail page. On creation it
 * builds one attachment row for each attachment passed in. Each row gets a keyword subentry filled
 * from the contract's template and contract type. A row click on the keyword grid records, in the
 * page cache, which keyword row was chosen for the attachment row currently selected. On OK, click
 * reads those choices back and builds, for each attachment, a map from party label to keyword. It
 * returns the map to the parent and closes the dialog. afterBindData hides the keyword columns
 * that don't belong to the counterpart type passed in.
 */
package lbht.signature.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

import lbht.signature.util.SignUtil;

/**
 * @Description 关键字选择页面插件
 **/
public class KeywordSelectFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows are filled only when the parent view is the sign-detail page. The grandparent's
        // model supplies the entity name, contract type and template used to look up keywords.
        if (null != getView().getParentView() &&
                "fxyz_contract_sign_detail".equals(getView().getParentView().getModel().getDataEntityType().getName())) {
            // Each map in the "attachment" parameter must carry a Long under "attPkId".
            List<Map<String, Object>> attachments = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParams().get("attachment");
            IDataModel model = getView().getParentView().getParentView().getModel();
            // key1 对应 待签合同的模板上取到的关键字； key2 对应 待签合同的合同类型上取到的关键字
            List<Map<String, String>>[] keyWords = SignUtil.getKeyWord(model.getDataEntityType().getName(),
                                                                    (DynamicObject) model.getValue("fxyz_types"),
                                                                    (DynamicObject) model.getValue("fxyz_template"));
            // Exactly one row is created per attachment, so row index i lines up with
            // attachments.get(i).
            getModel().batchCreateNewEntryRow("fxyz_entry_attachment", attachments.size());
            for (int i = 0; i < attachments.size(); i++) {
                Long attPkId = (Long) attachments.get(i).get("attPkId");
                getModel().setValue("fxyz_attachment", attPkId, i);

                // 最终关键字段列表=从模板上获取的关键字列表+从合同类型上获取的关键字列表
                List<Map<String,String>> selectKeywords = new ArrayList<>();
                // Template keywords apply only to attachments that SignUtil reports as coming from
                // the template, while contract-type keywords go to every attachment. For example,
                // with 2 template keywords and 1 type keyword, a template attachment gets 3 rows
                // and any other attachment gets 1.
                if (SignUtil.isAttachmentFromTemplate(attachments.get(i)) && null != keyWords[0]) {
                    selectKeywords.addAll(keyWords[0]);
                }
                selectKeywords.addAll(keyWords[1]);

                DynamicObjectCollection collection = getModel().getEntryEntity("fxyz_entry_attachment").get(i).getDynamicObjectCollection("fxyz_subentry_keyword");
                if (selectKeywords.size() > 0) {
                    for (int j = 0; j < selectKeywords.size(); j++) {
                        DynamicObject keyWordRow = collection.addNew();
                        // Keys a to d fill columns a to d. click reads these columns back as the
                        // 甲, 乙, 丙 and 丁 parties.
                        keyWordRow.set("fxyz_keyword_a", selectKeywords.get(j).get("a"));
                        keyWordRow.set("fxyz_keyword_b", selectKeywords.get(j).get("b"));
                        keyWordRow.set("fxyz_keyword_c", selectKeywords.get(j).get("c"));
                        keyWordRow.set("fxyz_keyword_d", selectKeywords.get(j).get("d"));
                    }
                } else {
                    // An attachment that ends up with no keyword rows disables OK. Nothing shown
                    // here enables it again, so one empty attachment blocks confirming the whole
                    // dialog.
                    getView().setEnable(false, new String[]{"btnok"});
                }
            }
        }
    }

    /**
     * Only the four party labels change visibility: each keeps its own keyword column visible and
     * hides the other three. Any other value, or no value, leaves all four columns visible.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String counterpartType = (String) getView().getFormShowParameter().getCustomParams().get("counterpartType");
        if (!StringUtils.isEmpty(counterpartType)) {

            EntryGrid entryGrid = getView().getControl("fxyz_subentry_keyword");
            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getFieldKey();
                switch (counterpartType) {
                    case "甲方":
                        // The check is a substring match of the field key against the comma-joined
                        // key list.
                        if ("fxyz_keyword_b,fxyz_keyword_c,fxyz_keyword_d".contains(fieldKey)) {
                            fieldEdit.setVisible(fieldKey, false);
                        }
                        break;
                    case "乙方":
                        if ("fxyz_keyword_a,fxyz_keyword_c,fxyz_keyword_d".contains(fieldKey)) {
                            fieldEdit.setVisible(fieldKey, false);
                        }
                        break;
                    case "丙方":
                        if ("fxyz_keyword_a,fxyz_keyword_b,fxyz_keyword_d".contains(fieldKey)) {
                            fieldEdit.setVisible(fieldKey, false);
                        }
                        break;
                    case "丁方":
                        if ("fxyz_keyword_a,fxyz_keyword_b,fxyz_keyword_c".contains(fieldKey)) {
                            fieldEdit.setVisible(fieldKey, false);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");

        // The row listener feeds entryRowClick, which records the keyword chosen for each
        // attachment.
        EntryGrid entryGrid = this.getControl("fxyz_subentry_keyword");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (("fxyz_subentry_keyword").equals(entryGrid.getKey())) {
            int keywordRow = evt.getRow();
            // The keyword grid belongs to the attachment row currently selected, so the choice is
            // stored under that attachment's id. A later click on the same attachment overwrites
            // it.
            int row = getModel().getEntryCurrentRowIndex("fxyz_entry_attachment");
            DynamicObject attachmentData = (DynamicObject) getModel().getValue("fxyz_attachment", row);
            getPageCache().put(String.valueOf(attachmentData.getLong("id")), String.valueOf(keywordRow));
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            Map<Long, Map<String, String>> dataMap = new HashMap<>();
            // The map is passed to the parent first and filled in the loop below.
            getView().returnDataToParent(dataMap);

            int size = getModel().getEntryRowCount("fxyz_entry_attachment");
            for (int i = 0; i < size; i++) {
                DynamicObject attachmentData = (DynamicObject) getModel().getValue("fxyz_attachment", i);
                Long attPkId = attachmentData.getLong("id");
                String selectRow = getPageCache().get(String.valueOf(attPkId));
                // Without a recorded click the first keyword row is used. For example, if the
                // cache holds "1001" → "2", attachment 1001 takes its values from keyword row 2;
                // with no entry it takes row 0.
                int row = 0;
                if (null != selectRow) {
                    row = Integer.parseInt(selectRow);
                }
                // 如果未选关键字，为空
                if (0 < getModel().getEntryEntity("fxyz_entry_attachment").get(i).getDynamicObjectCollection("fxyz_subentry_keyword").size()) {
                    HashMap keyword = new HashMap();
                    keyword.put("甲方", getModel().getValue("fxyz_keyword_a", row, i));
                    keyword.put("乙方", getModel().getValue("fxyz_keyword_b", row, i));
                    keyword.put("丙方", getModel().getValue("fxyz_keyword_c", row, i));
                    keyword.put("丁方", getModel().getValue("fxyz_keyword_d", row, i));
                    dataMap.put(attPkId, keyword);
                }
            }

            getView().close();
        }
    }

}
