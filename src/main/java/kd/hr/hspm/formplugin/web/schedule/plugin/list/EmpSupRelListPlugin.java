/*
 * Lists the supervisor-relation rows of one "depemp" record and blanks the end-date cell of rows
 * whose end date is the far-future date from getDate2999. setFilter limits the query to the
 * "depemp" value passed in the form's custom parameters. beforePackageData then records, per row
 * id, whether the end date should show. packageData reads that map as each end-date cell is
 * formatted, so it relies on beforePackageData having already run for the same page.
 */
package kd.hr.hspm.formplugin.web.schedule.plugin.list;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DateColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class EmpSupRelListPlugin extends HRDataBaseList {

    /**
     * 结束日期是否显示（为2999时不显示）
     */
    Map<Long, Boolean> idVsEndDateIsVisibleMap = Maps.newHashMapWithExpectedSize(20);

    @Override
    public void setFilter(SetFilterEvent e) {
        Object depEmpId = this.getView().getFormShowParameter().getCustomParam("depemp");
        e.getQFilters().add(new QFilter("depemp", "=", depEmpId));
        e.getQFilters().add(new QFilter("datastatus", "in", new String[]{"1"}));

        // Within each report type, end date descending puts rows ending on the far-future date
        // before rows that have already ended.
        e.setOrderBy("reporttype.number asc,enddate desc,startdate asc");
    }

    /**
     * F7钩子,关联汇报类型过滤禁用
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if("reporttype.name".equals(fieldName)){
            QFilter enableFilter = new QFilter("enable","=","1");
            args.getCustomQFilters().add(enableFilter);
        }
    }

    /**
     * 结束日期为2999时隐藏日期显示
     * @param e
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageDataCol = e.getPageData();
        for (DynamicObject pageData : pageDataCol) {
            long id = pageData.getLong("id");
            Date endDate = pageData.getDate("enddate");
            // A row without an end date keeps its cell visible.
            if (Objects.isNull(endDate)) {
                idVsEndDateIsVisibleMap.put(id, true);
            } else {
                // Both dates are compared as day strings, so the time of day is ignored: two
                // timestamps on the same calendar day count as equal and hide the cell.
                String endDateStr = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
                String lastDayStr = HRDateTimeUtils.format(HisEffDateCommonService.getInstance().getDate2999(null), "yyyy-MM-dd");
                if (lastDayStr.equals(endDateStr)) {
                    idVsEndDateIsVisibleMap.put(id, false);
                } else {
                    idVsEndDateIsVisibleMap.put(id, true);
                }
            }
        }
    }


    public void packageData(PackageDataEvent e) {
        Object source = e.getSource();
        if (source instanceof DateColumnDesc) {
            DateColumnDesc colum = (DateColumnDesc) e.getSource();
            // Only the end-date column is changed; every other column keeps its formatted value.
            if ("enddate".equals(colum.getKey())) {
                Long id = e.getRowData().getLong("id");
                Boolean endDateIsVisible = idVsEndDateIsVisibleMap.get(id);
                if (!endDateIsVisible) {
                    // Clearing the format value blanks only the displayed text; the row data still
                    // holds the date.
                    e.setFormatValue(null);
                }
            }
        }
    }
}
