// Stand-in for the platform: builds a base data's F7 filter; the base filter keeps enabled records.
package kd.bos.form.plugin.bdctrl;

import host.Meta;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;

public class BasedataFilterController {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
        if (Meta.get(e.getListShowParameter().getFormId()).type.getProperty("enable") != null) {
            e.addQFilter(new QFilter("enable", "=", "1"));
        }
    }
}
