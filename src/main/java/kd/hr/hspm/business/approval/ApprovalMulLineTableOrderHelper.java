/*
 * Merges the entity-number-to-order-string maps of every MulLineTableOrderExt provider into one
 * map that orders the approval page's multi-line info groups.
 */
package kd.hr.hspm.business.approval;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * @Description 审批页多行信息组的排序：扩展（ServiceLoader）给出的实体编码 → 排序串
 */
public class ApprovalMulLineTableOrderHelper {
    /**
     * 扩展实现此接口，并在 META-INF/services 中登记
     */
    public interface MulLineTableOrderExt {
        Map<String, String> getOrderParam();
    }

    /**
     * 各扩展的排序合并，后登记的覆盖先登记的；没有扩展时为空（不为 null）
     */
    public static Map<String, String> treatExtOrderParam() {
        Map<String, String> orderParam = new HashMap<>(16);
        // ServiceLoader creates each registered provider lazily as the loop advances; a provider
        // that cannot be loaded raises ServiceConfigurationError here.
        for (MulLineTableOrderExt ext : ServiceLoader.load(MulLineTableOrderExt.class)) {
            orderParam.putAll(ext.getOrderParam());
        }
        return orderParam;
    }
}
