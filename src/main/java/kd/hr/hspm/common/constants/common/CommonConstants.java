/*
 * Ids of base data that the file pages single out.
 */
package kd.hr.hspm.common.constants.common;

public class CommonConstants {
    /** The report type of the direct superior (hbss_reporttype). */
    public static final Long REP_ID = 1010L;

    /** The on-job period of the labour-relation status (hbss_labrelstatusprd). */
    public static final Long ON_PRD = 1010L;
}
