/*
 * The base of the info-classify edit pages (one info group of a person, on a bill form). The
 * pages override its events and call them first.
 */
package kd.sdk.hr.hspm.formplugin.infoclassify;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public abstract class InfoClassifyEditPlugin extends HRDataBaseEdit {
}
