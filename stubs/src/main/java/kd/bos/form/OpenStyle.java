/*
 * Stand-in for the host platform's OpenStyle: the show type of a form being opened.
 */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Default;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
