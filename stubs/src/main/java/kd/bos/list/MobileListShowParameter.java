/*
 * Stand-in for the host platform's MobileListShowParameter: opens the mobile list of one bill
 * form.
 */
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
