/*
 * Builds the employee file workbench: it binds the file passed in the show parameters, marks
 * whether the employee has left, and decides which embedded forms appear and which get an anchor
 * entry. beforeBindData fills the page cache with the head embed entity numbers, the file view's
 * group numbers and the main workspace's embed keys. beforeShowEmbedForm then reads these for each
 * embed, either filtering by the file view or, when there is none, by the file type's postype.
 * Each embed that is shown and belongs to the main workspace is appended to a cached anchor list
 * that is pushed to the anchor control again.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.embedform.EmbedFormAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.util.FileViewUtil;

/**
 * 档案管理工作台
 */
public class FileManageReformHomePlugin extends HRDataBaseEdit implements EmbedFormListener {

    /**
     * Used only to log when the file view lookup succeeds but returns no data.
     */
    private static final Log logger = LogFactory.getLog(FileManageReformHomePlugin.class);

    /**
     * Maps an embed key to the key of the flex panel wrapping it, so its anchor targets the panel.
     * Being static, it is shared by every instance of this plugin, and entries are only ever
     * added.
     */
    private static final Map<String, String> EMBED_MAP = Collections.synchronizedMap(new HashMap<>());

    /**
     * Page cache key for the anchors accumulated so far by beforeShowEmbedForm; the blank anchors
     * from initAnchor are not part of it.
     */
    private final static String CACHE_ANCHOR_ITEMS = "anchorctrol_items";

    /**
     * Page cache key for the embed keys found in the main workspace; only these embeds receive
     * anchors.
     */
    private final static String CACHE_EMBED_ITEMS = "embedform_items";

    /**
     * Page cache keys for the group numbers of the file view's main and head entries, filled by
     * dealFileViewDetail.
     */
    private final static String CACHE_EMBED_ITEMS_VIEW_MAIN = "embedform_items_view_main";

    private final static String CACHE_EMBED_ITEMS_VIEW_HEAD = "embedform_items_view_head";

    // 头部百分比布局中，嵌页的标识key
    private static final String CACHE_HEAD_EMBEDFORM = "head_embedform";

    // 头部百分比布局的标识key
    private static final String FLEXPANELAPHEAD = "flexpanelaphead";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 绑定数据前初始化档案及嵌页信息
     *
     * @param eventObject event
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The erfileId custom parameter must be present; a missing value fails when the cast
        // unboxes it to long.
        long erfileId = (long) formShowParameter.getCustomParam("erfileId");
        // ermanfile must be set first, because quitOrLoseEffectHide and dealFileView both read it
        // from the model.
        this.getModel().setValue("ermanfile", erfileId);

        quitOrLoseEffectHide();

        // 头部百分比布局中，嵌页信息放入缓存
        putHeadEmbedInCache();

        // 由档案视图主key预置相关信息
        long fileViewId = dealFileView();
        // 根据档案视图ID设置档案视图页签显隐
        dealFileViewDetail(fileViewId);

