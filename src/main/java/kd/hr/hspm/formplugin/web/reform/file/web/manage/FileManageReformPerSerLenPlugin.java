/*
 * Handles the personal service-length form inside an employee file page. On the "update" operation
 * it checks the adjustment values against their start dates and loads the employee's current
 * service-length record. It then builds save objects for "hrpi_perserlen" and, when work-time
 * fields changed, for "hrpi_pernontsprop". All of these go into one map keyed by entity number,
 * are saved through the attachment handler service, and a history queue message follows on
 * success. Editing "adjustcomtime" on the form recomputes "comsercount" straight away.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.hr.hspm.business.helper.HpfsChgexternalrecordQueueHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.result.HrpiServiceOperateResult;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;

public class FileManageReformPerSerLenPlugin extends AbstractFormPlugin implements ListRowClickListener, IDataModelListener, DynConfigConstants {

    private static final Log LOGGER = LogFactory.getLog(FileManageReformPerSerLenPlugin.class);
    private static final String ADJUSTWORKTIME = "adjustworktime";
    private static final String ADJUSTCOMTIME = "adjustcomtime";
    private static final String JOINWORKTIME = "joinworktime";
    private static final String FIRSTJOINCOMDATE = "firstjoincomdate";
    private static final String ENTITYNAME = "hspm_perserlen";
    private static final String ORIGINNAME = "hrpi_perserlen";

    /**
     * Loads the current "hrpi_perserlen" record and creates empty objects of that entity; both
     * builder methods and the update flow share it.
     */
    private HRBaseServiceHelper PERLEN_HELPER = new HRBaseServiceHelper("hrpi_perserlen");

    /**
     * 附件服务类
     */
    protected final AttacheHandlerService attacheHandlerService = AttacheHandlerService.getInstance();


    /**
     * Acts only on "update". The three checks run before any data is built, and the first failure
     * cancels the operation and skips the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("update".equals(operateKey)) {
            // Each value is null when the field is not on this form, and the checks accept null,
            // so a missing field is never validated.
            BigDecimal adjustworktime = getBigDecimalIfExist(ADJUSTWORKTIME);
            BigDecimal adjustcomtime = getBigDecimalIfExist(ADJUSTCOMTIME);
            BigDecimal adjustworkage = getBigDecimalIfExist("adjustworkage");
            if (!checkInputData(adjustworktime, JOINWORKTIME)) {
                args.setCancel(true);
                return;
            }
            if (!checkInputData(adjustcomtime, FIRSTJOINCOMDATE)) {
                args.setCancel(true);
                return;
            }
            if (!checkWorkage(adjustworkage, JOINWORKTIME)) {
                args.setCancel(true);
                return;
            }
            // Keys are entity numbers. buildPerLenDy must run before buildPernonDy, because the
            // latter reuses or creates the "hrpi_perserlen" entry the former may have added.
            Map<String, DynamicObjectCollection> saveOrUpdateMap = new HashMap<>(16);
            DynamicObject fileDy = (DynamicObject) getView().getParentView().getModel().getValue("ermanfile");
            //查询工龄记录信息
            DynamicObject queryDbDy = null;
            // Without an employee file, queryDbDy stays null: every field then counts as changed,
            // and the save result decides the record id.
            if (fileDy != null) {
                long employeeId = fileDy.getLong("employee.id");
                // Only the current version with data status "1" of this employee's record counts
                // as the stored state to compare against.
                QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
                QFilter statusFilter = new QFilter("datastatus", "=", "1");
                QFilter employeeIdFilter = new QFilter("employee", "=", employeeId);
                queryDbDy = PERLEN_HELPER.loadDynamicObject(new QFilter[]{employeeIdFilter, qFilter, statusFilter});
            }
            //构建工龄基础信息实体集合,并保存至saveMap集合中
            buildPerLenDy(saveOrUpdateMap, queryDbDy);
            //构建任职经历实体集合,并保存至saveMap集合中
            buildPernonDy(saveOrUpdateMap, queryDbDy);
            //调用保存方法，主数据保存插入队列
            invokeSaveOrUpdate(saveOrUpdateMap, ENTITYNAME, ORIGINNAME, queryDbDy);
        }
    }

    /**
     * 构建任职经历数据
     *
     * @param saveOrUpdateMap 保存对象集合
     * @param queryDbDy       查询的数据库中工龄信息
     */
    private void buildPernonDy(Map<String, DynamicObjectCollection> saveOrUpdateMap, DynamicObject queryDbDy) {
        // The change flags are compared with the stored record, so a field counts as changed when
        // it differs from the database, not from the form's previous value.
        DynamicObject fileDy = (DynamicObject) getView().getParentView().getModel().getValue("ermanfile");
        DynamicObject dataEntity = getModel().getDataEntity();
        //工龄调整
        boolean workTimeChanged = fieldIsChange(queryDbDy, dataEntity, "adjustworktime");
        //工作日期调整
        boolean beginTimeChanged = fieldIsChange(queryDbDy, dataEntity, "joinworktime");
        //社会工龄调整
        boolean adjWorkAge = fieldIsChange(queryDbDy, dataEntity, "adjustworkage");
        // Without a parent employee file nothing is added to the map, and only what buildPerLenDy
        // put in is saved.
        if (fileDy == null) {
            return;
        }
        DynamicObjectCollection dynamicObjects = saveOrUpdateMap.get(ORIGINNAME);
        // When company time was unchanged, buildPerLenDy added nothing, so the page data is copied
        // into a fresh object; the later get(0) calls rely on this entry existing.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects = new DynamicObjectCollection();
            DynamicObject dbDy = PERLEN_HELPER.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dataEntity, dbDy, new HashSet<>());
            dynamicObjects.add(dbDy);
            saveOrUpdateMap.put(ORIGINNAME, dynamicObjects);
        }
        // Work year, social work age and service length are recomputed only when "adjustworktime",
        // "joinworktime" or "adjustworkage" differs from the stored record, or when no stored
        // record exists.
        if (workTimeChanged || beginTimeChanged || adjWorkAge) {
            long person = fileDy.getLong("person.id");
            Date joinDate = (Date) getModel().getValue(JOINWORKTIME);
            BigDecimal adjustTime = CommonUtil.getBigDecimalIfExist(getModel(), ADJUSTWORKTIME, person, ADJUSTWORKTIME);
            // Work year is the adjustment plus the year difference between now and "joinworktime",
            // at the scale of the workyear field; an adjustment of 2 and a difference of 3.5 give
            // 5.5.
            BigDecimal workYear = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), joinDate, BusinessUtils.getFieldScale(ORIGINNAME, "workyear")));
            saveOrUpdateMap.get(ORIGINNAME).get(0).set("workyear", workYear);
            // Written both to the save object and to the form model, so the page shows the value
            // that is saved.
            getModel().setValue("workyear", workYear);
            BigDecimal adjustWorkAge = CommonUtil.getBigDecimalIfExist(getModel(), "adjustworkage", person, "adjustworkage");
            // Social work age uses "adjustworkage" with the same join date, so it can differ from
            // work year only through the adjustment and the field scale.
            BigDecimal socialWorkAge = adjustWorkAge.add(BusinessUtils.calcYearsDiff(new Date(), joinDate, BusinessUtils.getFieldScale(ORIGINNAME, "socialworkage")));
            saveOrUpdateMap.get(ORIGINNAME).get(0).set("socialworkage", socialWorkAge);
            getModel().setValue("socialworkage", socialWorkAge);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pernontsprop");
            QFilter qFilter = new QFilter("iscurrentversion", "=", "1")
                    .and(new QFilter("datastatus", "=", "1"))
                    .and(new QFilter("person.id", "=", person));
            //任职经历信息
            DynamicObject sourceDy = helper.loadDynamicObject(qFilter);
            if (sourceDy != null) {
                // A fresh copy is saved rather than the loaded object, which is left as read.
                DynamicObject destDy = helper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(sourceDy, destDy);
                // Service length follows the same formula as social work age but uses the
                // servicelen field's scale.
                destDy.set("servicelen", adjustWorkAge.add(BusinessUtils.calcYearsDiff(new Date(),
                        joinDate, BusinessUtils.getFieldScale("hrpi_pernontsprop", "servicelen"))));
                try {
                    // "beginservicedate" is overwritten only when a stored record exists and the
                    // join date differs at day precision. A comparison error is only logged, and
                    // the rest of the build goes on.
                    if (queryDbDy != null && !CommonUtil.customObjectEquals(dataEntity.get(JOINWORKTIME), queryDbDy.get(JOINWORKTIME), "yyyy-MM-dd")) {
                        Date joinTime = dataEntity.getDate(JOINWORKTIME);
                        destDy.set("beginservicedate", joinTime);
                    }
                } catch (Exception esc) {
                    LOGGER.error("buildPernonDy parse date error", esc);
                }
                DynamicObjectCollection perDys = new DynamicObjectCollection();
                perDys.add(destDy);
                saveOrUpdateMap.put("hrpi_pernontsprop", perDys);
            }
        }
    }


    /**
     * 构建工龄记录数据
     *
     * @param saveOrUpdateMap 保存对象集合
     * @param queryDbDy       查询的数据库中工龄信息
     */
    private void buildPerLenDy(Map<String, DynamicObjectCollection> saveOrUpdateMap, DynamicObject queryDbDy) {
        // Acts only when "adjustcomtime" differs from the stored record or none exists. It then
        // replaces any "hrpi_perserlen" entry with a copy of the page data whose company service
        // count is recomputed.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject dbDy = PERLEN_HELPER.generateEmptyDynamicObject();
        boolean companyTimeChanged = fieldIsChange(queryDbDy, dataEntity, ADJUSTCOMTIME);
        if (companyTimeChanged) {
            HRDynamicObjectUtils.copy(dataEntity, dbDy, new HashSet<>());
            //重新计算工龄工龄
            countLen(dbDy);
            DynamicObjectCollection perLenDys = new DynamicObjectCollection();
            perLenDys.add(dbDy);
            saveOrUpdateMap.put(ORIGINNAME, perLenDys);
        }
    }


    /**
     * Returns true when there is no stored record. Returns false when the form entity lacks the
     * field or the comparison throws. Otherwise it reports whether the values differ, with dates
     * compared at day precision.
     */
    private static boolean fieldIsChange(DynamicObject dbDy, DynamicObject dataEntity, String changeField) {
        boolean change = false;
        if (dbDy == null) {
            return true;
        }
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        if (properties.containsKey(changeField)) {
            Object pageObj = dataEntity.get(changeField);
            Object dbObj = dbDy.get(changeField);
            try {
                if (!CommonUtil.customObjectEquals(pageObj, dbObj, "yyyy-MM-dd")) {
                    change = true;
                }
            } catch (Exception e) {
                LOGGER.error("fieldIsChange_error", e);
                return false;
            }
        }
        return change;
    }

    /**
     * Keeps the displayed "comsercount" in step while the user edits, using the same formula
     * countLen applies at save time.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        IDataEntityProperty property = propertyChangedArgs.getProperty();
        String name = property.getName();
        if (ADJUSTCOMTIME.equals(name)) {
            Date firstjoincomdate = (Date) getModel().getValue(FIRSTJOINCOMDATE);
            BigDecimal adjustTime = (BigDecimal) getModel().getValue(ADJUSTCOMTIME);
            BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), firstjoincomdate));
            getModel().setValue("comsercount", serviceLen);
        }
    }

    /**
     * 修改工龄超龄相关信息
     *
     * @param dynamicObject 最新的工龄实体相关信息
     */
    private void countLen(DynamicObject dynamicObject) {
        Date firstjoincomdate = dynamicObject.getDate(FIRSTJOINCOMDATE);
        BigDecimal adjustTime = dynamicObject.getBigDecimal(ADJUSTCOMTIME);
        BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), firstjoincomdate));
        dynamicObject.set("comsercount", serviceLen);
        dynamicObject.set(ADJUSTCOMTIME, adjustTime);
        HRPerserlenHelper.calcComsercount4PersenDys(Collections.singletonList(dynamicObject), null);
    }


    /**
     * Social work age is the years since the start date plus the adjustment and must not be
     * negative. With a start date two years back, an adjustment of -3 gives -1 and is rejected. A
     * null adjustment passes.
     */
    private boolean checkWorkage(BigDecimal newValue, String startDateField) {
        if (newValue == null) {
            return true;
        }
        Date workage = (Date) getModel().getValue(startDateField);
        BigDecimal diff = BusinessUtils.calcYearsDiff(new Date(), workage);
        BigDecimal socialworkage = diff.add(newValue);
        if (socialworkage.compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("社会工龄为非负数。", "FileManageReformPerSerLenPlugin_0", "hr-hspm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Saves every entry of the map in one call. On success the form's id becomes the stored
     * record's id, or the first id returned for "hrpi_perserlen", or 0. Then the history queue
     * message is sent. On failure nothing further happens here.
     */
    private void invokeSaveOrUpdate(Map<String, DynamicObjectCollection> saveOrUpdateMap, String entityName, String originName, DynamicObject queryDbDy) {
        DynamicObject dataEntity = getModel().getDataEntity();
        Map<String, Object> resultMap = attacheHandlerService.invokeSaveOrUpdate(saveOrUpdateMap);
        HrpiServiceOperateResult operateResult = HrpiServiceOperateResult.build(resultMap);
        if (operateResult.isSuccess()) {
            List<Map<String, Object>> data = operateResult.getData();
            long pkId = 0L;
            if (queryDbDy != null) {
                pkId = queryDbDy.getLong("id");
            } else if (!CollectionUtils.isEmpty(data)) {
                // Only the result entry for "hrpi_perserlen" gives the new id; results for
                // "hrpi_pernontsprop" are ignored.
                List<Map<String, Object>> entityname = data.stream().filter(da -> ORIGINNAME.equals((String) da.get("entitynumber"))).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(entityname)) {
                    Object idListObj = entityname.get(0).get("ids");
                    if (idListObj instanceof List) {
                        List<Long> ids = (List<Long>) idListObj;
                        pkId = ids.get(0);
                    }
                }
            }
            dataEntity.set("id", pkId);
            LOGGER.info("insert perserlen the id is {}", pkId);
            HpfsChgexternalrecordQueueHelper.sendHisNonLineInsertMsg(dataEntity, originName, entityName);
        }
    }

    /**
     * Returns null rather than failing when the form entity has no such field.
     */
    protected BigDecimal getBigDecimalIfExist(String key) {
        return this.isFieldExist(key) ? this.getModel().getDataEntity().getBigDecimal(key) : null;
    }

    protected boolean isFieldExist(String key) {
        return this.getModel().getDataEntityType().getAllFields().containsKey(key);
    }

    /**
     * A null adjustment passes. Without a start date, only zero is allowed. Otherwise the
     * adjustment plus the years since the start must be non-negative: one year since joining with
     * -2 gives -1 and is rejected, while -1 gives 0 and is accepted.
     */
    private boolean checkInputData(BigDecimal newValue, String startDateField) {
        if (newValue == null) {
            return true;
        }
        Date joinworktime = (Date) getModel().getValue(startDateField);
        if (joinworktime == null) {
            if (BigDecimal.ZERO.compareTo(newValue) != 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写日期信息,再维护调整值。", "FileManageReformPerSerLenPlugin_1", "hr-hspm-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        } else {
            BigDecimal diff = BusinessUtils.calcYearsDiff(new Date(), joinworktime);
            if (newValue.add(diff).compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("调整年限不能超出当前实际年限。", "FileManageReformPerSerLenPlugin_2", "hr-hspm-formplugin", new Object[0]));
                return false;
            }
            return true;
        }

    }
}
