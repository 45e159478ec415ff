/*
 * Stand-in for the host platform's OperationResult: whether an operation went through.
 */
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
