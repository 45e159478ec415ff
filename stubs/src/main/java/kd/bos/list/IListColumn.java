/*
 * Stand-in for the host platform's IListColumn: a column of a list, by its field key; a plug-in may
 * pin it (fixed) before the list is drawn.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);

    /** 63 shows the column, 0 hides it. */
    void setVisible(int visible);

    void setCaption(LocaleString caption);
}
