package kd.hr.hspm.business.reform.fileconfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 档案展示配置-信息组解析: the info groups of a file page, the pages embedded in its form.
 */
public class PageAnalysisService {

    /**
     * Adds one row per info group of the two forms (the second may be null) that is not chosen
     * yet: name, sourcenumber (the group's entity) and number (its page).
     */
    public void analysisPageEntityType(IFormView view, String mobFormId, String pcFormId, DynamicObjectCollection rows) {
        String selectGroup = view.getFormShowParameter().getCustomParam("selectgroup");
        Set<String> pages = HRStringUtils.isEmpty(selectGroup) ? new HashSet<>()
                : new HashSet<>(Arrays.asList(selectGroup.split(",")));
        for (String formId : new String[]{mobFormId, pcFormId}) {
            String id = formId == null ? null : MetadataDao.getIdByNumber(formId, MetaCategory.Form);
            if (id == null) {
                continue;
            }
            for (ControlAp<?> ap : ((FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form)).getItems()) {
                if (ap.getFormId() != null && pages.add(ap.getFormId())) {
                    DynamicObject row = rows.addNew();
                    row.set("name", ap.getName());
                    row.set("sourcenumber", ap.getKey());
                    row.set("number", ap.getFormId());
                }
            }
        }
        view.updateView("entryentity");
    }
}
