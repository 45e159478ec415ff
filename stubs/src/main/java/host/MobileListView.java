/*
 * The host stand-in's view of a mobile list: a list whose rows are packaged while it binds, so
 * that afterBindData (its source the list control "billlistap") comes after packageData; an
 * update reads the rows again.
 */
package host;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class MobileListView extends ListView implements kd.bos.mvc.list.MobileListView {
    MobileListView(String pageId, String billFormId, FormShowParameter parameter, FormView parent) {
        super(pageId, billFormId, parameter, parent);
    }

    @Override
    protected void bind() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        refresh();
        fire(p -> p.afterBindData(new EventObject(getControl("billlistap"))));
    }

    @Override
    protected void shown() {
    }

    @Override
    public void updateView() {
        super.updateView();
        refresh();
    }

    @Override
    public String getEntityTypeId() {
        return getEntityId();
    }
}
