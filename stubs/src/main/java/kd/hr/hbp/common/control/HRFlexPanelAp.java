/*
 * Stand-in for the host platform's HRFlexPanelAp: a builder of runtime flex panel metadata.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {
    public static class Builder {
        private final FlexPanelAp ap = new FlexPanelAp();

        public Builder(String key) {
            ap.setId(key);
            ap.setKey(key);
        }

        public Builder setName(String name) {
            ap.setName(new LocaleString(name));
            return this;
        }

        public Builder setWrap(boolean wrap) {
            return set("wrap", wrap);
        }

        public Builder setGrow(int grow) {
            ap.setGrow(grow);
            return this;
        }

        public Builder setShrink(int shrink) {
            ap.setShrink(shrink);
            return this;
        }

        public Builder setWidth(String width) {
            return set("width", width);
        }

        public Builder setDirection(String direction) {
            return set("direction", direction);
        }

        public Builder setJustifyContent(String justifyContent) {
            return set("justifycontent", justifyContent);
        }

        public Builder setMarginTop(String marginTop) {
            return set("margintop", marginTop);
        }

        private Builder set(String name, Object value) {
            ap.setProperty(name, value);
            return this;
        }

        public FlexPanelAp build() {
            return ap;
        }
    }
}
