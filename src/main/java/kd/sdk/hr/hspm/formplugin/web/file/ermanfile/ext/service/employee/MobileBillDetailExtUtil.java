/*
 * Passes an employee bill parameter object to each implementation of the nested interface that
 * ServiceLoader finds, and each one changes it in place in discovery order.
 */
package kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee;

import java.util.ServiceLoader;

import kd.sdk.hr.hspm.common.ext.file.EmployeeBillParamsDTO;

/**
 * @Description 变更单明细显示值的扩展点：每个已注册的扩展（ServiceLoader）可改写字段的前后值；没有扩展时不做改动
 */
public class MobileBillDetailExtUtil {
    /**
     * 扩展实现此接口，并在 META-INF/services 中登记
     */
    public interface EmployeeBillDetailExt {
        void modifyEmployeeBillDetail(EmployeeBillParamsDTO paramsDTO);
    }

    public static void modifyEmployeeBillDetail(EmployeeBillParamsDTO paramsDTO) {
        // ServiceLoader.load runs again on every call, so providers are found anew each time.
        for (EmployeeBillDetailExt ext : ServiceLoader.load(EmployeeBillDetailExt.class)) {
            ext.modifyEmployeeBillDetail(paramsDTO);
        }
    }
}
