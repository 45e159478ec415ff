/*
 * Stand-in for the host platform's FormConfig: a form's runtime configuration; here the entity
 * of a form carries the form's number.
 */
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
