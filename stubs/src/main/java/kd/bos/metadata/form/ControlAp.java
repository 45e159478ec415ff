/*
 * Stand-in for the host platform's ControlAp: the metadata of a control drawn at runtime (id,
 * key, name and its layout properties). createControl gives the map the client draws from;
 * buildRuntimeControl the server-side control. An embedded page also names its form.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {
    private String id;
    private LocaleString name;
    private String formId;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The form an embedded page shows, else null. */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setGrow(Integer grow) {
        properties.put("grow", grow);
    }

    public void setShrink(Integer shrink) {
        properties.put("shrink", shrink);
    }

    public void setCustomeStyles(String styles) {
        properties.put("customstyles", styles);
    }

    /** A layout property by name (width, direction, colours, margins...). */
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName().replace("Ap", ""));
        control.put("key", getKey());
        control.put("name", name == null ? null : name.getLocaleValue());
        control.putAll(properties);
        return control;
    }

    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(getKey());
        return control;
    }
}
