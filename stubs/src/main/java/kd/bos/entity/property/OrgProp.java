/*
 * Stand-in for the host platform's OrgProp: an organisation field ("type": "org" in the entity's
 * definition), with its org function and view scheme ("orgfunc", "viewscheme").
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrgProp extends DynamicProperty {
    private final String orgFunc;
    private final String viewScheme;

    public OrgProp(String name, String orgFunc, String viewScheme) {
        super(name);
        this.orgFunc = orgFunc;
        this.viewScheme = viewScheme;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public ViewScheme getOrgViewScheme() {
        return new ViewScheme(viewScheme);
    }

    /** The org view scheme of the field, known by its number. */
    public static class ViewScheme {
        private final String number;

        ViewScheme(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
