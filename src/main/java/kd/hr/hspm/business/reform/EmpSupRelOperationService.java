/*
 * The server side of the superior dialog's do_save (hspm_empsuprel_reform, registered in
 * forms.properties as operation.do_save), told by the option's cus_status; a do_save without it
 * is another form's and is left alone. The dialog holds one report type of a depemp with the
 * superiors' files in mulsuperior; a relation (hrpi_empsuprel) holds one superior (superior the
 * file's person, superiordepemp its depemp) and is current (datastatus 1, iscurrentversion) and in
 * effect (businessstatus 1) until its end date has passed. addSuperior makes a relation of each
 * chosen superior (the dialog's own record the first); updateSuperior gives the type's relations
 * of the superiors still chosen the new start, lets the others give way to it and adds the new
 * ones; expireSuperior ends them all on the chosen end date. A relation that gives way ends the
 * day before the new start or, when it starts after it, stands no more (deleted: datastatus -2,
 * neither current nor in effect); on add and update so do the type's relations no longer in
 * effect that the dialog's overlap confirm counted (their ids in the option's overlaps).
 */
package kd.hr.hspm.business.reform;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class EmpSupRelOperationService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrpi_empsuprel");

    public void save(DynamicObject data, OperateOption option) {
        String action = option.getVariableValue("cus_status");
        if (!"addSuperior".equals(action) && !"updateSuperior".equals(action) && !"expireSuperior".equals(action)) {
            return;
        }
        Map<Long, DynamicObject> chosen = new LinkedHashMap<>();
        for (DynamicObject file : data.getDynamicObjectCollection("mulsuperior")) {
            if (!"expireSuperior".equals(action)) {
                chosen.put(file.getLong("fbasedataid.depemp.id"), file.getDynamicObject("fbasedataid"));
            }
        }
        Date start = data.getDate("startdate");
        List<DynamicObject> relations = new ArrayList<>();
        if (!"addSuperior".equals(action)) {
            for (DynamicObject relation : HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("depemp", "=", data.getLong("depemp.id")),
                new QFilter("reporttype", "=", data.getLong("reporttype.id")), new QFilter("businessstatus", "=", "1"),
                new QFilter("iscurrentversion", "=", Boolean.TRUE)})) {
                if (data.getPkValue().equals(relation.getPkValue())) {
                    data.set("startdate", relation.getDate("startdate"));
                    relation = data;
                }
                relations.add(relation);
            }
        }
        for (DynamicObject relation : HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", SerializationUtils.fromJsonString(
            option.getVariableValue("overlaps", "[]"), List.class)), new QFilter("reporttype", "=", data.getLong("reporttype.id")), new QFilter("businessstatus", "=", "2")})) {
            giveWay(relation, start);
            HELPER.saveOne(relation);
        }
        for (DynamicObject relation : relations) {
            if ("expireSuperior".equals(action)) {
                end(relation, data.getDate("enddate"));
            } else if (chosen.remove(relation.getLong("superiordepemp.id")) != null) {
                relation.set("startdate", start);
            } else {
                giveWay(relation, start);
            }
            if (relation != data) {
                HELPER.saveOne(relation);
            }
        }
        for (DynamicObject file : chosen.values()) {
            DynamicObject relation = data;
            if (!"addSuperior".equals(action) || data.getLong("superiordepemp.id") != 0L) {
                relation = HELPER.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(data, relation, Set.of("mulsuperior", "boid"));
            }
            long id = ORM.create().genLongId("hrpi_empsuprel");
            relation.set("id", id);
            relation.set("boid", id);
            relation.set("superior", file.getDynamicObject("person"));
            relation.set("superiordepemp", file.getDynamicObject("depemp"));
            relation.set("startdate", start);
            relation.set("enddate", HRBaseUtils.getMaxEndDate());
            relation.set("sysenddate", HRBaseUtils.getMaxEndDate());
            relation.set("businessstatus", "1");
            relation.set("datastatus", "1");
            relation.set("iscurrentversion", Boolean.TRUE);
            if (relation != data) {
                HELPER.saveOne(relation);
            }
        }
    }

    /** Ends the relation the day before the start, or makes it stand no more when it starts after it. */
    private static void giveWay(DynamicObject relation, Date start) {
        if (relation.getDate("startdate").after(start)) {
            relation.set("iscurrentversion", Boolean.FALSE);
            relation.set("datastatus", "-2");
            relation.set("businessstatus", "2");
        } else {
            end(relation, HRDateTimeUtils.addDay(start, -1));
        }
    }

    /** Ends the relation on the date; once that date has passed it is no longer in effect. */
    private static void end(DynamicObject relation, Date endDate) {
        relation.set("enddate", endDate);
        relation.set("sysenddate", endDate);
        relation.set("businessstatus", endDate.before(HRDateTimeUtils.truncateDate(new Date())) ? "2" : "1");
    }
}
