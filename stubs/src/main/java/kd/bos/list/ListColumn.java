/*
 * Stand-in for the host platform's ListColumn: a column of a list, by field key; it may be fixed,
 * hidden (visible 0) or captioned anew. A card's column is a control made by its key.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private final String listFieldKey;
    private boolean fixed;
    private int visible = 63;
    private LocaleString caption;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    /** A column of a card, made by key: "org_name" shows the field "org.name". */
    public ListColumn() {
        this(null);
    }

    public String getFieldKey() {
        return listFieldKey == null ? getKey().replace('_', '.') : listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** How the runner prints the column: key, (fixed), (hidden), ="caption". */
    public String describe() {
        return listFieldKey + (fixed ? "(fixed)" : "") + (visible == 0 ? "(hidden)" : "") + (caption == null ? "" : "=\"" + caption + "\"");
    }

    public boolean isFixed() {
        return fixed;
    }
}
