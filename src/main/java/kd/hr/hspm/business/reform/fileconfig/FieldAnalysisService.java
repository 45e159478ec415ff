/*
 * Turns an entity's runtime metadata into one field row per metadata item, holding its name, key,
 * edit flag (the item's lock inverted), required flag, field type, base entity, page, entity, a
 * tab category taken from the field type and a 1-based order. analysisDataEntityType reads its
 * inputs from the form's custom parameters, drops rows that are already selected or fall outside
 * the requested tab category, copies the rest into entryentity and refreshes it.
 * getMustInputFields keeps only the required rows and getEditFields returns them all.
 */
package kd.hr.hspm.business.reform.fileconfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.common.constants.attachenum.FieldEntryNameEnum;

/**
 * 档案展示配置-字段解析: the fields of an info group's entity (or of the file head), one row each
 * with its name, number, edit and required flags, type, referenced entity, page, entity and tab
 * category.
 */
public class FieldAnalysisService {

    /**
     * Fills the picker's entryentity with the fields of the analysed page and entity that are not
     * chosen yet; for a group's tab only the fields of that tab.
     */
    public void analysisDataEntityType(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        String page = showParameter.getCustomParam("analyregion");
        String entity = showParameter.getCustomParam("analyregionentityaumber");
        // Group fields are keyed below by page plus field number; any other or missing
        // fieldregiontype uses the bare field number.
        boolean groupField = "groupfield".equals(showParameter.getCustomParam("fieldregiontype"));
        String tabType = showParameter.getCustomParam("tabtype");
        // No tabtype means no category filter; otherwise tabtype plus "entry" is looked up, so a
        // tabtype of tabimg yields the same value getCategory gives picture fields.
        String category = tabType == null ? null : FieldEntryNameEnum.getValueByEntryName(tabType + "entry");
        String selectField = showParameter.getCustomParam("selectfield");
        // An empty or missing selectfield gives an empty set, so no row is skipped for being
        // already selected.
        Set<String> selected = HRStringUtils.isEmpty(selectField) ? new HashSet<>()
                : new HashSet<>(Arrays.asList(selectField.split(",")));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (DynamicObject field : this.analysisFields(page, entity)) {
            // For group fields the page number is prefixed with no separator: page p1 and field
            // name give p1name, so selected keys must be stored the same way.
            String key = groupField ? page + field.getString("fieldnumber") : field.getString("fieldnumber");
            if (selected.contains(key) || (category != null && !category.equals(field.getString("category")))) {
                continue;
            }
            DynamicObject row = rows.addNew();
            field.getValues().forEach(row::set);
        }
        view.updateView("entryentity");
    }

    /**
     * 必填字段
     */
    public DynamicObjectCollection getMustInputFields(IFormView view, String pageNumber, String entityNumber) {
        DynamicObjectCollection fields = this.analysisFields(pageNumber, entityNumber);
        // Rows whose isrequired is false are removed in place from the freshly built collection.
        fields.removeIf(field -> !field.getBoolean("isrequired"));
        return fields;
    }

    /**
     * 可编辑字段: all fields, each with its isedit flag.
     */
    public DynamicObjectCollection getEditFields(IFormView view, String pageNumber, String entityNumber) {
        return this.analysisFields(pageNumber, entityNumber);
    }

    private DynamicObjectCollection analysisFields(String pageNumber, String entityNumber) {
        DynamicObjectCollection fields = new DynamicObjectCollection(new DynamicObjectType("entryentity"));
        String id = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        // An entity number unknown to the metadata store yields an empty collection rather than an
        // error.
        if (id == null) {
            return fields;
        }
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        int showNum = 0;
        for (EntityItem<?> item : metadata.getItems()) {
            DynamicObject field = fields.addNew();
            field.set("fieldname", item.getName());
            field.set("displayname", item.getName());
            field.set("fieldnumber", item.getKey());
            field.set("isedit", !item.isLock());
            field.set("isrequired", item.isMustInput());
            field.set("fieldtype", item.getFieldType());
            field.set("baseentityid", item.getBaseEntityId());
            field.set("embednumber", pageNumber);
            field.set("entitynumber", entityNumber);
            field.set("category", this.getCategory(item.getFieldType()));
            // The pre-increment makes the order 1-based, following metadata item order: the third
            // item gets 3.
            field.set("shownum", ++showNum);
        }
        return fields;
    }

    /**
     * Picture fields map to the image tab and attachment fields to the attachment tab; every other
     * type, null included, maps to the text tab.
     */
    private String getCategory(String fieldType) {
        if ("picture".equals(fieldType)) {
            return FieldEntryNameEnum.getValueByEntryName("tabimgentry");
        }
        if ("attachment".equals(fieldType)) {
            return FieldEntryNameEnum.getValueByEntryName("tabattachentry");
        }
        return FieldEntryNameEnum.getValueByEntryName("tabtextentry");
    }
}
