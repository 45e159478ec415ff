/*
 * Stand-in for the host platform's OperationServiceImpl: runs an operation on rows locally. A
 * delete removes the rows from the store; other operations change nothing.
 */
package kd.bos.service.operation;

import host.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operateKey, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : rows) {
            if ("delete".equals(operateKey)) {
                Host.get().store().delete(row.getDataEntityType().getName(), row.getPkValue());
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        result.setSuccess(true);
        Host.get().print("operation " + operateKey + " done " + result.getSuccessPkIds());
        return result;
    }
}
