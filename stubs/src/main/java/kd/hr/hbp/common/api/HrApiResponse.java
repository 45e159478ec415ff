/*
 * Stand-in for the host platform's HrApiResponse: the answer of an HR service call, its success,
 * code, error message and data.
 */
package kd.hr.hbp.common.api;

public class HrApiResponse<T> {
    private final boolean success;
    private final String code;
    private final String errorMessage;
    private final T data;

    public HrApiResponse(boolean success, String code, String errorMessage, T data) {
        this.success = success;
        this.code = code;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
