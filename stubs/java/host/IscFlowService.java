// Stand-in for the platform's integration service (isc/iscb/IscFlowService): records each flow run;
// ca_cancel_contract_4_resign voids the sign detail of each bill number given (sign state D).
package host;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class IscFlowService implements Host.BizService {
    @Override
    public Object invoke(String method, Object[] args) {
        String flow = (String) args[0];
        List<?> input = (List<?>) args[1];
        Host.getFlowRuns().add(new Object[]{flow, input});
        HashMap<String, Object> out = new HashMap<>();
        out.put("success", true);
        if ("ca_cancel_contract_4_resign".equals(flow)) {
            for (Object no : input) {
                List<DynamicObject> l = Store.query("fxyz_contract_sign_detail", new QFilter("billno", "=", no));
                if (l.isEmpty()) {
                    out.put("success", false);
                    out.put("message", "签署明细不存在：" + no);
                }
                for (DynamicObject d : l) {
                    d.set("fxyz_sign_state", "D");
                    Store.save(d);
                }
            }
        }
        return out;
    }
}
