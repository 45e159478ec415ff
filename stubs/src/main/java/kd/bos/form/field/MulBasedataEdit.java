/*
 * Stand-in for the host platform's MulBasedataEdit: a base data field holding several rows; its
 * value is a collection of rows that each refer to a picked row under "fbasedataid".
 */
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataEdit extends BasedataEdit {
    @Override
    protected Object value(List<DynamicObject> picked) {
        DynamicObjectCollection value = new DynamicObjectCollection(new DynamicObjectType(getKey()));
        picked.forEach(row -> value.addNew().set("fbasedataid", row));
        return value;
    }
}