        // 获取到档案信息元数据
        String id = MetadataDao.getIdByNumber(this.getView().getEntityId(), MetaCategory.Form);
        // Reads the runtime form metadata so the main workspace layout can be walked before any
        // embed is shown.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        // 获取档案主工作区元数据
        List<ControlAp<?>> collect = formMetadata.getItems().stream()
                .filter(item -> "flexpanelapmain".equals(item.getKey())).collect(Collectors.toList());
        // Expects a top-level flexpanelapmain item whose first child is the panel holding the
        // embeds; otherwise get(0) throws.
        FlexPanelAp flexPanelAp = (FlexPanelAp) collect.get(0);
        flexPanelAp = (FlexPanelAp) flexPanelAp.getItems().get(0);
        setEmbedFormCache(flexPanelAp);
    }

    /**
     * Collects embeds that are direct children, and embeds that are the first child of a nested
     * flex panel. For example, panel p1 wrapping embed e1 yields list [e1] and EMBED_MAP e1 to p1.
     */
    private void setEmbedFormCache(FlexPanelAp flexPanelAp) {
        // 筛选出嵌页及布局中的嵌页，收集嵌页Key
        List<String> embedKeyList = new ArrayList<>();
        List<ControlAp<?>> items = flexPanelAp.getItems();
        items.forEach(controlAp -> {
            if (controlAp instanceof EmbedFormAp) {
                embedKeyList.add(controlAp.getKey());
            } else if (controlAp instanceof FlexPanelAp) {
                List<ControlAp<?>> childItems = ((FlexPanelAp) controlAp).getItems();
                if (HRCollUtil.isEmpty(childItems)) {
                    // This return leaves only the lambda, so an empty nested panel is skipped and
                    // the loop goes on.
                    return;
                }
                ControlAp<?> childControlAp = childItems.get(0);
                if (childControlAp instanceof EmbedFormAp) {
                    embedKeyList.add(childControlAp.getKey());
                    EMBED_MAP.put(childControlAp.getKey(), controlAp.getKey());
                }
            }
        });
        // 嵌页Key放入缓存
        this.getPageCache().putBigObject(CACHE_EMBED_ITEMS, SerializationUtils.toJsonString(embedKeyList));
    }

    /**
     * 头部档案信息缓存
     */
    private void putHeadEmbedInCache() {
        // 头部档案信息
        Container headContainer = this.getView().getControl(FLEXPANELAPHEAD);
        List<Control> items = headContainer.getItems();
        List<EmbedForm> headEmbedForm = items.stream()
                .filter(EmbedForm.class::isInstance)
                .map(EmbedForm.class::cast)
                .collect(Collectors.toList());
        // Stores ref entity numbers rather than control keys, because dealShowForm compares them
        // with the embed's ref form number.
        List<String> headRefEntityNumberList = headEmbedForm.stream().map(EmbedForm::getRefEntityNumber).collect(Collectors.toList());
        this.getPageCache().putBigObject(CACHE_HEAD_EMBEDFORM, SerializationUtils.toJsonString(headRefEntityNumberList));
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        // 初始化锚点
        initAnchor();
    }

    /**
     * 设置是否离职/退休
     */
    private void quitOrLoseEffectHide() {
        // quit becomes true when the service finds no on-board person for the file's employee,
        // whether it returns null or an empty array. Nothing is set when ermanfile is empty.
        DynamicObject erManFileDy = (DynamicObject) this.getModel().getValue("ermanfile");
        if (erManFileDy != null) {
            long employeeId = erManFileDy.getLong("employee.id");
            Set<Long> employeeIds = new HashSet<>(1);
            employeeIds.add(employeeId);
            DynamicObject[] onBoardPerson = (DynamicObject[]) HRMServiceHelper.invokeHRService("hspm", "IHSPMService",
                    "getOnBoardPersonByEmpId", new Object[]{employeeIds});
            boolean quit = false;
            if (HRArrayUtils.isEmpty(onBoardPerson)) {
                quit = true;
            }
            this.getModel().setValue("quit", quit);
        }
    }

    /**
     * 初始化锚点
     */
    private void initAnchor() {
        AnchorControl anchorControl = this.getView().getControl("anchorcontrolap");
        List<AnchorItems> items = new ArrayList<>(10);
        // 先预置50个空锚点
        for (int i = 0; i < 50; i++) {
            AnchorItems item = new AnchorItems();
            item.setTarget("");
            item.setCaption("");
            items.add(item);
        }
        anchorControl.addItems(items);
    }

    /**
     * 由档案视图主key预置相关信息
     */
    private long dealFileView() {
        // Returns the file view's configId, or 0 when the call fails or returns no data.
        // dealFileViewDetail treats 0 as having no view.
        DynamicObject ermanfile = (DynamicObject) this.getModel().getValue("ermanfile");

        Map<String, Object> result = FileViewUtil.invokeGetFileViewByFileId(ermanfile.getLong("id"));
        if ((boolean) result.get("success")) {
            Map<String, Object> data = (Map<String, Object>) result.get("data");
            if (data == null || data.size() == 0) {
                logger.info("getFileViewByFileId data is null");
                return 0L;
            }
            // The cast requires configId to arrive as a Long.
            long fileViewId = (long) data.get("configId");
            // 档案视图主key预置档案视图ID
            this.getModel().setValue("fileview", data.get("configId"));
            return fileViewId;
        } else {
            this.getView().showErrorNotification((String) result.get("message"));
            return 0L;
        }
    }

    /**
     * 根据档案视图ID设置档案视图页签显隐
     */
    private void dealFileViewDetail(long fileViewId) {
        // With no file view, nothing is cached, and beforeShowEmbedForm decides on the hasFileView
        // check alone.
        if (fileViewId == 0L) {
            return;
        }

        Map<String, Object> result = FileViewUtil.invokeGetFileViewById(fileViewId, "0");
        if ((boolean) result.get("success")) {
            Map<String, Object> data = (Map<String, Object>) result.get("data");

            List<LinkedHashMap<String, Object>> mainEntryList = (List<LinkedHashMap<String, Object>>) data.get("mainentry");
            List<LinkedHashMap<String, Object>> headEntryList = (List<LinkedHashMap<String, Object>>) data.get("headentity");
            // A missing mainentry or headentity leaves its cache key unset. dealShowForm then
            // reads an empty list, so every main embed, or every head embed, is cancelled.
            if (mainEntryList != null) {
                List<Object> entityList = mainEntryList.stream().map(map -> map.get("groupnumber")).collect(Collectors.toList());
                this.getPageCache().putBigObject(CACHE_EMBED_ITEMS_VIEW_MAIN, SerializationUtils.toJsonString(entityList));
            }
            if (headEntryList != null) {
                List<Object> headEntityList = headEntryList.stream().map(map -> map.get("groupnumber")).collect(Collectors.toList());
                this.getPageCache().putBigObject(CACHE_EMBED_ITEMS_VIEW_HEAD, SerializationUtils.toJsonString(headEntityList));
            }
        }
    }

    /**
     * 返回数据
     *
     * @param closedCallBackEvent the closed back eventargs
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id is used as the key of the embed that opened the child form. Showing that
        // embed again refreshes it, but only when the child returned data.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EmbedForm embedForm = this.getView().getControl(actionId);
        if (embedForm == null) {
            return;
        }
        embedForm.showForm();
    }

    /**
     * 获取前端js的请求后台
     *
     * @param clientCallBackEvent the client back eventargs
     */
    @Override
    public void clientCallBack(ClientCallBackEvent clientCallBackEvent) {
        clientCallBackEvent.getName();
    }

    @Override
    public void beforeShowEmbedForm(BeforeShowEmbedFormEvent event) {
        // An empty embed cache means beforeBindData has not filled it yet, so neither filtering
        // nor anchoring happens.
        String strEmbed = this.getPageCache().getBigObject(CACHE_EMBED_ITEMS);
        // 嵌页Key标识
        if (StringUtils.isBlank(strEmbed)) {
            return;
        }
        List<String> embedFormList = SerializationUtils.fromJsonStringToList(strEmbed, String.class);
        EmbedForm embedForm = (EmbedForm) event.getSource();
        String embedFormKey = embedForm.getKey();
        String refFormNumber = embedForm.getRefFormNumber();

        DynamicObject ermanfile = (DynamicObject) this.getModel().getValue("ermanfile");
        // 是否有档案视图
        if (FileViewUtil.hasFileView(ermanfile.getLong("id"))) {
            String embedItemsViewMainStr = this.getPageCache().getBigObject(CACHE_EMBED_ITEMS_VIEW_MAIN);
            String embedItemsViewHeadStr = this.getPageCache().getBigObject(CACHE_EMBED_ITEMS_VIEW_HEAD);
            String headEmbedKeyListStr = this.getPageCache().getBigObject(CACHE_HEAD_EMBEDFORM);
            boolean dealShow = dealShowForm(event, refFormNumber, embedItemsViewMainStr, embedItemsViewHeadStr, headEmbedKeyListStr);
            // A cancelled embed must not receive an anchor, so the method stops here.
            if (dealShow) return;
        } else {
            // 无档案视图，则要根据业务逻辑自行控制档案信息显隐
            long fileType = this.getModel().getDataEntity().getDynamicObject("ermanfile")
                    .getLong("filetype.id");
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_erfiletype");
            QFilter filter = new QFilter("id", "=", fileType);
            DynamicObject query = helper.queryOne("id,name,postype.id", new QFilter[]{filter});
            long postype = query.getLong("postype.id");
            // 根据档案的任职类型控制档案信息显隐
            if (refFormNumber.equals("htm_quitfileinfo_reform") && postype != 0L) {
                event.setCancel(true);
                return;
            } else if (refFormNumber.equals("ham_lastedworkinfo_reform") && postype != 1040L) {
                event.setCancel(true);
                return;
            } else if (refFormNumber.equals("ham_empposorgrel_reform") && postype != 1040L) {
                event.setCancel(true);
                return;
            } else if (refFormNumber.equals("hdm_partfileinfo_reform") && postype != 1020L) {
                event.setCancel(true);
                return;
            } else if (refFormNumber.equals("hdm_partempposorg_reform") && postype != 1020L) {
                event.setCancel(true);
                return;
            }
        }

        FormShowParameter showParameter = event.getShowParameter();
        // Without a show parameter, no anchor is added, although the embed is not cancelled.
        if (showParameter == null) {
            return;
        }
        // 不包含的嵌页不加锚点
        if (!embedFormList.contains(embedFormKey)) {
            return;
        }
        // 获取缓存中的原锚点，加入当前嵌页锚点，添加锚点
        String anchorCache = this.getPageCache().getBigObject(CACHE_ANCHOR_ITEMS);
        List<AnchorItems> items = new ArrayList<>();
        if (HRStringUtils.isEmpty(anchorCache)) {
            items = new ArrayList<>();
        } else {
            // 获取原锚点
            items = SerializationUtils.fromJsonStringToList(anchorCache, AnchorItems.class);
        }
        AnchorItems anchorItems = new AnchorItems();
        anchorItems.setCaption(embedForm.getName().getLocaleValue());
        // The target falls back to the embed's own key when no wrapping panel was recorded for it.
        anchorItems.setTarget(EMBED_MAP.getOrDefault(embedFormKey, embedFormKey));
        items.add(anchorItems);
        AnchorControl anchorControl = this.getView().getControl("anchorcontrolap");
        // 设置锚点
        anchorControl.addItems(items);
        // 放入缓存
        this.getPageCache().putBigObject(CACHE_ANCHOR_ITEMS, SerializationUtils.toJsonString(items));
    }

    /**
     * 动态处理档案信息页签显示
     *
     * @param event                    嵌页显示事件
     * @param refFormNumber            嵌页引用的表单标识
     * @param embedItemsViewMainStr    控制显示的档案视图主工作区Group_key集合字符串
     * @param embedItemsViewHeadStr    控制显示的档案视图头部工作区Group_key集合字符串
     * @param headEmbedKeyListStr      头部百分比布局中实体标识字符串
     * @return                         是否已取消显示
     */
    private boolean dealShowForm(BeforeShowEmbedFormEvent event, String refFormNumber,
                                 String embedItemsViewMainStr, String embedItemsViewHeadStr, String headEmbedKeyListStr) {
        // Lists stay empty when their cache string is empty. An embed is treated as a head embed
        // when its ref form number appears among the head entity numbers, and as a main embed
        // otherwise.
        List<String> embedItemsViewList = new ArrayList<>();
        List<String> embedItemsHeadList = new ArrayList<>();
        // 头部百分比布局中的实体标识集合
        List<String> headEmbedKeyList = new ArrayList<>();
        if (!HRStringUtils.isEmpty(embedItemsViewMainStr)) {
            embedItemsViewList = SerializationUtils.fromJsonStringToList(embedItemsViewMainStr, String.class);
        }
        if (!HRStringUtils.isEmpty(embedItemsViewHeadStr)) {
            embedItemsHeadList = SerializationUtils.fromJsonStringToList(embedItemsViewHeadStr, String.class);
        }

        // 头部百分比布局中的实体标识集合
        if (!HRStringUtils.isEmpty(headEmbedKeyListStr)) {
            headEmbedKeyList = SerializationUtils.fromJsonStringToList(headEmbedKeyListStr, String.class);
        }

        // 如果是头部工作区
        if (headEmbedKeyList.contains(refFormNumber)) {
            // Head embeds are filtered only by whether the view has any head entries, not by
            // membership. With head entries [a], every head embed is shown.
            if (embedItemsHeadList.isEmpty()) {
                event.setCancel(true);
                return true;
            }
            // 主工作区
        } else {
            // A main embed is shown only when its ref form number is one of the view's main group
            // numbers. With main entries [x, y], an embed referencing z is cancelled.
            if (!embedItemsViewList.contains(refFormNumber)) {
                event.setCancel(true);
                return true;
            }
        }
        // False tells the caller the embed is still shown and may receive an anchor.
        return false;
    }
}
