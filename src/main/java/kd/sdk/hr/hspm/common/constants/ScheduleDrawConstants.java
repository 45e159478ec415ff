/*
 * Constants of the drawn (scheduled) file pages.
 */
package kd.sdk.hr.hspm.common.constants;

public interface ScheduleDrawConstants {
}
