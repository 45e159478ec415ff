/*
 * Extension point of the revise pages. getExtReviseImpl gives the text that blocks deleting a job
 * assignment; with no extension there is none.
 */
package kd.hr.hspm.business.revise.ext.helper;

public class ReviseExtHelper {
    public static String getExtReviseImpl() {
        return "";
    }
}
