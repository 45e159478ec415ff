/*
 * Stand-in for the host platform's DateEdit: a date field's editor; it prints its bounds.
 */
package kd.bos.form.field;

import java.util.Date;


public class DateEdit extends FieldEdit {
    public void setMaxDate(Date date) {
        printChange("max date " + date);
    }
}
