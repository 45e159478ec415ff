/*
 * Stand-in for the host platform's TipsListener: hears a control's tips being shown.
 */
package kd.bos.form.control.events;

public interface TipsListener {
    void beforeShowTips(BeforeShowTipsEvent event);

    void afterShowTips(AfterShowTipsEvent event);
}
