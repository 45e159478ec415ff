/*
 * Stand-in for the host platform's EmbedForm: a control that shows another form inside its form.
 * Its form is the one set, else the one its form's definition names ("embeds": formid, name, and
 * list true for a list of that bill form, joinfield its field that holds this form's pk, or the row of
 * this form's field joinprop, e.g. ermanfile.person, and filter a condition {"property", "cp", "value"}
 * that its rows meet too). showForm tells the form's EmbedFormListener plug-ins
 * and, unless one cancels, opens the form in this container.
 */
package kd.bos.form.control.embedform;

import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Host;
import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class EmbedForm extends Control {
    private String formId;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    private JSONObject definition() {
        JSONObject form = Metadata.of(((FormView) getView()).getFormId());
        return Metadata.list(form == null ? new JSONObject() : form, "embeds").stream()
                .filter(e -> getKey().equalsIgnoreCase(e.getString("key"))).findFirst().orElse(new JSONObject());
    }

    public String getRefFormNumber() {
        return formId != null ? formId : definition().getString("formid");
    }

    public String getRefEntityNumber() {
        String entity = definition().getString("entity");
        return entity != null ? entity : Host.get().dataEntity(getRefFormNumber());
    }

    public LocaleString getName() {
        return LocaleString.fromMap(Metadata.text(definition(), "name"));
    }

    public void showForm() {
        FormShowParameter parameter;
        if (definition().getBooleanValue("list")) {
            parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            ((ListShowParameter) parameter).setBillFormId(getRefFormNumber());
            String join = definition().getString("joinfield");
            if (join != null) {
                String prop = definition().getString("joinprop");
                DynamicObject data = getView().getModel().getDataEntity();
                Object pk = prop == null ? data.getPkValue() : data.get(prop + ".id");
                ((ListShowParameter) parameter).getListFilterParameter().getQFilters().add(new QFilter(join, "=", pk));
                parameter.setCustomParam("embedform_joinfieldvalue", pk);
            }
            if (definition().containsKey("filter")) {
                ((ListShowParameter) parameter).getListFilterParameter().getQFilters()
                        .add(QFilter.fromSerializedString(definition().getString("filter")));
            }
        } else {
            parameter = new FormShowParameter();
            parameter.setFormId(getRefFormNumber());
        }
        parameter.setCaption(getName().getLocaleValue());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(getKey());
        BeforeShowEmbedFormEvent event = new BeforeShowEmbedFormEvent(this, parameter);
        ((FormView) getView()).fire(p -> {
            if (p instanceof EmbedFormListener) {
                ((EmbedFormListener) p).beforeShowEmbedForm(event);
            }
        });
        if (event.isCancel()) {
            Host.get().print("embed " + getKey() + " cancelled");
            return;
        }
        getView().showForm(parameter);
    }
}
