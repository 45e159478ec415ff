/*
 * Data of a file's head card: the people the file reports to (its supervisors, hrpi_empsuprel,
 * and the heads of its department, the files in charge in the same admin org), and the values
 * of the head fields read from their source entities.
 */
package kd.hr.hspm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.hr.hspm.common.model.FileRelationModel;

public class FileHeadHelper {
    private static final HRBaseServiceHelper FILE_HELPER = new HRBaseServiceHelper("hspm_ermanfile");
    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    /**
     * The file's supervisors (the superior files of its employee's current hrpi_empsuprel rows)
     * and the heads of its department (the other files whose current position in the same admin
     * org is in charge); null when the file is not found.
     */
    public static FileRelationModel getFileRelationInfo(long fileId) {
        DynamicObject file = FILE_HELPER.loadSingle(fileId);
        if (file == null) {
            return null;
        }
        List<Map<String, Object>> supers = new ArrayList<>();
        for (DynamicObject relation : new HRBaseServiceHelper("hrpi_empsuprel").query(new QFilter[]{
            new QFilter("employee", "=", file.getLong("employee.id")), new QFilter("iscurrentversion", "=", "1")})) {
            DynamicObject superior = FILE_HELPER.loadSingle(relation.getLong("superior.id"));
            if (superior != null) {
                supers.add(person(superior));
            }
        }
        List<Map<String, Object>> heads = new ArrayList<>();
        DynamicObject position = POSITION_HELPER.loadSingle(file.getLong("empposrel.id"));
        if (position != null) {
            for (DynamicObject charge : POSITION_HELPER.query(new QFilter[]{new QFilter("adminorg", "=", position.getLong("adminorg.id")),
                new QFilter("isincharge", "=", Boolean.TRUE), new QFilter("iscurrentversion", "=", "1")})) {
                DynamicObject head = FILE_HELPER.queryOne(new QFilter[]{new QFilter("empposrel", "=", charge.getPkValue())});
                if (head != null && head.getLong("id") != fileId) {
                    heads.add(person(head));
                }
            }
        }
        FileRelationModel model = new FileRelationModel();
        model.setSuperList(supers);
        model.setDepChargeInfoList(heads);
        return model;
    }

    /** A person as the head card shows one: name, number, avatar, depemp, department, post type. */
    private static Map<String, Object> person(DynamicObject file) {
        Map<String, Object> person = new HashMap<>(8);
        person.put("name", file.getString("person.name"));
        person.put("number", file.getString("person.number"));
        person.put("depemp", file.getLong("depemp.id"));
        DynamicObject info = new HRBaseServiceHelper("hrpi_pernontsprop").queryOne("headsculpture",
            new QFilter[]{new QFilter("person", "=", file.getLong("person.id")), new QFilter("iscurrentversion", "=", "1")});
        person.put("headsculpture", info == null ? null : info.getString("headsculpture"));
        DynamicObject position = POSITION_HELPER.loadSingle(file.getLong("empposrel.id"));
        person.put("adminorg.name", position == null ? null : position.getString("adminorg.name"));
        person.put("postype", position == null ? null : position.getString("postype.name"));
        return person;
    }

    /** The person's current row of each source entity the head fields name ("source"); hrpi_person is read by its id. */
    public static Map<String, DynamicObject> queryDataFromDb(List<Map<String, Object>> headFields, FormShowParameter parameter) {
        Long personId = HRJSONUtils.getLongValOfCustomParam(parameter.getCustomParam("person"));
        Map<String, DynamicObject> data = new HashMap<>(8);
        for (Map<String, Object> field : headFields) {
            String source = (String) field.get("source");
            if (source != null && !data.containsKey(source)) {
                data.put(source, "hrpi_person".equals(source) ? new HRBaseServiceHelper(source).queryOne(personId)
                    : new HRBaseServiceHelper(source).queryOne(new QFilter[]{new QFilter("person", "=", personId), new QFilter("iscurrentversion", "=", "1")}));
            }
        }
        return data;
    }

    /** The text of a head field: its value on its source's row (a reference's name), else null. */
    public static String getData(Map<String, DynamicObject> data, Map<String, Object> headField) {
        DynamicObject row = data.get((String) headField.get("source"));
        Object value = row == null ? null : row.get((String) headField.get("number"));
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value == null ? null : value.toString();
    }
}
