/*
 * The server side of the info-group save operations savehspm and saveandaddcert (registered in
 * forms.properties): a record that does not yet belong to a person is tied to the person,
 * employee, company and department employment that the form passes as the operation's
 * variables (ids as text). The save itself is the operation's kind in the form's definition.
 */
package kd.hr.hspm.business.reform;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;

public class InfoGroupOperationService {
    public void save(DynamicObject data, OperateOption option) {
        if (data.get("person") != null) {
            return;
        }
        Map<String, Object> ids = new HashMap<>(8);
        for (String key : new String[]{"person", "employee", "cmpemp", "depemp"}) {
            String id = option.getVariableValue(key);
            // The self-service pages pass an absent id as the text "null".
            if (id != null && id.matches("\\d+")) {
                ids.put(key, id);
            }
        }
        PersonModelUtil.setPersonModelValue(data, ids);
    }
}
