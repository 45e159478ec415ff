/*
 * The colours and width to give one label.
 */
package kd.sdk.hr.hspm.common.vo;

import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

/**
 * Bundles a label with the colours, width and style that setLabelColorStyle writes onto it, the
 * width wrapped as a LocaleString.
 */
public class TextColorVo {
    private final Style style;
    /**
     * The label is changed in place; its style is replaced by the style field, not merged.
     */
    private final LabelAp fieldAp;
    private final String color;
    private final String bgColor;
    private final String width;

    public TextColorVo(Style style, LabelAp fieldAp, String color, String bgColor, String width) {
        this.style = style;
        this.fieldAp = fieldAp;
        this.color = color;
        this.bgColor = bgColor;
        this.width = width;
    }

    public Style getStyle() {
        return style;
    }

    public LabelAp getFieldAp() {
        return fieldAp;
    }

    public String getColor() {
        return color;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getWidth() {
        return width;
    }
}
