/*
 * Builds the employment-relation card for one employee from "hrpi_empentrel" records. Before
 * binding, it reads the employee id from the form's custom parameters, works out which time, head
 * and content fields are visible, and loads the records through the base class query. A separate
 * query of current, initialised records fills the "totaltext" count and puts the first record's
 * values into the page cache. When the "servicelength" label is built, its value is recalculated
 * live from the record's boid and shown as "name：value".
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.hr.HRServiceLengthCalculateHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.BeforeCreatVo;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.base.AbstractCardDrawEdit;

public class EmpEntCardPlugin extends AbstractCardDrawEdit {

    private static final Log LOGGER = LogFactory.getLog(EmpEntCardPlugin.class);

    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {

        // The base call runs first because it supplies the form show parameter and the tab data
        // map that everything below reads.
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        //花名册清单id
        Long employeeId = HRJSONUtils.getLongValOfCustomParam(preBindDataVo.getFormShowParameter()
                .getCustomParam("employee"));
        // Comma-separated field lists for the card comparator: dates drive the timeline,
        // "enterprise" the header, and there are no text-area fields.
        String timeFields = "startdate,enddate";
        String headFields = "enterprise";
        String textFields = "";
        String contentFields = "empnumber,lastworkdate,laborreltype,laborrelstatus,servicelength,adjustlength,isprobation,description";
        // A null or zero employee id skips all querying, so the base result is returned with
        // nothing loaded here.
        if (employeeId != null && employeeId != 0L) {

            //构造卡片可见性比较器
            CardViewCompareVo compareVo = new CardViewCompareVo(timeFields, headFields, textFields, contentFields, "");
            //计算可见性
            List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
            //雇佣关系界面删选条件
            QFilter[] conFilter = {new QFilter("employee.id", "=",
                    employeeId)};
            //是当前版本过滤
            QFilter curFilter = new QFilter("iscurrentversion", "=", "1");

            //初始化状态过滤
            QFilter initstatusFilter = new QFilter("initstatus", "=", "2");

            // This query is separate from the queryDbVo load below and only feeds the count and
            // the page cache. Rows are ordered by latest start date, so query[0] is the latest
            // record.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empentrel");

            DynamicObject[] query = serviceHelper.query("id,employee.mid,startdate,enddate,labrelstatusprd.id",
                    new QFilter[]{conFilter[0], curFilter, initstatusFilter}, "startdate desc, sysenddate desc");
            // With no matching rows, totaltext and the cache keys are left as they were.
            if (HRArrayUtils.isNotEmpty(query)) {
                // "totaltext" may be a Label control or a model field. A Label gets the count as
                // text; otherwise the model value is set. For example, three rows show "3".
                if (getControl("totaltext") instanceof Label) {
                    Label total = (Label) getControl("totaltext");
                    total.setText(String.valueOf(query.length));
                } else {
                    getModel().setValue("totaltext", query.length);
                }
                // Page-cache values are strings; "starttimecache" holds the start date as epoch
                // milliseconds, while "startdatecache" holds its string form.
                getView().getPageCache().put("midcache", query[0].getString("employee.mid"));
                getView().getPageCache().put("startdatecache", query[0].getString("startdate"));
                getView().getPageCache().put("starttimecache", query[0].getDate("startdate").getTime() + "");
                getView().getPageCache().put("enddatecache", query[0].getString("enddate"));
                getView().getPageCache().put("prdcache", query[0].getString("labrelstatusprd.id"));
            }

            //查询字段加入司龄方案
            fields.add("serviceagescheme");
            //增加boid用于计算司龄
            fields.add("boid");

            //查询实体的参数vo
            QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_empentrel", "startdate desc, sysenddate desc");
            //子类扩展中是否需要对界面可见字段进行特殊处理
            childPointModify(new CardBindDataDTO(getModel(), getView(), args, compareVo, getTimeMap(), queryDbVo));

            //计算完可见性之后查询数据
            queryAndAssDataFromDb(queryDbVo);

            // Visibility is computed again from the same data map and comparator, and the result
            // replaces the field list held in queryDbVo.
            List<String> extFields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
            queryDbVo.setFields(extFields);

            //子类扩展中是否需要对已经查询出来的数据进行特殊处理
            defineSpecial(new DefineSpecialVo(true, "shamedit_", null, "shamedit_", null));
        }
        return preBindDataVo;
    }

    //定义特殊卡片信息
    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo dsVo) {

        // Extends the base card settings with the "viewshowdialog" flag set to "1".
        Map<String, Object> defineMap = super.defineSpecial(dsVo);
        defineMap.put("viewshowdialog", "1");
        return defineMap;
    }

    /**
     * 卡片表头加入显示服务年资
     *
     * @param beforeCreatVo 标签字段信息
     * @return boolean
     */
    @Override
    protected boolean customChangeLabelValue(BeforeCreatVo beforeCreatVo) {

        // The base result is ignored, and this override always returns false.
        super.customChangeLabelValue(beforeCreatVo);
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        //获取标签标题的字段
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        //获取标签的字段属性
        Map<String, String> relMap = beforeCreatVo.getRelMap();
        String field = (String) labMap.get("number");

        //添加司龄字段
        if ("servicelength".equals(field)) {
            // Recalculates the service length before transferType so that the label shows the live
            // value rather than the stored one.
            calServiceLength(dataMap);
            String relStr = transferType(field, dataMap);
            //获取显示名kd.bos.form.model.Label的displayName属性
            String displayName = (String) labMap.get("displayname");
            //获取字段标识
            String number = (String) labMap.get("number");
            // An empty converted value is shown as "-". For example, a display name X with value
            // "2" becomes "X：2", joined by a full-width colon.
            String value = HRStringUtils.isEmpty(relStr) ? "-" : relStr;
            String relLabStr = String.join("：", displayName, value);
            relMap.put(number, relLabStr);
        }
        return false;
    }

    /**
     * Asks the helper for one id and writes the result into dataMap under "servicelength". If the
     * map is null or has no entry for that boid, Integer 0 is written instead of a BigDecimal.
     */
    private void calServiceLength(Map<String, Object> dataMap) {
        // 司龄添加实时重新计算
        Long boId = (Long) dataMap.get("boid");
        Map<Long, BigDecimal> servlenthMap = HRServiceLengthCalculateHelper.calcServiceLengthByEmpentrelId(Collections.singletonList(boId));
        if (null != servlenthMap && null != servlenthMap.get(boId)) {
            dataMap.put("servicelength", servlenthMap.get(boId));
        } else {
            //实时计算不出赋值0
            dataMap.put("servicelength", 0);
        }
    }

    //弹出待修订页面
    protected String getOpenPageName() {
        // Form id of the revise page for employment relations.
        return "hspm_revempentrel";
    }

    //查询人员雇佣关系实体
    protected String getEntityName() {
        // Entity queried for this card.
        return "hrpi_empentrel";
    }

}
