/*
 * Reads the personnel-file parameters of the hpfs app.
 */
package kd.hr.hspm.business.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class HpfsParamUtil {
    /** The OCR switch: the hpfs parameter isopenocr. */
    public static boolean isOpenOcr() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.loadAppParameterFromCache("hpfs", "isopenocr")));
    }
}
