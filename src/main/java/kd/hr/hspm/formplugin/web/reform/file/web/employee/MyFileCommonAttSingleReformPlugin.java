/*
 * Drives an embedded single-record form on an employee file page that switches between view and
 * edit status in place. Before binding, it applies the card configuration read from the parent
 * view. For hspm_percontact_pref it shows modify or addnodata depending on whether a record
 * exists. It also presets person on new records and hides flex containers left with no visible
 * field. Operations get identity and cnfid variables from the home page, and modify, addnodata and
 * cancel are cancelled and handled as status switches. propertyChanged keeps the old values of
 * edited fields in the page cache; modify resets that cache and a confirmed discard clears it
 * before refreshing.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class MyFileCommonAttSingleReformPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(MyFileCommonAttSingleReformPlugin.class);
    /**
     * Page cache key under which propertyChanged stores a Base64-serialized map from property name
     * to the value it had before its latest change.
     */
    private static final String CACHE_PROPERTY_CHANGE_ITEM = "cache_property_change_item";

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        OperationStatus status = formShowParameter.getStatus();
        // Field visibility is applied before the dealFlexVisible calls below, because those calls
        // use the controls' invisible flags to decide which containers end up empty.
        dealFileView();
        dealContractAttAdd();
        // As in the multi-record form, the person parameter is cast to long, so it must be a Long
        // when present.
        if (OperationStatus.ADDNEW.getValue() == status.getValue()) {
            Object person =this.getView().getFormShowParameter().getCustomParam("person");
            if (person != null) {
                long personId = (long) person;
                this.getModel().setValue("person", personId);
            }
        }

        dealFlexVisible("personregionflex");
        dealFlexVisible("contractsocialflex");
        dealFlexVisible("contractotherflex");


    }

    /**
     * Hides the container when every field control found inside it is invisible; a flex key with
     * no control on the form is ignored. Example: if the card configuration drops every field in
     * contractsocialflex, the whole flex is hidden instead of staying as an empty frame.
     */
    private void dealFlexVisible(String flexKey) {
        Container regionInfoControl = (Container)getControl(flexKey);
        if (regionInfoControl != null) {
            List<Control> allFieldInContainer = FileViewUtil.getAllFieldInContainer(regionInfoControl);
            List<Control> collect = allFieldInContainer.stream().filter(item -> !item.isInvisible()).collect(Collectors.toList());
            if (collect.isEmpty()) {
                this.getView().setVisible(false, new String[]{flexKey});
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Every operation gets person, employee, cmpemp and depemp ids from the home page's
        // ermanfile, so ermanfile must be set there. cnfid is the fileview primary key, or "0"
        // when there is none.
        DynamicObject fileView = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("fileview");

        OperateOption operateOption = OperateOption.create();

        //人员信息
        DynamicObject ermanfile = PageCacheUtils.getHomePage(this
                .getView()).getModel().getDataEntity().getDynamicObject("ermanfile");
        String person = ermanfile.getString("person.id");
        String employee = ermanfile.getString("employee.id");
        String cmpemp = ermanfile.getString("cmpemp.id");

        String depemp = ermanfile.getString("depemp.id");
        operateOption.setVariableValue("person", person);
        operateOption.setVariableValue("employee",employee);
        operateOption.setVariableValue("cmpemp", cmpemp);
        operateOption.setVariableValue("depemp", depemp);
        operateOption.setVariableValue("person", String.valueOf(person));
        operateOption.setVariableValue("employee",String.valueOf(employee));
        operateOption.setVariableValue("cmpemp", String.valueOf(cmpemp));
        operateOption.setVariableValue("depemp", String.valueOf(depemp));

        //卡片配置id

        if (fileView != null) {
            operateOption.setVariableValue("cnfid", String.valueOf(fileView.getPkValue()));
        } else {
            operateOption.setVariableValue("cnfid", "0");
        }


        source.setOption(operateOption);


        // modify edits in place: the operation is cancelled and the view turns to EDIT. The change
        // cache is dropped so that only edits made from now on are tracked.
        if ("modify".equals(operateKey)) {
            args.setCancel(true);
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().getPageCache().removeBigObject(CACHE_PROPERTY_CHANGE_ITEM);
        }

        // addnodata starts a record for a person who has none. The operation is cancelled, the
        // view turns to EDIT and person is filled from the embedform_joinfieldvalue parameter.
        if ("addnodata".equals(operateKey)) {
            args.setCancel(true);
            this.getView().setStatus(OperationStatus.EDIT);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object embedformJoinFieldValue = formShowParameter.getCustomParam("embedform_joinfieldvalue");
            this.getModel().setValue("person", embedformJoinFieldValue);

        }
        // cancel never runs as an operation. With unsaved changes it first asks through
        // clickCloseChanged; otherwise it goes straight back to VIEW status.
        if ("cancel".equals(operateKey)) {
            args.setCancel(true);
            if (this.getModel().getDataChanged()) {
                clickCloseChanged();
                return;
            }
            this.getView().setStatus(OperationStatus.VIEW);
        }


    }

    /**
     * Builds the discard confirmation. The Cancel button is relabelled to return to editing and
     * Yes to exit directly, the message's %s becomes a line separator, and the model's change
     * description is shown as detail. The callback id closeCancelBack routes the answer to
     * confirmCallBack.
     */
    protected void clickCloseChanged() {
        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑",
                "ERManFileCommonAttSingleReformPlugin_0", "hr-hspm-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出",
                "ERManFileCommonAttSingleReformPlugin_1", "hr-hspm-formplugin", new Object[0]));
        String msg = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若直接退出，将丢失这些更改。",
                "ERManFileCommonAttSingleReformPlugin_2", "hr-hspm-formplugin", new Object[0]), System.lineSeparator());
        String changeDesc = this.getModel().getChangeDesc();
        this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                new ConfirmCallBackListener("closeCancelBack", this), btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the discard prompt acts here; choosing to go back to editing leaves
        // the form and its edits as they are.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "closeCancelBack")
                && HRStringUtils.equals("Yes", messageBoxClosedEvent.getResultValue())) {
            this.getView().setStatus(OperationStatus.VIEW);
            String changeCache = this.getView().getPageCache().getBigObject(CACHE_PROPERTY_CHANGE_ITEM);

            Map<String, Object> cacheMap;
            // A cache entry that deserializes to null ends the discard here, with the view in VIEW
            // status and the changed flag untouched. A missing entry falls through to the full
            // reset.
            if (changeCache != null) {
                cacheMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(changeCache);
                if (cacheMap == null) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    return;
                }
            }

            // The changed flag is cleared and refresh reloads the record. The cache entry is then
            // emptied so the next edit session starts with no recorded values.
            this.getModel().setDataChanged(false);
            this.getView().invokeOperation("refresh");
            this.getView().getPageCache().putBigObject(CACHE_PROPERTY_CHANGE_ITEM, null);
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();


        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Operations that yield no result are ignored.
        if (Objects.isNull(operationResult)) {
            return;
        }
        // A failed operation shows its message as an error notification. Of the successful ones
        // only savehspm is handled: it returns the form to VIEW status and updates the contract
        // buttons.
        if (operationResult.isSuccess()) {
            if ("savehspm".equals(operateKey)) {
                afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
                ApprovalHelper.updateSyncDataBaseToCache(this.getView());
                this.getView().setStatus(OperationStatus.VIEW);
                dealContractAttAfterSave();


            }
        } else {
            this.getView().showErrorNotification(operationResult.getMessage());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        Object returnData = this.getView().getReturnData();
        // The close is always cancelled, so this event never lets the form close. Without return
        // data it only drops the view back to VIEW status.
        if (returnData == null) {
            this.getView().setStatus(OperationStatus.VIEW);
        }

        beforeClosedEvent.setCancel(true);
    }

    /**
     * Redisplays this form through the parent's embed control named by this view's target key,
     * then sends the parent's actions to the client. It returns silently when the parent has no
     * such control.
     */
    private void reloadEmbedForm() {
        //设置父页面action
        IFormView parentView = this.getView().getParentView();
        String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
        EmbedForm embedForm = parentView.getControl(targetKey);
        if (embedForm == null) {
            return;
        }
        embedForm.showForm();
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {

        // Only the first entry of the change set is recorded, so each event must carry at least
        // one change. Repeated edits to one property overwrite its entry: changing x from A to B
        // and then from B to C leaves x mapped to B.
        String propertyName = changedArgs.getProperty().getName();
        ChangeData[] changeSet = changedArgs.getChangeSet();
        Map<String, Object> map = new HashMap<>(16);

        String cacheChangeData = this.getView().getPageCache().getBigObject(CACHE_PROPERTY_CHANGE_ITEM);
        // With no cache entry a new map is started. Otherwise the stored map is deserialized,
        // extended and written back, because the page cache holds only the serialized string.
        if (cacheChangeData == null) {
            map.put(propertyName, changeSet[0].getOldValue());
            this.getView().getPageCache().putBigObject(CACHE_PROPERTY_CHANGE_ITEM, SerializationUtils.serializeToBase64(map));
        } else {
            Map<String, Object> cacheMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(cacheChangeData);
            cacheMap.put(propertyName, changeSet[0].getOldValue());
            this.getView().getPageCache().putBigObject(CACHE_PROPERTY_CHANGE_ITEM, SerializationUtils.serializeToBase64(cacheMap));
        }
    }

    private void dealFileView() {
        // The card configuration is read from the parent view's model, not the home page, and is
        // cast to DynamicObject. Without one, every field keeps its designed state.
        Object fileView = this.getView().getParentView().getModel().getValue("fileview");
        if (fileView == null) {
            return;
        }
        // 获取表单编码
        String formId = this.getView().getFormShowParameter().getFormId();
        // 获取卡片配置id
        long fileViewId = ((DynamicObject) fileView).getLong("id");
        // 根据表格id 和 卡片配置id 自定义显示隐藏字段
        Map<String, Map<String, Object>> fileViewField = FileViewUtil.getFileViewField(fileViewId, formId, "1");
        hideFieldNotInFileView(formId, fileViewField);
    }

    /**
     * Checks every field of the form's entity against fieldMap, which is keyed by field key and
     * holds isrequired, isedit and isaudit settings. Missing fields are hidden and also flagged
     * invisible, so dealFlexVisible counts them as hidden. Present fields are cast to FieldEdit,
     * so those keys must name field controls.
     */
    private void hideFieldNotInFileView(String formId, Map<String, Map<String, Object>> fieldMap) {
        Map<String, IDataEntityProperty> allFields = HREntityHelper.getAllFields(formId);
        allFields.forEach((key, value) -> {
            if (fieldMap.get(key) == null) {
                this.getView().setVisible(false, new String[]{key});
                //隐藏容器内字段
                Control control = getControl(key);
                if (control != null) {
                    control.setInvisible(true);
                }
            } else {
                FieldEdit control = (FieldEdit) getControl(key);
                if (control != null)
                {
                    Map<String, Object> map = fieldMap.get(key);
                    // isrequired and isedit are passed on as Booleans and isaudit is unboxed, so
                    // each entry needs all three set; a null isaudit fails on unboxing.
                    control.setMustInput((Boolean) map.get("isrequired"));
                    this.getView().setEnable(((Boolean) map.get("isedit")), new String[]{key});

                    //差异审批装饰
                    boolean isaudit = (boolean)map.get("isaudit");
                    if (isaudit) {
                        ManFileFormMobHelper.setCustomStyle(this.getView(), key,false);
                    }

                    //驳回提示
                    Tuple<Boolean, String> tuple = ApprovalEntityUtils.getRejectStatus(key,this.getView());
                    boolean isReject = tuple.item1;
                    if (isReject) {
                        Tips tips = new Tips();
                        tips.setTitle(new LocaleString(ResManager.loadKDString("不通过的原因", "FieldContainerViewService_6", "sdk-hr", new Object[0])));
                        String reason  = HRStringUtils.isNotEmpty(tuple.item2)? tuple.item2: ResManager.loadKDString("未填写不通过理由", "AbstractMobileFormDrawEdit_3", "sdk-hr", new Object[0]);
                        tips.setContent(new LocaleString(reason));
                        tips.setTriggerType("hover");
                        tips.setType("text");
                        control.addTips(tips);
                        ManFileFormMobHelper.setCustomStyleReject(this.getView(),key,false);
                    }

                    FileViewUtil.updateFieldName(this.getView(), map, key);
                }
            }
        });


        // Each attachment panel is shown or hidden depending on whether the configuration lists
        // it. A listed panel is made visible explicitly, not just left as designed.
        this.getView().setVisible(fieldMap.get("attachmentpanelap_std") != null,new String[]{"attachmentpanelap_std"});

        this.getView().setVisible(fieldMap.get("attachmentpanelap") != null,new String[]{"attachmentpanelap"});


    }

    /**
     * After a successful save of hspm_percontact_pref a record now exists, so addnodata is hidden
     * and modify is shown. This matches what dealContractAttAdd shows for a person who already has
     * a record.
     */
    private void dealContractAttAfterSave() {
        // 获取页面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.getCustomParam("embedform_panel");
        // 获取表单编码
        String formId = formShowParameter.getFormId();

        if ("hspm_percontact_pref".equals(formId)) {
            this.getView().setVisible(false, new String[]{"addnodata"});
            this.getView().setVisible(true, new String[]{"modify"});
        }
    }

    /**
     * For hspm_percontact_pref only, queries records whose person equals the
     * embedform_joinfieldvalue parameter. It shows modify when any exist and addnodata otherwise.
     * The parameter must be present and parse as a long; other forms leave both buttons as
     * designed.
     */
    private void dealContractAttAdd() {
        // 获取页面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object embedformJoinFieldValue = formShowParameter.getCustomParam("embedform_joinfieldvalue");

        String formId = formShowParameter.getFormId();

        if ("hspm_percontact_pref".equals(formId)) {

            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
            QFilter qFilter = new QFilter("person", "=", Long.parseLong(embedformJoinFieldValue.toString()));
            DynamicObject[] query = hrBaseServiceHelper.query(new QFilter[]{qFilter});
            if (query != null && query.length > 0) {
                this.getView().setVisible(false, new String[]{"addnodata"});
                this.getView().setVisible(true, new String[]{"modify"});
            } else {
                this.getView().setVisible(true, new String[]{"addnodata"});
                this.getView().setVisible(false, new String[]{"modify"});
            }


        }
    }
}
