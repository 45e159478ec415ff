/*
 * Stand-in for the host platform's HR query-list plug-in base.
 */
package kd.hr.hbp.formplugin.web.query;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class QueryListPlugin extends HRDataBaseList {
}
