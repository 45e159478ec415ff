/*
 * Stand-in for the host platform's OperationServiceHelper: runs an operation on data rows on the
 * server side, as a form runs it: the server operation registered for the key (forms.properties
 * "operation.KEY"), then a save ("save", "savehspm", or a key the entity's definition names a save)
 * writes the rows to the table the entity's definition names; other operations change nothing.
 */
package kd.bos.servicehelper.operation;

import host.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : rows) {
            Host.get().operate(operateKey, row, option);
            if (Host.get().operationType(entity, operateKey).startsWith("save")) {
                result.getSuccessPkIds().add(Host.get().store().save(Host.get().table(entity), row));
            }
        }
        result.setSuccess(true);
        Host.get().print("operation " + operateKey + " on " + entity + " done " + result.getSuccessPkIds());
        return result;
    }
}
