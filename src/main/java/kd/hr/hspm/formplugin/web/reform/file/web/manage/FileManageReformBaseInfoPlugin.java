/*
 * Edits a person's region information on a form whose region fields sit in the "fs_regioninfo"
 * fieldset. When binding, it reads the fieldset's field keys from runtime metadata and caches them
 * in the page cache. It then loads those columns from the person's current hrpi_perregion record
 * into the model. The update operation reads the same cached keys, copies the model values back
 * and saves the record. After the update, the header page whose id the parent keeps is refreshed.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class FileManageReformBaseInfoPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(FileManageReformBaseInfoPlugin.class);
    private static final HRBaseServiceHelper INFO_HELPER = new HRBaseServiceHelper("hrpi_pernontsprop");
    private static final HRBaseServiceHelper REGION_HELPER = new HRBaseServiceHelper("hrpi_perregion");
    /**
     * These two filters, with the person filter, select the person's current-version record whose
     * datastatus is 1.
     */
    private static final QFilter VERSION_QFILTER = new QFilter("iscurrentversion", "=", "1");
    private static final QFilter DATASTATUS_QFILTER = new QFilter("datastatus", "=", "1");
    private static final String REGION_FIELD_LIST_CACHE = "region_field_list_cache";
    private static String HEAD_PAGE_ID = "headpageid";
    @Override
    public void beforeBindData(EventObject args) {
        DynamicObject ermanfile = (DynamicObject) this.getView().getParentView().getModel().getValue("ermanfile");
        if (ermanfile == null){
            return;
        }
        long personId = ermanfile.getLong("person.id");
        // Runtime form metadata is read by the form's number to learn which fields the fieldset
        // contains. Field keys are assumed to equal column names on hrpi_perregion.
        String id = MetadataDao.getIdByNumber(this.getView().getEntityId(), MetaCategory.Form);
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> collect = formMetadata.getItems().stream().filter(item -> "fs_regioninfo".equals(item.getKey())).collect(Collectors.toList());
        // The first match is used, so the form must contain a fieldset keyed "fs_regioninfo";
        // otherwise get(0) throws.
        FieldsetPanelAp flexPanelAp = (FieldsetPanelAp) collect.get(0);
        List<String> keyList = flexPanelAp.getItems().stream().map(AbstractElement::getKey).collect(Collectors.toList());
        // The update operation depends on this cached key list, which is only written when the
        // parent has an archive record.
        getPageCache().putBigObject(REGION_FIELD_LIST_CACHE, SerializationUtils.toJsonString(keyList));
        QFilter qFilter = new QFilter("person", "=", personId);
        // With keys ["a","b"] the query selects "a,b".
        String selectProp = String.join(",",keyList);
        DynamicObject regionDy = REGION_HELPER.queryOne(selectProp, new QFilter[]{VERSION_QFILTER, DATASTATUS_QFILTER, qFilter});
        keyList.forEach(key -> {
            // Each key is set in its own try, so one failing key is logged and the others still
            // load.
            try {
                this.getView().getModel().setValue(key,regionDy.get(key));
            } catch (Exception exception){
                LOGGER.error(exception);
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if("update".equals(operateKey)){
            String bigObject = getPageCache().getBigObject(REGION_FIELD_LIST_CACHE);
            if (bigObject == null) {
                return;
            }
            List<String> keyList = SerializationUtils.fromJsonStringToList(bigObject, String.class);
            String selectProp = String.join(",",keyList);
            DynamicObject ermanfile = (DynamicObject) this.getView().getParentView().getModel().getValue("ermanfile");
            if(ermanfile == null){
                return;
            }
            long personId = ermanfile.getLong("person.id");
            QFilter qFilter = new QFilter("person", "=", personId);
            DynamicObject regionDy = REGION_HELPER.queryOne(selectProp, new QFilter[]{VERSION_QFILTER, DATASTATUS_QFILTER, qFilter});
            if (regionDy == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AbstractFormDrawEdit_0", "sdk-hr"));
                args.setCancel(true);
                return;
            }
            keyList.forEach(key -> {
                try {
                    regionDy.set(key,this.getModel().getValue(key));
                } catch (Exception exception){
                    LOGGER.error(exception);
                }
            });
            // The region record is saved here, before the form's own update operation runs.
            REGION_HELPER.updateOne(regionDy);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if(HRStringUtils.equals("update",operateKey)){
            String headpageid = this.getView().getParentView().getPageCache().get(HEAD_PAGE_ID);
            LOGGER.info("FileManageReformBaseInfoPlugin#afterDoOperation headpageId is {}", headpageid);
            // The header view is found by the id stored in the parent's page cache under
            // "headpageid". The refresh is pushed with sendFormAction so the header shows the
            // saved values.
            IFormView view = this.getView().getView(headpageid);
            view.invokeOperation("refresh");
            this.getView().sendFormAction(view);
        }
    }
}
