/*
 * Static hooks that the two extension classes read, so a test can set the approval pages' table
 * ordering through ORDERS or adjust detail DTOs through detail. Both are shared mutable statics,
 * so any test that changes them must restore them afterwards.
 */
package kd.hr.hspm.formplugin.web.approval.mobile;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.hr.hspm.business.approval.ApprovalMulLineTableOrderHelper;
import kd.sdk.hr.hspm.common.ext.file.EmployeeBillParamsDTO;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee.MobileBillDetailExtUtil;

/**
 * Extensions of the approval pages that a test switches on (registered in META-INF/services).
 */
public final class TestExtensions {
    static final Map<String, String> ORDERS = new HashMap<>();
    /**
     * Starts as a no-op, so detail DTOs pass through unchanged unless a test assigns another
     * consumer.
     */
    static Consumer<EmployeeBillParamsDTO> detail = dto -> { };

    private TestExtensions() {
    }

    public static class Order implements ApprovalMulLineTableOrderHelper.MulLineTableOrderExt {
        @Override
        public Map<String, String> getOrderParam() {
            return ORDERS;
        }
    }

    public static class Detail implements MobileBillDetailExtUtil.EmployeeBillDetailExt {
        @Override
        public void modifyEmployeeBillDetail(EmployeeBillParamsDTO paramsDTO) {
            detail.accept(paramsDTO);
        }
    }
}
