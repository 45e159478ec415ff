/*
 * Field names shared by the file pages; the pages that implement it use none of them yet.
 */
package kd.sdk.hr.hspm.common.constants;

public interface HSPMFieldConstants {
}
