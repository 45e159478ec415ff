/*
 * Stand-in for the HR platform's core bill edit plug-in base: the base of the revise detail
 * forms; the host fires its events as for any form plug-in.
 */
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
