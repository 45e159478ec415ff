/*
 * Constants of the revise pages. The revise plug-ins implement it; none of its members is read
 * yet, so it holds none.
 */
package kd.sdk.hr.hspm.common.constants;

public interface PersonReviseConstants {
}
