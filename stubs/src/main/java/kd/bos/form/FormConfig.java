/*
 * Stand-in for the host platform's FormConfig: a form's runtime configuration; here the entity
 * of a form carries the form's number.
 */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The form's caption: the "name" of its definition, else its id. */
    public LocaleString getCaption() {
        JSONObject definition = Metadata.of(entityTypeId);
        return new LocaleString(definition == null ? entityTypeId : Metadata.text(definition, "name").get("zh_CN"));
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
