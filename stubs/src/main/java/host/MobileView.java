/*
 * The host stand-in's view of a form opened with a mobile show parameter: an IMobileView.
 */
package host;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileView extends FormView implements IMobileView {
    MobileView(String pageId, String formId, String entity, FormShowParameter parameter, FormView parent) {
        super(pageId, formId, entity, parameter, parent);
    }
}
