/*
 * Drives a three-step wizard for uploading attachments in bulk and matching each file to one
 * person and one standard attachment type. Step one fills "entryentity" with employee files,
 * either from the "ids" parameter or from the "ermanfilef7" picker. Step two picks attachment
 * types in a transfer tree, and "finish" builds "entryentity3" with one row for every person and
 * type pair. "match" splits each uploaded file name by the chosen naming rule, finds the matching
 * row and its single target record, and keeps the results as UploadAttachBo JSON in the page cache
 * under "uploadInfo". "startupload" and "upload" then dispatch that cached JSON to
 * AttachmentUploadTask, so matching has to run before upload.
 */
package kd.hr.hspm.formplugin.web.attachment;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.transfer.TransferNode;
import kd.bos.form.transfer.TransferTreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Triple;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.attach.enums.AttachNameRuleEntryTypeEnum;
import kd.hr.hspm.business.domian.repository.ERMFileRepository;
import kd.hr.hspm.business.domian.repository.attachment.AttachNameRuleRepository;
import kd.hr.hspm.business.domian.repository.attachment.AttachTypeRepository;
import kd.hr.hspm.business.task.AttachmentUploadTask;
import kd.hr.hspm.business.util.DispatchUtil;
import kd.hr.hspm.common.constants.attachment.bo.UploadAttachBo;

