/*
 * Stand-in for the licence server of the OCR templates: it always refuses, so nothing passes the
 * OCR licence check.
 */
package kd.sdk.hr.hpfs.business.service.ocr;

import host.Host;

public class HROcrValidateServiceHelper {
    public static boolean checkOcrLicenseTemplateNumber(String templateNumber) {
        Host.get().print("ocr licence " + templateNumber + " refused");
        return false;
    }

    public static boolean checkOcrLicenseGroup() {
        Host.get().print("ocr licence group refused");
        return false;
    }
}
