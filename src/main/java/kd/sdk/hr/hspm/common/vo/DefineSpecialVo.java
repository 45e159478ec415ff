/*
 * The card view's front-end settings: whether the cards hang on a time line, and the key
 * prefixes of the clickable labels each card gets (head, view, edit, delete; null for none). A
 * label's key is its prefix followed by the record id.
 */
package kd.sdk.hr.hspm.common.vo;

public class DefineSpecialVo {
    private boolean timeLine;
    private String headPrefix;
    private String viewPrefix;
    private String editPrefix;
    private String delPrefix;

    public DefineSpecialVo() {
    }

    public DefineSpecialVo(boolean timeLine, String headPrefix, String viewPrefix) {
        this.timeLine = timeLine;
        this.headPrefix = headPrefix;
        this.viewPrefix = viewPrefix;
    }

    public DefineSpecialVo(boolean timeLine, String headPrefix, String viewPrefix, String editPrefix, String delPrefix) {
        this(timeLine, headPrefix, viewPrefix);
        this.editPrefix = editPrefix;
        this.delPrefix = delPrefix;
    }

    public boolean isTimeLine() {
        return timeLine;
    }

    public String getHeadPrefix() {
        return headPrefix;
    }

    public String getViewPrefix() {
        return viewPrefix;
    }

    public String getEditPrefix() {
        return editPrefix;
    }

    public String getDelPrefix() {
        return delPrefix;
    }
}