public class UploadBatchPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(UploadBatchPlugin.class);
    /**
     * 图片类标准附件类型pkId
     */
    private static final List<Long> ID_LIST = Arrays.asList(2145811830512051200L, 2145812058665411584L);

    private static final String HR_HSPM_FORMPLUGIN = "hr-hspm-formplugin";
    private static final String UPLOAD_INFO = "uploadInfo";
    private static final String REMOVE = "remove";
    private static final String UID = "uid";
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";
    private static final String ID = "id";

    @Override
    public void registerListener(EventObject e) {
        // "ermanfilef7" gets both listeners, so already added files are filtered out before
        // selection and rows are created after it; "namerule" only needs the after listener, to
        // re-check the rule.
        BasedataEdit depempF7 = this.getView().getControl("ermanfilef7");
        BasedataEdit nameRuleF7 = this.getView().getControl("namerule");
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);
        nameRuleF7.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // The transfer tree has to be filled here, before the user reaches step two, because
        // "finish" reads its selection.
        this.initTree();
        //默认命名规则
        DynamicObject[] rules = AttachNameRuleRepository.queryRules();
        if (!ObjectUtils.isEmpty(rules)) {
            // Picks the first rule the repository returns as the default; with no rules the field
            // stays empty, and checkNameRule then returns null, so "match" does nothing.
            this.getModel().setValue("namerule", rules[0]);

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object customParam = parameter.getCustomParam("ids");
        // Round-trips the custom parameter through JSON so that whatever list form it arrived in
        // becomes a List<Long>; if the parameter is absent, the parse yields no ids.
        List<Long> selectIds = JSONObject.parseArray(JSONObject.toJSONString(customParam), Long.class);
        DynamicObject[] ermanfiles = this.getErmanfiles(selectIds);
        this.buildFirstSetter(ermanfiles);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        Tab tabAp = this.getView().getControl("tabap");
        // Every step change goes through an operation key, and the "isselct" value (2 or 3)
        // records which tab the wizard is on.
        switch (op.getOperateKey()) {
            case "add":
                // "add" is cancelled and only opens the employee file picker; rows are added later
                // in afterF7Select.
                args.setCancel(true);
                BasedataEdit control = this.getView().getControl("ermanfilef7");
                control.click();
                break;
            case "finish":
                TransferContainer container = this.getControl("transfercontainerap");
                List<Object> selectedData = container.getSelectedData();
                //未选择属性
                if (CollectionUtils.isEmpty(selectedData)) {
                    args.setCancel(true);
                    String message = ResManager.loadKDString("请添加需要导入附件的标准附件类型。", "UploadBatchPlugin_1", HR_HSPM_FORMPLUGIN, new Object[0]);
                    this.getView().showErrorNotification(message);
                } else {
                    // Only switches the tab; the third entry itself is built in afterDoOperation
                    // once "finish" has run.
                    tabAp.activeTab("thirdstep");
                    this.getModel().setValue("isselct", 3);


                }
                break;
            case "next":
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                if (CollectionUtils.isEmpty(entryEntity)) {
                    String message = ResManager.loadKDString("请添加需要导入附件的人员。", "UploadBatchPlugin_0", HR_HSPM_FORMPLUGIN, new Object[0]);
                    this.getView().showErrorNotification(message);
                } else {
                    tabAp.activeTab("secondstep");
                    this.getModel().setValue("isselct", 2);
                }
                break;
            case "match":
                AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                List<UploadAttachBo> uploadInfoList = this.getUploadInfoList();
                // When the panel holds as many files as are already recorded in the cache, there
                // is nothing new to match, so this is reported the same way as an empty panel.
                if (CollectionUtils.isEmpty(attachmentData) || attachmentData.size() == uploadInfoList.size()) {
                    String message = ResManager.loadKDString("未检测到文件。", "UploadBatchPlugin_2", HR_HSPM_FORMPLUGIN, new Object[0]);
                    this.getView().showErrorNotification(message);
                    args.setCancel(true);
                } else {
                    // Compares base names without the extension, so "a.jpg" and "a.png" both
                    // become "a" and the set ends up smaller than the list, which cancels the
                    // match.
                    Set<Object> nameSet = attachmentData.stream().map(dy -> {
                        String name = String.valueOf(dy.get("name"));
                        return name.lastIndexOf(".") < 0 ? name : name.substring(0, name.lastIndexOf("."));
                    }).collect(Collectors.toSet());
                    if (nameSet.size() != attachmentData.size()) {
                        String message = ResManager.loadKDString("检测到重名，建议增加唯一识别字段，如已增加唯一识别字段，请检查是否重复上传。", "UploadBatchPlugin_3", HR_HSPM_FORMPLUGIN, new Object[0]);
                        this.getView().showTipNotification(message);
                        args.setCancel(true);
                    } else {
                        this.matchToEntry(attachmentData, uploadInfoList);
                    }
                }
                break;
            case "upload":
                this.uploadFile();
                break;
            case "startupload":
                // Reads the recorded matches fresh from the page cache, not from the panel.
                List<UploadAttachBo> uploadInfo = this.getUploadInfoList();
                if (uploadInfo.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可上传的附件。", "UploadBatchPlugin_4", HR_HSPM_FORMPLUGIN, new Object[0]));
                } else {
                    AttachmentPanel attachmentPanel1 = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
                    List<Map<String, Object>> list = attachmentPanel1.getAttachmentData();
                    // If the panel still holds a different number of files than were matched, the
                    // user must confirm in confirmCallBack; otherwise "upload" is invoked
                    // directly.
                    if (CollectionUtils.isNotEmpty(list) && list.size() != uploadInfo.size()) {
                        this.getView().showConfirm(ResManager.loadKDString("存在未匹配的附件，确定继续？", "UploadBatchPlugin_5", HR_HSPM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("startupload", this));
                    } else {
                        this.getView().invokeOperation("upload");
                    }
                }
                // "startupload" is always cancelled itself; the real work runs in the separately
                // invoked "upload" operation.
                args.setCancel(true);
                break;
            default:
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (HRStringUtils.equals(callBackId, "startupload")) {
            MessageBoxResult result = event.getResult();
            // Only Yes continues; any other answer leaves the matched data in the cache so the
            // user can match again.
            if (MessageBoxResult.Yes == result) {
                this.getView().invokeOperation("upload");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        super.closedCallBack(event);
        String actionId = event.getActionId();
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        // "upload" is the action id passed to DispatchUtil.dispatch in uploadFile, so this branch
        // runs when the dispatched task's view closes.
        if (HRStringUtils.equals(actionId, "upload")) {
            // The parent is told about the upload only when the task returned data, but this
            // wizard closes in either case.
            if (returnData != null) {
                Map<Object, Object> map = new HashMap<>(16);
                map.put("upload", "upload");
                this.getView().returnDataToParent(map);
            }
            this.getView().close();
        }
    }

    /**
     * 上传附件
     */
    private void uploadFile() {
        Map<String, Object> params = new HashMap<>();
        // Passes the cached JSON string through unchanged; the task receives exactly what
        // matchToEntry last wrote.
        String infoStr = this.getView().getPageCache().get("uploadInfo");
        params.put(UPLOAD_INFO, infoStr);

        String title = ResManager.loadKDString("批量上传附件", "UploadBatchPlugin_6", HR_HSPM_FORMPLUGIN, new Object[0]);

        DispatchUtil.dispatch(this, params, AttachmentUploadTask.class.getName(), title, true, "upload");
        List<UploadAttachBo> uploadInfoList = this.getUploadInfoList();
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // After dispatch, every recorded file is removed from the client panel by uid. The cache
        // entry is not cleared here.
        uploadInfoList.forEach(dy -> {
            Map<String, Object> removeResult = new HashMap<>(16);
            removeResult.put(REMOVE, true);
            removeResult.put(UID, dy.getUid());
            clientViewProxy.invokeControlMethod(ATTACHMENT_PANEL, "removeAttachment", new Object[]{removeResult});
        });
    }

    /**
     * 从缓存中获取上传信息，如无则返回空list
     *
     * @return
     */
    private List<UploadAttachBo> getUploadInfoList() {
        List<UploadAttachBo> uploadInfo;
        String infoStr = this.getView().getPageCache().get(UPLOAD_INFO);
        if (infoStr != null) {
            // Parses a new list on every call, so changes to the returned list reach the cache
            // only when it is written back with put.
            uploadInfo = JSONObject.parseArray(infoStr, UploadAttachBo.class);
        } else {
            uploadInfo = new ArrayList<>(10);
        }

        return uploadInfo;
    }

    /**
     * 将附件与entry分录进行匹配
     *
     * @param attachmentData
     */
    private void matchToEntry(List<Map<String, Object>> attachmentData, List<UploadAttachBo> uploadInfoList) {
        // A null triple means the rule is missing or invalid; checkNameRule has already shown the
        // reasons, so nothing is matched.
        Triple<Integer, Integer, Integer> triple = this.checkNameRule();
        if (triple == null) {
            return;
        }
        // Collects the client removal payloads and sends them only after checkPicture, so images
        // it rejects stay visible in the panel.
        List<Map<String, Object>> removeList = new ArrayList<>(10);
        StringBuilder message = new StringBuilder();
        // Keyed by zero-based row index; gathers all files matched to the same "entryentity3" row
        // so each save writes the row's full set of files.
        Map<Integer, List<Map<String, Object>>> attEntryMap = new HashMap<>(16);
        // A separate copy from uploadInfoList: the parameter is only used to detect files already
        // recorded, while this copy gets the new matches and is written back to the cache.
        List<UploadAttachBo> uploadInfo = this.getUploadInfoList();
        //重复上传文件Map
        Map<String, Boolean> nameMap = this.getFileNameMap(attachmentData);
        // -1 when the rule has no custom field; otherwise the index of the custom segment that
        // holds the unique identifier value.
        int uidIndex = this.checkAndGetUid();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity3");
        AttachmentEdit attachmentEdit = this.getView().getControl("attachmentfield");
        int succ = 0;
        int fail = 0;
        for (Map<String, Object> data : attachmentData) {

            //防止重复上传
            String uid = String.valueOf(data.get("uid"));
            boolean isMatch = uploadInfoList.stream().anyMatch(bo -> StringUtils.equals(bo.getUid(), uid));
            // A file recorded by an earlier match is hidden again and skipped, and it counts
            // toward neither succ nor fail.
            if (isMatch) {
                this.hideMatchFile(uid, removeList);
                continue;
            }
            DynamicObject nameRule = getModel().getDataEntity().getDynamicObject("namerule");
            //连接符
            String ref = nameRule.getString("splitsign");
            DynamicObjectCollection cols = nameRule.getDynamicObjectCollection("entryentity");
            String fileName = String.valueOf(data.get("name"));
            //拼装的名字去掉文件类型标识符
            String fixName = fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf("."));
            // String.split treats the connector as a regular expression. Example: connector "_" on
            // "A_001_T" gives three segments, which must equal the number of rule entries.
            String[] split = fixName.split(ref);
            //长度与配置条目不相等
            if (split.length <= 1 || split.length != cols.size()) {
                String mes = String.format(ResManager.loadKDString("附件名称：%s，不符合命名规则。", "UploadBatchPlugin_7", HR_HSPM_FORMPLUGIN, new Object[0]), fileName);
                this.packageMessage(message, mes);
                fail++;
                continue;
            } else {
                if (nameMap.get(fileName)) {
                    String mes = uidIndex != -1 ? String.format(ResManager.loadKDString("附件名称：%s，请加自定义标识，区分文件名称。", "UploadBatchPlugin_8", HR_HSPM_FORMPLUGIN, new Object[0]), fileName) : String.format(ResManager.loadKDString("附件名称：%s，建议增加唯一识别字段以提高匹配率。", "UploadBatchPlugin_9", HR_HSPM_FORMPLUGIN, new Object[0]), fileName);
                    this.packageMessage(message, mes);
                    fail++;
                    continue;
                }

                // Triple A, B and C are the segment indexes of the person name, person number and
                // attachment type name found by checkNameRule.
                String name = split[triple.getA()];
                String number = split[triple.getB()];
                String type = split[triple.getC()];
                // A row matches only when name, number and type name are all equal; the first
                // match wins.
                DynamicObject entryObj = entryEntity.stream().filter(dy -> {
                    DynamicObject ermanfile1 = dy.getDynamicObject("ermanfile3");
                    DynamicObject attachType1 = dy.getDynamicObject("attachtype");
                    return StringUtils.equals(name, ermanfile1.getString("name")) &&
                            StringUtils.equals(number, ermanfile1.getString("number")) &&
                            StringUtils.equals(type, attachType1.getString("name"));
                }).findFirst().orElse(null);
                //未弹出匹配
                if (entryObj == null) {
                    String mes = String.format(ResManager.loadKDString("附件名称：%s，无可匹配分录数据。", "UploadBatchPlugin_10", HR_HSPM_FORMPLUGIN, new Object[0]), fileName);

                    this.packageMessage(message, mes);
                    fail++;
                    continue;
                }
                DynamicObject ermanfile = entryObj.getDynamicObject("ermanfile3");
                DynamicObject attachType = entryObj.getDynamicObject("attachtype");
                DynamicObjectCollection entrys = attachType.getDynamicObjectCollection("entryentity");
                if (ObjectUtils.isEmpty(entrys)) {
                    String mes = String.format(ResManager.loadKDString("附件名称：%s，标准附件类型分录无数据，无法导入。", "UploadBatchPlugin_11", HR_HSPM_FORMPLUGIN, new Object[0]), fileName);
                    this.packageMessage(message, mes);
                    fail++;
                    continue;
                }
                // The target entity, the unique-identifier field and the attachment name all come
                // from the first entry of the type's configuration, while initFilter adds filters
                // for every entry.
                String entity = entrys.get(0).getString("entitynumber");
                String uidNum = entrys.get(0).getString("onlynumber");
                String attachmentName = entrys.get(0).getString("attachmentname");
                List<QFilter> filterList = this.initFilter(ermanfile, entrys);
                boolean notBlank = StringUtils.isNotBlank(uidNum);
                // A type that needs a unique identifier cannot be matched by a rule without a
                // custom segment, because split[uidIndex] would have no index to read.
                if (uidIndex == -1 && notBlank) {
                    String mes = String.format(ResManager.loadKDString("附件名称：%s，建议增加唯一识别字段以提高匹配率。", "UploadBatchPlugin_9", HR_HSPM_FORMPLUGIN, new Object[0]), fileName);
                    this.packageMessage(message, mes);
                    fail++;
                    continue;
                }
                if (notBlank) {
                    String uidVal = split[uidIndex];
                    QFilter qFilter = new QFilter(uidNum, "=", uidVal);
                    filterList.add(qFilter);
                }
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
                DynamicObject[] dyObjs;
                try {
                    dyObjs = helper.query(filterList.toArray(new QFilter[0]));
                } catch (KDException e) {
                    String mes = String.format(ResManager.loadKDString("附件名称：%s，查询数据异常，请查看标准附件类型配置是否配置准确。", "UploadBatchPlugin_23", HR_HSPM_FORMPLUGIN, new Object[0]), fileName);
                    log.error(e);
                    this.packageMessage(message, mes);
                    fail++;
                    continue;
                }
                // Exactly one record is required: none means nothing to attach to, and more than
                // one is ambiguous.
                if (dyObjs.length == 0) {
                    String mes = String.format(ResManager.loadKDString("附件名称：%s，无法根据该唯一识别字段匹配到人员信息。", "UploadBatchPlugin_13", HR_HSPM_FORMPLUGIN, new Object[0]), fileName);
                    this.packageMessage(message, mes);
                    fail++;
                    continue;

                }
                if (dyObjs.length > 1) {
                    String mes = notBlank ? String.format(ResManager.loadKDString("附件名称：%s，唯一识别字段存在多条行数据，无法匹配。", "UploadBatchPlugin_14", HR_HSPM_FORMPLUGIN, new Object[0]), fileName) : String.format(ResManager.loadKDString("附件名称：%s，存在多条行数据，无法匹配。", "UploadBatchPlugin_15", HR_HSPM_FORMPLUGIN, new Object[0]), fileName);

                    this.packageMessage(message, mes);
                    fail++;
                    continue;

                }
                // "seq" is one-based, while model row indexes are zero-based. Example: seq 3
                // becomes index 2.
                int seq = entryObj.getInt("seq") - 1;
                List<Map<String, Object>> attList = (attEntryMap.get(seq) != null) ? attEntryMap.get(seq) : new ArrayList<>(10);
                attList.add(data);
                attEntryMap.put(seq, attList);
                // The whole accumulated list for the row is saved each time. Example: the second
                // file matched to row 2 saves both files, and setValue then replaces the field
                // with both new ids.
                List<DynamicObject> saveAttachments = attachmentEdit.getAttachmentModel().saveAttachments(attachmentEdit.getModel(), this.getView().getPageId(), this.getModel().getDataEntityType().getName(),
                        attList);
                List<Long> idSet2 = new ArrayList<>();
                saveAttachments.forEach(save -> idSet2.add(save.getLong("id")));
                this.getModel().setValue("attachmentfield", idSet2.toArray(), seq);
                succ++;
                this.hideMatchFile(uid, removeList);
                long parentId = attachType.getLong("parent.id");
                // Records everything the upload task needs: the target record id from the single
                // query result, the person file, the target entity and uid field, the client file
                // data and the type ids.
                UploadAttachBo attachBo = new UploadAttachBo(dyObjs[0].getLong("id"), ermanfile.getLong("id"), ermanfile.getString("name"), ermanfile.getString("number"), entity, attachmentName, uid, data, attachType.getLong("id"), parentId, uidNum);
                uploadInfo.add(attachBo);
            }
        }

        // Runs after all files are processed, so it sees the final attachment count per row. Files
        // it rejects were counted as successes above, so they move from succ to fail. Example: two
        // images on one row change succ from 2 to 0 and fail by +2.
        int errNum = this.checkPicture(entryEntity, removeList, message, uploadInfo);
        succ -= errNum;
        fail += errNum;
        //隐藏已匹配的文件
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        removeList.forEach(dy -> clientViewProxy.invokeControlMethod(ATTACHMENT_PANEL, "removeAttachment", new Object[]{dy}));
        // Overwrites the cache with earlier matches plus the new ones, minus the images
        // checkPicture removed.
        this.getView().getPageCache().put(UPLOAD_INFO, JSONObject.toJSONString(uploadInfo));

        // The summary appears only when at least one message exists, so a fully successful match
        // shows nothing. The total succ+fail excludes files skipped as already recorded.
        if (StringUtils.isNotBlank(message)) {
            this.getView().showMessage(ResManager.loadKDString("共{0}条数据，匹配成功{1}条，失败{2}条", "UploadBatchPlugin_16", HR_HSPM_FORMPLUGIN, succ + fail, succ, fail), message.toString(), MessageTypes.Default);
        }
    }

    /**
     * 获取文件名称是否重复Map
     *
     * @param attachmentData
     * @return
     */
    private Map<String, Boolean> getFileNameMap(List<Map<String, Object>> attachmentData) {
        // Maps each full file name to true when it occurs more than once in the panel. Example:
        // "x.pdf" twice gives true, "y.pdf" once gives false.
        Map<String, Boolean> nameMap = new HashMap<>(16);
        for (Map<String, Object> data : attachmentData) {
            //防止重名
            String fileName = String.valueOf(data.get("name"));
            if (nameMap.get(fileName) == null) {
                nameMap.put(fileName, false);
            } else {
                nameMap.put(fileName, true);
            }
        }
        return nameMap;
    }

    /**
     * 隐藏已匹配的文件
     *
     * @param uid
     * @param removeList
     */
    private void hideMatchFile(String uid, List<Map<String, Object>> removeList) {
        // Builds the argument the client "removeAttachment" method expects: a remove flag plus the
        // panel uid of the file.
        Map<String, Object> removeResult = new HashMap<>(16);
        removeResult.put(REMOVE, true);
        removeResult.put(UID, uid);
        removeList.add(removeResult);
    }

    /**
     * 校验是否匹配到多张图片
     *
     * @param entryEntity
     * @param removeList
     * @param message
     * @param uploadInfo
     * @return
     */
    private int checkPicture(DynamicObjectCollection entryEntity, List<Map<String, Object>> removeList, StringBuilder
            message, List<UploadAttachBo> uploadInfo) {
        int errNum = 0;
        // Scans every third-entry row, including rows filled by earlier matches, since the
        // attachment field keeps files across runs.
        for (DynamicObject data : entryEntity) {
            DynamicObjectCollection attachs = data.getDynamicObjectCollection("attachmentfield");
            DynamicObject type = data.getDynamicObject("attachtype");
            long parentId = type.getLong("parent.id");
            // Only rows holding more than one file whose type is under an ID_LIST parent are
            // rejected; a single image passes.
            if (attachs.size() > 1 && ID_LIST.contains(parentId)) {
                attachs.forEach(dy -> {
                    String uid = dy.getDynamicObject("fbasedataid").getString("uid");
                    // Removing the uid from removeList keeps the file visible in the panel, and
                    // removing it from uploadInfo keeps it out of the upload.
                    removeList.removeIf(map -> StringUtils.equals(String.valueOf(map.get("uid")), uid));
                    uploadInfo.removeIf(info -> StringUtils.equals(info.getUid(), uid));
                    String fileName = dy.getDynamicObject("fbasedataid").getString("name");
                    String mes = String.format(ResManager.loadKDString("附件名称：%s，图片类只允许上传一张。", "UploadBatchPlugin_17", HR_HSPM_FORMPLUGIN, new Object[0]), fileName);
                    this.packageMessage(message, mes);
                });
                int seq = data.getInt("seq") - 1;
                // Every file on the rejected row counts as an error, not just the extra ones.
                errNum += attachs.size();
                //置空附件
                AttachmentEdit attachmentEdit = this.getView().getControl("attachmentfield");
                // Posting back an empty list clears the row's attachment field on the client side.
                attachmentEdit.postBack(new ArrayList<>(), seq, -1);

            }
        }
        return errNum;
    }

    /**
     * 根据规则初始化过滤条件
     *
     * @param ermanfile
     * @param entrys
     * @return
     */
    private List<QFilter> initFilter(DynamicObject ermanfile, DynamicObjectCollection entrys) {
        List<QFilter> filterList = new ArrayList<>(10);
        // Every query is limited to the matched person, so the same field values for other people
        // are not found.
        long personId = ermanfile.getLong("person.id");
        QFilter personFilter = new QFilter("person", "=", personId);
        filterList.add(personFilter);
        for (DynamicObject dy : entrys) {
            String fieldnumber = dy.getString("fieldnumber");
            String fieldval = dy.getString("fieldval");
            // Each configuration entry adds an equality filter, and all filters are combined, so
            // every condition must hold.
            QFilter qFilter = new QFilter(fieldnumber, "=", fieldval);
            filterList.add(qFilter);
        }
        // Limits results to current-version records; without this, older versions of the same
        // record could give several results.
        QFilter currVersion = new QFilter("iscurrentversion", "=", "1");
        filterList.add(currVersion);
        return filterList;
    }

    /**
     * 错误信息封装
     *
     * @param message
     * @param newMessage
     */
    private void packageMessage(StringBuilder message, String newMessage) {
        // A line break is added only between messages, so the text never starts with one.
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(newMessage);
    }

    /**
     * 校验命名规则是否符合导入逻辑
     *
     * @return
     */
    private Triple<Integer, Integer, Integer> checkNameRule() {
        DynamicObject nameRule = getModel().getDataEntity().getDynamicObject("namerule");
        if (nameRule == null) {
            return null;
        }
        DynamicObjectCollection cols = nameRule.getDynamicObjectCollection("entryentity");
        boolean haveName = false;
        boolean haveNumber = false;
        boolean haveAttach = false;
        int num = 0;
        // Starts at (0, 0, 0); if a required field is missing the triple is not returned, so these
        // defaults are never used as indexes.
        Triple<Integer, Integer, Integer> triple = new Triple<>(0, 0, 0);
        // If the same kind of field appears twice, the later index wins. Example: entries [person
        // name, person number, item name] give triple (0, 1, 2).
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject dy = cols.get(i);
            String type = dy.getString("attributetype");
            String attribute = dy.getString("valueatribute");
            if (AttachNameRuleEntryTypeEnum.TYPE_PERSON_FIELD.getTypeStr().equals(type)) {
                if ("name".equals(attribute)) {
                    haveName = true;
                    triple.setA(i);
                } else if ("number".equals(attribute)) {
                    haveNumber = true;
                    triple.setB(i);
                }
            } else if (AttachNameRuleEntryTypeEnum.TYPE_ITEM_FIELD.getTypeStr().equals(type) && "name".equals(attribute)) {
                haveAttach = true;
                triple.setC(i);
            } else if (AttachNameRuleEntryTypeEnum.TYPE_CUS_FIELD.getTypeStr().equals(type)) {
                num++;
            }
        }
        // Every failed check shows its own notification, so the user sees all problems at once
        // rather than only the first.
        if (!haveName) {
            String message = ResManager.loadKDString("命名规则未配置人员字段（姓名），无法匹配，请重新选择。", "UploadBatchPlugin_18", HR_HSPM_FORMPLUGIN, new Object[0]);
            this.getView().showErrorNotification(message);

        }
        if (!haveNumber) {
            String message = ResManager.loadKDString("命名规则未配置人员字段（工号），无法匹配，请重新选择。", "UploadBatchPlugin_19", HR_HSPM_FORMPLUGIN, new Object[0]);
            this.getView().showErrorNotification(message);
        }
        if (!haveAttach) {
            String message = ResManager.loadKDString("命名规则未配置标准附件类型字段，无法匹配，请重新选择。", "UploadBatchPlugin_20", HR_HSPM_FORMPLUGIN, new Object[0]);
            this.getView().showErrorNotification(message);
        }
        if (num > 1) {
            String message = ResManager.loadKDString("命名规则只能存在一个自定义字段，请重新选择。", "UploadBatchPlugin_21", HR_HSPM_FORMPLUGIN, new Object[0]);
            this.getView().showErrorNotification(message);
        }
        // Requires name, number and attachment type segments plus at most one custom segment;
        // anything else returns null.
        return haveName && haveNumber && haveAttach && num <= 1 ? triple : null;
    }

    /**
     * 校验自定义字段并获取下标
     *
     * @return 自定义字段下标
     */
    private int checkAndGetUid() {
        DynamicObject nameRule = getModel().getDataEntity().getDynamicObject("namerule");
        if (nameRule == null) {
            return -1;
        }
        DynamicObjectCollection cols = nameRule.getDynamicObjectCollection("entryentity");
        // Takes the first custom field; checkNameRule already rejects rules with more than one.
        DynamicObject object = cols.stream()
                .filter(dy -> AttachNameRuleEntryTypeEnum.TYPE_CUS_FIELD.getTypeStr()
                        .equals(dy.getString("attributetype")))
                .findFirst()
                .orElse(null);

        // When no custom entry exists the object is null, and since no entry is null, indexOf
        // gives -1.
        return cols.indexOf(object);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "finish":
                //构建第三分录
                this.buildthirdSetter();
                break;
            default:
                break;
        }
    }


    /**
     * 构建第一分录数据
     *
     * @param ermanfiles
     */
    private void buildFirstSetter(DynamicObject[] ermanfiles) {
        TableValueSetter setter = new TableValueSetter();
        setter.addField("ermanfile");
        setter.addField("empposrel");
        for (DynamicObject dy : ermanfiles) {
            // Each row stores the employee file key and its empposrel id, taken from the records
            // loaded by id.
            setter.addRow(new Object[]{dy.getPkValue(), dy.getLong("empposrel.id")});
        }
        this.addEntryData(setter, "entryentity");
    }

    /**
     * 构建第三分录数据
     */
    private void buildthirdSetter() {
        TableValueSetter setter = new TableValueSetter();
        setter.addField("ermanfile3");
        setter.addField("attachtype");
        TransferContainer container = this.getControl("transfercontainerap");
        List<Object> selectedData = container.getSelectedData();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dy : entryEntity) {
            // Builds the cross product of people and selected types. Example: 3 people and 2 types
            // give 6 rows, each waiting for one file.
            for (Object data : selectedData) {
                Map<String, String> map = (Map<String, String>) data;
                // Transfer selections come back as maps; "id" holds the node id set in initTree,
                // which is the attachment type's key as a string.
                String typeId = map.get("id");
                setter.addRow(new Object[]{dy.getDynamicObject("ermanfile").getPkValue(), typeId});

            }
        }

        this.addEntryData(setter, "entryentity3");
    }

    /**
     * 批量增加entry分录数据
     *
     * @param setter
     */
    private void addEntryData(TableValueSetter setter, String entry) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit wrap the bulk change so per-field change events are not raised for
        // each row; updateView is still needed to refresh the client.
        model.beginInit();
        // Existing rows are deleted first, so every call replaces the entry instead of adding to
        // it.
        model.deleteEntryData(entry);
        model.batchCreateNewEntryRow(entry, setter);
        model.endInit();
        this.getView().updateView(entry);
    }

    /**
     * 根据ermanfile ids获取数据
     *
     * @param ids
     * @return
     */
    private DynamicObject[] getErmanfiles(List<Long> ids) {
        return ERMFileRepository.queryByPkValues(ids);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // 第一分录基础资料-花名册信息子
        if ("ermanfilef7".equals(fieldKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Collects files already in the first entry so the picker list excludes them and the
            // same file cannot be added twice.
            List<Long> ids = entryEntity.stream().map(dy -> dy.getLong("ermanfile.id")).collect(Collectors.toList());
            //排除已选择值
            QFilter filter = new QFilter(ID, "not in", ids);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("ermanfilef7".equals(fieldKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
            DynamicObjectCollection ermanfiles = (DynamicObjectCollection) this.getModel().getValue("ermanfilef7");
            // The picker field is multi-valued; each selected value carries the file id under
            // "fbasedataid".
            List<Long> ids = ermanfiles.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
            DynamicObject[] cols = this.getErmanfiles(ids);
            for (DynamicObject dy : cols) {
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set("ermanfile", dy);
                dynamicObject.set("empposrel", dy.getDynamicObject("empposrel"));
                this.getModel().createNewEntryRow("entryentity", dynamicObject);
            }
            // Clearing the picker after the rows are created means the next "add" starts empty,
            // and beforeF7Select now excludes the new rows.
            this.getModel().setValue("ermanfilef7", null);
        }
        if ("namerule".equals(fieldKey)) {
            // Re-checks the rule as soon as it is chosen so problems show before "match"; the
            // result is ignored here.
            this.checkNameRule();
        }
    }

    /**
     * 初始化穿梭框层级
     */
    private void initTree() {
        TransferContainer container = this.getControl("transfercontainerap");
        List<TransferNode> list = new ArrayList<>(10);
        DynamicObject[] objects = AttachTypeRepository.queryAll();
        List<DynamicObject> nodes = Arrays.stream(objects).collect(Collectors.toList());
        // Types without a parent are the roots; they are removed from the pool so buildChildNode
        // only searches the remaining types.
        List<DynamicObject> parents = Arrays.stream(objects).filter(dy -> dy.getDynamicObject("parent") == null).collect(Collectors.toList());
        nodes.removeAll(parents);
        for (DynamicObject dy : parents) {
            TransferTreeNode parentNode = new TransferTreeNode(dy.getPkValue().toString(), dy.getString("name"), false);
            this.buildChildNode(nodes, parentNode);
            list.add(parentNode);
        }
        // The tree is the candidate list; the second argument leaves the selected side empty.
        container.setTransferListData(list, new ArrayList<>());
    }

    /**
     * 构造树节点
     *
     * @param nodes
     * @param parentNode
     */
    private void buildChildNode(List<DynamicObject> nodes, TransferTreeNode parentNode) {
        // Compares the child's parent id as a string with the node id, which was built from the
        // parent's key with toString.
        List<DynamicObject> childList = nodes.stream()
                .filter(obj -> StringUtils.equals(String.valueOf(obj.getLong("parent.id")), parentNode.getId()))
                .collect(Collectors.toList());
        // Taken children leave the shared pool, so each type is placed once and later searches run
        // over fewer entries; types whose parent never appears in the tree are left out.
        nodes.removeAll(childList);
        for (DynamicObject child : childList) {
            TransferTreeNode childNode = new TransferTreeNode(child.getPkValue().toString(), child.getString("name"), false);
            parentNode.addChild(childNode);
            // Recursion stops once the pool is empty, since no deeper node could then be found.
            if (!nodes.isEmpty()) {
                this.buildChildNode(nodes, childNode);
            }
        }

    }
}
