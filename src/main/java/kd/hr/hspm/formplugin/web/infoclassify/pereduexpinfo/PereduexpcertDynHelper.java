/*
 * Data helpers of the education certificates.
 */
package kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PereduexpcertDynHelper {
    /** The stored attachments (bd_attachment). */
    public static final HRBaseServiceHelper BD_ATTACHMENT_HELPER = new HRBaseServiceHelper("bd_attachment");
}
