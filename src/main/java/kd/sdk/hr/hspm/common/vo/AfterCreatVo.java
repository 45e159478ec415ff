/*
 * One label of a card just made: the field ("number", "displayname"), its style and its metadata.
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.Map;

import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

public class AfterCreatVo {
    private final Map<String, Object> filedMap;
    private final Style style;
    private final LabelAp fieldAp;

    public AfterCreatVo(Map<String, Object> filedMap, Style style, LabelAp fieldAp) {
        this.filedMap = filedMap;
        this.style = style;
        this.fieldAp = fieldAp;
    }

    public Map<String, Object> getFiledMap() {
        return filedMap;
    }

    public Style getStyle() {
        return style;
    }

    public LabelAp getFieldAp() {
        return fieldAp;
    }
}
