// Stand-in for the platform's operation service: an operation's plug-ins and validators from the
// metadata, then its effect (save and status changes persist; delete removes).
package host;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class Ops {
    /** Status before and after, per status operation. */
    private static String[] status(String type) {
        switch (type) {
            case "submit": return new String[]{"A", "B"};
            case "unsubmit": return new String[]{"B", "A"};
            case "audit": return new String[]{"B", "C"};
            case "unaudit": return new String[]{"C", "B"};
            default: return null;
        }
    }

    /** Runs an operation of the form or entity on objects or pks (loaded; missing ones skipped). */
    public static OperationResult execute(String key, Meta meta, Object[] pksOrObjects) {
        OperationResult r = new OperationResult();
        JSONObject op = meta.op(key);
        if (op == null) {
            r.addError("operation not found: " + key);
            return r;
        }
        String type = op.getString("type"), entity = meta.type.getName();
        List<DynamicObject> list = new ArrayList<>();
        for (Object o : pksOrObjects) {
            DynamicObject d = o instanceof DynamicObject ? (DynamicObject) o : Store.load(entity, o);
            if (d != null) {
                list.add(d);
            }
        }
        DynamicObject[] data = list.toArray(new DynamicObject[0]);
        try {
            List<AbstractOperationServicePlugIn> ps = new ArrayList<>();
            AddValidatorsEventArgs av = new AddValidatorsEventArgs();
            for (String c : names(op, "plugins")) {
                ps.add((AbstractOperationServicePlugIn) Host.create(c));
            }
            for (String c : names(op, "validators")) {
                av.addValidator((AbstractValidator) Host.create(c));
            }
            // Properties that plug-ins add to pp are ignored here, and the operation gets the
            // whole objects; the platform, when an operation is run on pks, loads only the fields
            // that were prepared.
            PreparePropertysEventArgs pp = new PreparePropertysEventArgs();
            ps.forEach(p -> p.onPreparePropertys(pp));
            ps.forEach(p -> p.onAddValidators(av));
            String[] st = op.getBooleanValue("status") || !op.containsKey("status") ? status(type) : null;
            String sf = meta.type.getProperty("billstatus") != null ? "billstatus" : meta.type.getProperty("status") != null ? "status" : null;
            ExtendedDataEntity[] ext = new ExtendedDataEntity[data.length];
            for (int i = 0; i < data.length; i++) {
                ext[i] = new ExtendedDataEntity(data[i]);
                String s = sf == null ? null : data[i].getString(sf);
                if (st != null && sf != null && !st[0].equals(StringUtils.isEmpty(s) ? "A" : s)) {
                    boolean bill = data[i].getDataEntityType().getProperty("billno") != null;
                    r.addError((bill ? data[i].getString("billno") : data[i].getPkValue()) + "：状态不允许" + key);
                }
            }
            boolean ok = r.getAllErrorOrValidateInfo().isEmpty();
            for (AbstractValidator v : av.getValidators()) {
                v.init(meta.type, ext, r);
                v.initializeConfiguration();
                v.validate();
                ok &= v.getValidateResult().isSuccess();
            }
            if (!ok || !r.getAllErrorOrValidateInfo().isEmpty()) {
                r.setSuccess(false);
                return r;
            }
            // No database transaction wraps these steps here. A plug-in that throws after
            // Store.save leaves the earlier records saved, whereas the platform would roll its
            // operation transaction back.
            BeforeOperationArgs before = new BeforeOperationArgs(key, data);
            ps.forEach(p -> p.beforeExecuteOperationTransaction(before));
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, data);
            ps.forEach(p -> p.beginOperationTransaction(begin));
            for (DynamicObject d : data) {
                if ("delete".equals(type)) {
                    Store.delete(entity, d.getPkValue());
                } else if ("save".equals(type) || status(type) != null) {
                    if (st != null && sf != null) {
                        d.set(sf, st[1]);
                    }
                    if (d.getDataEntityType().getProperty("billno") != null && StringUtils.isEmpty(d.getString("billno"))) {
                        d.set("billno", CodeRuleServiceHelper.getNumber(entity, d, null));
                    }
                    Store.save(d);
                }
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, data);
            ps.forEach(p -> p.endOperationTransaction(end));
            AfterOperationArgs after = new AfterOperationArgs(key, data);
            ps.forEach(p -> p.afterExecuteOperationTransaction(after));
            r.setSuccess(true);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r.addError(String.valueOf(e));
        }
        return r;
    }

    private static List<String> names(JSONObject op, String key) {
        return op.containsKey(key) ? op.getJSONArray(key).toJavaList(String.class) : new ArrayList<>();
    }
}
