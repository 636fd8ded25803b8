// Stand-in for the platform's form view (IFormView), with the plug-in lifecycle. Host side: the
// user's actions (click, pick from an F7, answer a confirm...) and what the user would see.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.bdctrl.BasedataFilterController;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class View implements IFormView {
    public final Meta meta;
    protected final FormShowParameter param;
    private final View parent;
    private final String pageId = Host.nextPageId();
    protected Model model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>(), visible = new HashMap<>();
    private final List<String> tips = new ArrayList<>(), messages = new ArrayList<>(), confirms = new ArrayList<>(),
            urls = new ArrayList<>(), callBacks = new ArrayList<>(), updates = new ArrayList<>(), formActions = new ArrayList<>();
    private final List<ConfirmCallBackListener> pending = new ArrayList<>();
    private final List<View> shown = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };

    public View(Meta meta, FormShowParameter param, View parent) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
    }

    /** Loads the data, binds one instance of each plug-in and runs the opening events. */
    protected void open() {
        Host.VIEWS.put(pageId, this);
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        boolean load = pk != null && !"0".equals(String.valueOf(pk)) && !"".equals(pk);
        if (!isList()) {
            DynamicObject d = load ? Store.load(meta.type.getName(), pk) : Store.newObject(meta.type.getName());
            if (d == null) {
                throw new IllegalArgumentException("no " + meta.type.getName() + " with pk " + pk);
            }
            model = new Model(this, d);
        }
        for (String c : meta.plugins(isList())) {
            AbstractFormPlugin p = (AbstractFormPlugin) Host.create(c);
            p.setView(this);
            plugins.add(p);
        }
        EventObject e = new EventObject(this);
        each(p -> p.initialize());
        each(p -> p.registerListener(e));
        loaded(load, true);
    }

    private void loaded(boolean load, boolean first) {
        EventObject e = new EventObject(this);
        if (model != null) {
            each(p -> {
                if (load) {
                    p.afterLoadData(e);
                } else if (first) {
                    p.afterCreateNewData(e);
                }
            });
        }
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
    }

    private boolean isList() {
        return param instanceof ListShowParameter;
    }

    void each(Consumer<AbstractFormPlugin> c) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            c.accept(p);
        }
    }

    /** The bound plug-in of a class, e.g. to name it in a CloseCallBack of a form the host shows. */
    public <T extends AbstractFormPlugin> T getPlugin(Class<T> type) {
        for (AbstractFormPlugin p : plugins) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            String kind = meta.control(key, isList());
            DynamicProperty p = kind == null && model != null ? meta.field(key) : null;
            String t = p == null ? "" : p.getType();
            c = "label".equals(kind) ? new Label(this, key) : "attachmentpanel".equals(kind) ? new AttachmentPanel(this, key)
                    : t.equals("entry") ? new EntryGrid(this, key) : t.endsWith("basedata") ? new BasedataEdit(this, key)
                    : t.equals("combo") ? new ComboEdit(this, key) : p != null ? new FieldEdit(this, key) : new Control(this, key);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> type) {
        // The only service this stub offers is its page cache. Any other type gives null, whereas
        // the platform serves many view services.
        return type.isInstance(pageCache) ? type.cast(pageCache) : null;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The new form is opened at once through Host and remembered in shown. No client ever
        // displays it.
        shown.add(Host.show(parameter, this));
    }

    @Override
    public boolean existView(String pageId) {
        return Host.VIEWS.containsKey(pageId);
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.VIEWS.get(pageId);
    }

    /** beforeDoOperation (a cancel stops it), the operation of its type, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String key) {
        BeforeDoOperationEventArgs b = new BeforeDoOperationEventArgs(new FormOperate(key));
        each(p -> p.beforeDoOperation(b));
        if (b.isCancel()) {
            return new OperationResult();
        }
        OperationResult r = perform(key);
        AfterDoOperationEventArgs a = new AfterDoOperationEventArgs(key, r);
        each(p -> p.afterDoOperation(a));
        return r;
    }

    protected OperationResult perform(String key) {
        JSONObject op = meta.op(key);
        OperationResult r = new OperationResult();
        String type = op == null ? "" : op.getString("type"), entry = op == null ? null : op.getString("entry");
        switch (type) {
            case "refresh":
                refresh();
                break;
            case "newentry":
                model.setEntryCurrentRowIndex(entry, model.createNewEntryRow(entry));
                break;
            case "insertentry":
                insertRow(entry);
                break;
            case "deleteentry": {
                int row = model.getEntryCurrentRowIndex(entry);
                if (row < model.getEntryRowCount(entry)) {
                    model.deleteEntryRow(entry, row);
                }
                break;
            }
            case "donothing":
                break;
            default: // an unknown key fails in Ops
                r = Ops.execute(key, meta, new Object[]{model.data});
                if (r.isSuccess() && !"delete".equals(type)) {
                    bindUploads();
                    model.data = Store.load(meta.type.getName(), model.data.getPkValue());
                }
                return r;
        }
        r.setSuccess(true);
        return r;
    }

    /** Reloads the bill, then afterLoadData and the bind events. */
    protected void refresh() {
        boolean saved = model != null && model.data.getDataEntityState().getFromDatabase();
        if (saved) {
            model.data = Store.load(meta.type.getName(), model.data.getPkValue());
        }
        loaded(saved, false);
    }

    /** A child row under the current row of a tree entry, else a row at the current index. */
    private void insertRow(String entry) {
        DynamicObjectCollection c = model.getEntryEntity(entry);
        int cur = model.getEntryCurrentRowIndex(entry), at = Math.min(cur, c.size());
        boolean tree = c.getDynamicObjectType().getProperty("pid") != null && cur < c.size();
        long pid = tree ? c.get(cur).getLong("id") : 0;
        if (tree) {
            for (at = cur + 1; at < c.size() && c.get(at).getLong("pid") == pid; at++) {
            }
        }
        model.insertEntryRow(entry, at);
        if (tree) {
            c.get(at).set("pid", pid);
        }
        model.setEntryCurrentRowIndex(entry, at);
    }

    /** A new bill's uploads in the page cache become its attachments once it is saved. */
    private void bindUploads() {
        String uploads = cache.remove("TampAttCache" + pageId);
        if (uploads != null) {
            for (Map.Entry<String, Object> e : JSON.parseObject(uploads).entrySet()) {
                for (Object o : (List<?>) e.getValue()) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    Host.attach(meta.type.getName(), model.data.getPkValue(), e.getKey(), (String) m.get("uid"),
                            (String) m.get("name"), (String) m.get("FFileId"));
                }
            }
        }
    }

    @Override
    public void showTipNotification(String message) {
        // Tips, messages, confirms, URLs, client callbacks, updateView keys and form actions are
        // only appended to lists here, where the platform acts on the client. Nothing is shown or
        // opened, and the lists are read back through the getters at the end of the class.
        tips.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options argument is ignored. The listener waits in the pending list until the host
        // calls answerConfirm, instead of being called when a user closes a dialog.
        confirms.add(message);
        pending.add(listener);
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public void updateView(String key) {
        updates.add(key);
    }

    @Override
    public void sendFormAction(IFormView view) {
        formActions.add(view.getPageId());
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            // Enabled and visible states are stored only in these maps. isEnabled and isVisible
            // treat any key never set as true; for a row the map key is the field key, "#", then
            // the row.
            enabled.put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The milliseconds argument is ignored and the callback never fires. Only its name is
        // recorded, unlike the platform, which calls the plug-in's clientCallBack after the delay.
        callBacks.add(name);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Ends the view; a CloseCallBack hears the data returned to the parent. */
    @Override
    public void close() {
        // The CloseCallBack's closedCallBack runs at once, inside close, with whatever
        // returnDataToParent stored (null if it was never called). The view leaves Host.VIEWS
        // first, so existView is already false during the callback.
        closed = true;
        Host.VIEWS.remove(pageId);
        CloseCallBack cb = param.getCloseCallBack();
        if (cb != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    // ---- the user's actions ----

    public void click(String key) {
        Control c = getControl(key);
        for (ClickListener l : c.getClickListeners()) {
            l.click(new EventObject(c));
        }
    }

    public void clickItem(String toolbar, String item) {
        Control c = getControl(toolbar);
        for (ItemClickListener l : c.getItemClickListeners()) {
            l.itemClick(new ItemClickEvent(c, item));
        }
    }

    /** Makes the row current and tells the row-click listeners. */
    public void clickRow(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
        EntryGrid g = getControl(entry);
        for (RowClickEventListener l : g.getRowClickListeners()) {
            l.entryRowClick(new RowClickEvent(g, row));
        }
    }

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    /** Edits a cell: the row becomes its entry's current row. */
    public void setValue(String key, Object value, int row) {
        model.setEntryCurrentRowIndex(Model.entryOf(model.prop(key)).getName(), row);
        model.setValue(key, value, row);
    }

    /** Answers the last confirm still open. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pending.remove(pending.size() - 1);
        l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result));
    }

    /**
     * Opens the F7 list of a reference field (row: its entry row, or -1) and returns the records it
     * offers: those matching the listeners' filters and the filter controller's; null if cancelled.
     */
    public List<DynamicObject> pickF7(String field, int row) {
        DynamicProperty p = model.prop(field);
        if (row >= 0) {
            model.setEntryCurrentRowIndex(Model.entryOf(p).getName(), row);
        }
        String entity = p.getType().equals("mulbasedata") ? p.getItemType().getProperty("fbasedataid").getRefEntity() : p.getRefEntity();
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId(entity);
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row, sp);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        String fc = Meta.get(entity).filterController();
        BaseDataCustomControllerEvent ce = new BaseDataCustomControllerEvent(sp);
        (fc == null ? new BasedataFilterController() : (BasedataFilterController) Host.create(fc)).buildBaseDataCoreFilter(ce);
        List<QFilter> fs = new ArrayList<>(sp.getListFilterParameter().getQFilters());
        fs.add(sp.getListFilterParameter().getFilter());
        fs.addAll(ce.getQFilters());
        return Store.query(entity, fs.toArray(new QFilter[0]));
    }

    // ---- what the user sees ----

    public List<String> getTips() {
        return tips;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public List<String> getOpenedUrls() {
        return urls;
    }

    /** Forms this view showed, in order. */
    public List<View> getShownForms() {
        return shown;
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public boolean isEnabled(String key, int row) {
        return !Boolean.FALSE.equals(enabled.get(key + "#" + row)) && isEnabled(key);
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public List<ComboItem> getComboItems(String key) {
        return ((ComboEdit) getControl(key)).getComboItems();
    }

    public List<String> getClientCallBacks() {
        return callBacks;
    }

    /** Keys given to updateView. */
    public List<String> getUpdatedViews() {
        return updates;
    }

    /** Page ids given to sendFormAction. */
    public List<String> getSentFormActions() {
        return formActions;
    }

    public boolean isClosed() {
        return closed;
    }
}
