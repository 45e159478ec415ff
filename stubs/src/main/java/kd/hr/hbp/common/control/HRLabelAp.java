/*
 * Stand-in for the host platform's HRLabelAp: a builder of runtime label metadata.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp {
    public static class Builder {
        private final LabelAp ap = new LabelAp();

        public Builder(String key) {
            ap.setId(key);
            ap.setKey(key);
        }

        public Builder setName(String name) {
            ap.setName(new LocaleString(name));
            return this;
        }

        public Builder setGrow(int grow) {
            ap.setGrow(grow);
            return this;
        }

        public Builder setShrink(int shrink) {
            ap.setShrink(shrink);
            return this;
        }

        public Builder setForeColor(String color) {
            return set("forecolor", color);
        }

        public Builder setBackColor(String color) {
            return set("backcolor", color);
        }

        public Builder setFontSize(int size) {
            return set("fontsize", size);
        }

        public Builder setPaddingTop(String padding) {
            return set("paddingtop", padding);
        }

        public Builder setPaddingBottom(String padding) {
            return set("paddingbottom", padding);
        }

        public Builder setMarginTop(String margin) {
            return set("margintop", margin);
        }

        public Builder setMarginBottom(String margin) {
            return set("marginbottom", margin);
        }

        private Builder set(String name, Object value) {
            ap.setProperty(name, value);
            return this;
        }

        public LabelAp build() {
            return ap;
        }
    }
}
