/*
 * Hands out the implementations of hspm's services by their interface.
 */
package kd.hr.hspm.business;

import kd.hr.hspm.business.mservice.IHspmOcrService;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type == IHspmOcrService.class) {
            return IHspmOcrService.getInstance();
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
