/*
 * Turns a custom list operation into a modal print preview of personnel archive records. It
 * collects the chosen record keys and keeps only `hspm_ermanfile` records that meet all of these
 * conditions: business status "1", the full-time post type, and a distinct non-zero employee. It
 * then opens the platform's `bos_selecttemplate` form. `afterDoOperation` only routes by operation
 * key; `showSelectPrintForm` does the count limit, the query, the filtering and the form setup.
 * `getPKIds` hides the differences between mobile, list and single-record views. No state is
 * shared between calls apart from the static constants.
 */
package kd.hr.hspm.formplugin.print;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.report.IReportView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;

/**
 * 档案列表打印
 */
public class ResumeListPrintPlugin extends QueryListPlugin {

    private static final Log LOGGER = LogFactory.getLog(ResumeListPrintPlugin.class);

    /**
     * Operation key compared in `afterDoOperation`; only this key starts the print flow.
     */
    private static final String KEY_SELECTTPLPRINT_EXT = "selecttplprintext";

    /**
     * One helper shared by all plugin instances, used to query `hspm_ermanfile` records by primary
     * key.
     */
    private static final HRBaseServiceHelper HSPM_ERMANFILE = new HRBaseServiceHelper("hspm_ermanfile");

    // 最大选择数量。超过这个数量不再支持。
    private static final int MAX_SELECT_COUNT = 100;

    // 全职
    private static final long POST_FULLTIME = 1010L;

    // 岗位类别
    private static final String KEY_EMPPOSREL_POSTID = "empposrel.postype.id";

    // 权限标识
    private static final String PRINT_PERMID = "4730fc9e000000ac";
    
    /**
     * The base class handles the operation first; any operation key other than
     * `KEY_SELECTTPLPRINT_EXT` leaves the view untouched.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if (HRStringUtils.equals(KEY_SELECTTPLPRINT_EXT, opKey)) {
            showSelectPrintForm();
        }
    }

    /**
     * 显示选择打印模版窗口
     */
    private void showSelectPrintForm() {
        List<Object> pkids = getPKIds();
        // The limit applies to the raw selection before filtering, so 101 selected keys are
        // refused even if only a few would pass the filters.
        if (pkids.size() > MAX_SELECT_COUNT) {
            this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("打印失败，一次最多可选择的数据条数为：{0}。",
                    "ResumeListPrintPlugin_4", "hr-hspm-formplugin"), MAX_SELECT_COUNT));
            return;
        }
        final List<Long> filterPkids = new ArrayList<>(pkids.size());
        final Set<Long> filterEmployeeIds = new HashSet<>(pkids.size());
        // One query loads all selected keys at once; keys with no matching record are simply
        // absent from the result.
        final DynamicObject[] dys = HSPM_ERMANFILE.query("employee.id,empposrel.postype,businessstatus",
                new QFilter[]{new QFilter("id", "in", pkids)});
        if (dys != null && dys.length > 0) {
            for (DynamicObject dy : dys) {
                final long employeeId = dy.getLong("employee.id");
                // A record without a linked employee cannot be deduplicated by person and is
                // dropped.
                if (employeeId == 0) {
                    continue;
                }
                if (!"1".equals(dy.getString("businessstatus"))) {
                    // 过滤不在生效中的状态
                    continue;
                }
                if (POST_FULLTIME != dy.getLong(KEY_EMPPOSREL_POSTID)) {
                    // 岗位类别不为全职的
                    continue;
                }
                // `Set.add` returns false for an employee already seen, so only the first record
                // returned for each employee is kept; for example, three selected records
                // belonging to two employees yield two keys.
                if (filterEmployeeIds.add(employeeId)) {
                    // 同一人不同的档案id只取一个
                    filterPkids.add(dy.getLong("id"));
                }
            }
        }
        if (CollectionUtils.isEmpty(filterPkids)) {
            this.getView().showMessage(MessageFormat.format(ResManager.loadKDString(
                    "打印失败：没有符合条件的人员档案。请选择生效中的全职任职档案进行打印。",
                    "ResumeListPrintPlugin_5", "hr-hspm-formplugin"), MAX_SELECT_COUNT));
            return;
        }
        // Both counts are shown so the user sees how many selections were dropped, for example 5
        // chosen and 3 to print.
        String text = MessageFormat.format(ResManager.loadKDString("将打印生效中的全职任职档案（共选择：{0}，将打印{1}）。",
                "ResumeListPrintPlugin_6", "hr-hspm-formplugin"), pkids.size(), filterPkids.size());
        // The list's bill form id is resolved through its form metadata to the number of the
        // underlying entity, which is what the template form receives.
        String formId = ((IListView) this.getView()).getBillFormId();
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        String oriFormId = MetadataDao.getNumberById(formMetadata.getEntityId());
        formId = oriFormId;
        // On a mobile view, the entity type id from the current form config replaces the one
        // resolved from metadata.
        if (this.getView() instanceof IMobileView) {
            FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
            formId = formConfig.getEntityTypeId();
        }
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_selecttemplate");
        // These custom parameters give the template form the target entity, the filtered keys,
        // preview mode, the show-all-templates flag and the summary text.
        param.setCustomParam("formid", formId);
        param.setCustomParam("pkids", filterPkids);
        param.setCustomParam("type", "printpreview");
        param.setCustomParam("showalltpl", Boolean.TRUE);
        param.setCustomParam("text", text);
        Map<String, Object> extParam = new HashMap<>(0);
        // 自定义权限
        extParam.put("permId", PRINT_PERMID);
        // The custom permission id travels as a JSON string under `extParam`.
        param.setCustomParam("extParam", SerializationUtils.toJsonString(extParam));
        this.getView().showForm(param);
    }

    // 根据卡片视图，列表视图，还是报表视图
    private List<Object> getPKIds() {
        List<Object> pkids = new ArrayList<>();
        if (this.getView() instanceof IMobileView) {
            if (!(this.getView() instanceof IMobileListView)) {
                DynamicObject obj = this.getView().getModel().getDataEntity();
                Object pkValue = this.getView().getModel().getDataEntityType().getPrimaryKey().getValue(obj);
                // On a mobile single-record view, a key equal to the string "0" is treated as no
                // record and skipped.
                String defaultPk = "0";
                if (pkValue != null && !defaultPk.equals(pkValue)) {
                    pkids.add(pkValue);
                }
            }
        } else if (this.getView() instanceof IListView) {
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
            if (!listSelectedRowCollection.isEmpty()) {
                Iterator<ListSelectedRow> rowIterator = listSelectedRowCollection.iterator();
                while (rowIterator.hasNext()) {
                    ListSelectedRow listSelectedRowValue = rowIterator.next();
                    Object pkv = listSelectedRowValue.getPrimaryKeyValue();
                    // The `contains` check keeps first-seen order while adding each duplicate
                    // primary key only once.
                    if (!pkids.contains(pkv)) {
                        pkids.add(pkv);
                    }
                }
            }
        } else if (!(this.getView() instanceof IReportView)) {
            // For any other view that is not a report, the current record's key is added only when
            // the primary-key property's value comparator returns false for it.
            Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
            PKFieldProp pkProp = (PKFieldProp) this.getView().getModel().getDataEntityType().getPrimaryKey();
            if (!pkProp.getValueComparator().compareValue(pkValue)) {
                pkids.add(pkValue);
            }
        }
        return pkids;
    }
}
