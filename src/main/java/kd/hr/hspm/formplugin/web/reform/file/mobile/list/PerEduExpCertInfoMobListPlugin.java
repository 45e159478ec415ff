/*
 * Mobile list plugin that shows only the rows linked to the record open in the parent view, sets
 * the list title from a resource key, and hides the vectoradd control while the parent form is in
 * add-new status.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public class PerEduExpCertInfoMobListPlugin extends ManFileMobileCommonListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        // The id of the parent form's data entity is the value each listed row must hold in its
        // pereduexp field.
        long perEduExpId = getView().getParentView().getModel().getDataEntity().getLong("id");
        // The condition is appended to the event's existing filter list.
        e.getQFilters().add(new QFilter("pereduexp", "=", perEduExpId));
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Label titlelabelap = (Label) (this.getView().getControl("titlelabelap"));
        // The title comes from a resource key, so the shown text follows the loaded language
        // resources.
        titlelabelap.setText(ResManager.loadKDString("教育证件", "PerEduExpCertInfoMobListPlugin_0", "hr-hspm-formplugin", new Object[0]));

        // The check reads the parent form's status, not this list's status.
        if ( OperationStatus.ADDNEW.equals(this.getView().getParentView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false, new String[]{"vectoradd"});
        }
    }
}
