/*
 * Runs the dialog where a user uploads certificate attachments for an education record, then
 * copies what was uploaded into the parent view when the dialog closes. beforeBindData fills the
 * entry grid with one row per certificate type that does not have an attachment yet. It stores a
 * map from row number to type id in this view's page cache. Each change to attachmentfield saves
 * that row's attachments under "attachmap" and stamps the uploader and time. Clicking btnok sets
 * an "ok" flag, and beforeClosed then takes one of two fill paths, chosen by the parent's entity
 * id. Both paths share state with the parent only through its page cache and its controls.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ehcache.syncstatus.MemoryCacheSyncStatusMange;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.domian.service.infoclassify.IPereduexpinfoService;
import kd.hr.hspm.formplugin.web.employee.formview.EduExpPCEditPlugin;
import kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo.PereduexpcertDynHelper;
import kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo.PereduexpinfoOcrHelper;
import kd.sdk.hr.hspm.common.enums.PereduexpinfoFieldEnum;

/**
 * <p>
 * 教育经历上传附件对话框
 */
public class EduAttachPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(EduAttachPlugin.class);
    private static final String PERCRETIPS = "percretips";
    private static final String FLEXPANEL_PEREDUEXPCERT = "flexpanel_pereduexpcert";
    /**
     * Only URLs that contain this download marker are copied into the temp file cache. The file
     * path is the text after ATTACH_FILE_PATH_REG.
     */
    private static final String ATTACH_FILE_POSITION = "/download.do?path=/";
    private static final String ATTACH_FILE_PATH_REG = "path=/";
    private final IPereduexpinfoService pereduexpinfoService = IPereduexpinfoService.getInstance();
    /**
     * Prefix of a flag key in the parent's page cache, set to "1" for each certificate type whose
     * attachment field this dialog filled.
     */
    private static final String PREFIX_EDITATTACHMENTFIELDSET = "editAttachmentFieldSet_";
    private final PereduexpinfoOcrHelper pereduexpinfoOcrHelper = new PereduexpinfoOcrHelper();
    /**
     * Name of the parent's show-parameter entry that holds the JSON list of certificate type ids
     * the parent form accepts; checkCerttype reads it.
     */
    private static final String PEREDUEXPCERT_TYPE_LIST  = "PEREDUEXPCERT_TYPE_LIST";
    /**
     * Parent page-cache key for the JSON list of type ids, kept as strings, that the non-DG path
     * has already shown.
     */
    private static final String SHOWIDSLIST  = "showidslist";
    /**
     * Key of a JSON map from 1-based row number to that row's attachment objects, kept in this
     * view's cache.
     */
    private static final String ATTACHMAP  = "attachmap";

    @Override
    public void registerListener(EventObject e) {
        // The click listener on btnok is needed so that beforeClick sees the confirm button and
        // can set the "ok" flag.
        super.registerListener(e);
        Button btnok = this.getControl("btnok");
        btnok.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The custom parameter arrives as a JSON set of id strings. An empty or missing parameter
        // gives an empty set, so every enabled type gets a row.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取已上传过证书类型和附件字段的证书的类型id
        String hasAttachEducerttype = (String) formShowParameter.getCustomParam("hasAttachEducerttype");
        Set<String> educerttypeIdSet = HRStringUtils.isEmpty(hasAttachEducerttype)? new HashSet<>():
                SerializationUtils.fromJsonString(hasAttachEducerttype, Set.class);
        setAttType(educerttypeIdSet);
        //控制上传状态
        String allowAttachSize = (String) formShowParameter.getCustomParam("allowAttachSize");
        LOGGER.info("allowAttachSize: {}" , allowAttachSize);
        // The grid's attachment limit is only changed when the parent passes allowAttachSize.
        // Integer.parseInt throws on text that is not a number.
        if (!HRStringUtils.isEmpty(allowAttachSize)) {
            AttachmentEdit attachmentEdit = this.getControl("attachmentfield");
            AttachmentProp attachmentProp = (AttachmentProp) attachmentEdit.getProperty();
            attachmentProp.setMaxAtmCount(Integer.parseInt(allowAttachSize));
            LOGGER.info("attachmentProp.getMaxAtmCount(): {}" , attachmentProp.getMaxAtmCount());
        }
    }

    /**
     * Loads the certificate types that pass the fixed enable/status filter, ordered by id, and
     * leaves out the ids passed in. It adds one entry row per type and sets its atttype. With
     * three types it stores {"1": id0, "2": id1, "3": id2} under idandindexmapstr.
     */
    private void setAttType(Set<String> educerttypeIdSet) {
        QFilter qFilter = new QFilter("enable", "=", "1").and("status", "=", "C");
        if (!CollectionUtils.isEmpty(educerttypeIdSet)) {
            // Each excluded id must parse as a long, otherwise Long::parseLong throws before the
            // query runs.
            qFilter.and("id", "not in", educerttypeIdSet.stream().map(Long::parseLong).collect(Collectors.toList()));
        }
        DynamicObject[] allCerttype = BusinessDataServiceHelper.load("hbss_educerttype",
                "id", qFilter.toArray(), "id");
        // With no types there are no rows and no idandindexmapstr entry, so both closing paths
        // return early without touching the parent.
        if (allCerttype == null || allCerttype.length == 0) {
            return;
        }
        //证书id和数据条目行号做映射
        Map<String, String> certIdAndIndexMap = new HashMap<>(16);
        int[] rowIndex = getModel().batchCreateNewEntryRow("entryentity", allCerttype.length);
        for (int i = 0; i < rowIndex.length; i++) {
            getModel().setValue("atttype", allCerttype[i], rowIndex[i]);
            // Keys are i + 1, the same 1-based form that propertyChanged uses (rowIndex + 1) for
            // attachmap. The two maps are joined by this key when the dialog closes.
            certIdAndIndexMap.put(String.valueOf(i + 1), String.valueOf(allCerttype[i].getLong("id")));
        }
        // Stored as JSON in the page cache so the closing paths can read the mapping back.
        this.getPageCache().put("idandindexmapstr", SerializationUtils.toJsonString(certIdAndIndexMap));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (!HRStringUtils.equals(name, "attachmentfield")) {
            return;
        }
        String attachMapStr = this.getPageCache().get(ATTACHMAP);
        //储存每行的附件
        Map<String, Object> attachMap =
                HRStringUtils.isNotEmpty(attachMapStr)?SerializationUtils.fromJsonString(attachMapStr, Map.class): new HashMap<>(16);
        // Only the first change in the set is handled. Its new value is the row's whole attachment
        // collection, not just the file that was added.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        DynamicObjectCollection attachDys = (DynamicObjectCollection)newValue;
        int rowIndex = changeData.getRowIndex();
        int index = rowIndex + 1;
        String key = String.valueOf(index);
        if (attachDys.size() > 0) {
            // Each attachment row's fbasedataid object is stored. After the JSON round trip the
            // closing paths read these back as maps with keys such as name, url, uid and size.
            List<DynamicObject> attachMapList = attachDys.stream().
                    map(attachDy -> attachDy.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            attachMap.put(key, attachMapList);
        } else {
            // An empty list overwrites the row's earlier attachments, so a row that was cleared is
            // skipped when the dialog closes.
            attachMap.put(key, new ArrayList<>());
        }
        //如果更换了附件，则更新上传人和时间信息
        if (((MulBasedataDynamicObjectCollection) newValue).size() > 0) {
            this.ifAttachChanged(changeData);
        } else {
            //如果删除了附件，则去掉上传人和时间信息
            this.getModel().setValue("uploader", "", rowIndex);
            this.getModel().setValue("uploadtime", "", rowIndex);
            // The "attaChanged-<row>" flag is set in this view's cache in both branches, here and
            // in ifAttachChanged.
            this.getView().getPageCache().put(("attaChanged-" + rowIndex), "1");
        }
        this.getPageCache().put(ATTACHMAP, SerializationUtils.toJsonString(attachMap));
    }

    /**
     * Writes the current user's name and the current time straight onto the entry row object
     * instead of going through getModel().setValue. updateView then redraws the grid so the new
     * values appear.
     */
    private void ifAttachChanged(ChangeData changeData) {
        // 改变附件行索引
        int rowIndex = changeData.getRowIndex();
        // 更换附件重新设置行
        DynamicObjectCollection entryentityNow = this.getModel().getEntryEntity("entryentity");
        DynamicObject row = (DynamicObject)entryentityNow.get(rowIndex);
        row.set("uploader", UserServiceHelper.getUserInfoByID(RequestContext.get().getCurrUserId()).get("name"));
        row.set("uploadtime", new Date());
        getView().getPageCache().put(("attaChanged-" + rowIndex), "1");
        // 刷新页面
        this.getView().updateView("entryentity");
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            this.getView().getPageCache().put("ok", "1");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // With "ok" set, the parent's entity id picks the fill path: the two listed entities use
        // dataDealForPageDG and every other parent uses dataDealForPagePDG. Without it, the
        // parent's attachmap is reset to an empty JSON object.
        String ok = this.getView().getPageCache().get("ok");
        if (HRStringUtils.isNotEmpty(ok)) {
            String entityId = this.getView().getParentView().getEntityId();
            if (entityId.equals("hspm_pereduexp_dg") || entityId.equals("hspm_pereduexpinfo")) {
                dataDealForPageDG();
            } else {
                dataDealForPagePDG();
            }
        } else {
            this.getView().getParentView().getPageCache().put(ATTACHMAP, SerializationUtils.toJsonString(new HashMap<>(16)));
        }
    }

    /**
     * Fills the parent's per-type attachment fields. Every type in the row map is first checked
     * against the parent's accepted list, and the method stops at the first type that is not
     * accepted. Then, for each row with attachments, it shows that type's tab, builds the
     * attachment values, links any existing certificate record and posts the values into the
     * att_<id> field. Finally it runs OCR on the first file.
     */
    private void dataDealForPageDG() {
        String attachMapStr = this.getPageCache().get(ATTACHMAP);
        String idAndIndexMapStr = this.getPageCache().get("idandindexmapstr");
        if (HRStringUtils.isEmpty(idAndIndexMapStr) || HRStringUtils.isEmpty(attachMapStr)) {
            return;
        }
        // 获取主表实体
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        // The primary key of the parent's data entity is used below to look up an existing
        // certificate record for each type.
        Long pkId = (Long) dataEntity.getPkValue();
        Map<String, String> attachIndexAndCerttypeIdMap = SerializationUtils.fromJsonString(idAndIndexMapStr, Map.class);
        Map<String, List<Map<String, Object>>> indexAttachMapList = SerializationUtils.fromJsonString(attachMapStr, Map.class);
        if (CollectionUtils.isEmpty(indexAttachMapList)) {
            return;
        }
        //检查证书类型对应是否存在
        for (Map.Entry<String, String> entry : attachIndexAndCerttypeIdMap.entrySet()) {
            String educerttypeIdStr = entry.getValue();
            long educerttypeId = Long.parseLong(educerttypeIdStr);
            if (!this.checkCerttype(educerttypeId)) {
                LOGGER.info("PereduexpinfoEditPlugin#closedCallBack CHOOSEEDUATTACH_CLOSECALLBACK educerttypeId has not flexAp: {}", educerttypeId);
                return;
            }
        }
        //设置证书信息
        for (Map.Entry<String, String> entry : attachIndexAndCerttypeIdMap.entrySet()) {
            // 当前行下标
            String index = entry.getKey();
            //证书类型Id主键
            String educerttypeIdStr = entry.getValue();
            // Rows with no stored attachments, or with an empty list after a delete, are skipped.
            List<Map<String, Object>> attachmentMapList = indexAttachMapList.get(index);
            if (CollectionUtils.isEmpty(attachmentMapList)) {
                continue;
            }
            LOGGER.info("PereduexpinfoEditPlugin#closedCallBack chooseEduattachCloseCallBack row.getPrimaryKeyValue: {}", educerttypeIdStr);
            long educerttypeId = Long.parseLong(educerttypeIdStr);
            //附件标签页显示
            if (!this.containsAdvconapCert(educerttypeId)) {
                //如果证书标签未显示则显示
                this.showAdvconap(educerttypeId);
                //将此证书位于已展示证书标签页的记录
                this.putAdvconapCert(educerttypeId);
                //隐藏提示信息
                this.getView().getParentView().setVisible(false, PERCRETIPS);
                //滚动到证书面板
                this.getView().getParentView().scrollIntoView(FLEXPANEL_PEREDUEXPCERT);
                // Sends the actions queued on the parent view during this request so the parent's
                // client shows the changes.
                this.getView().sendFormAction(this.getView().getParentView());
            }
            //获取附件字段集成员字段的值
            List<Map<String, Object>> attachments =
                    this.buildAttachmentDataFromEdit(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey(), attachmentMapList);
            //如果该证书类型已有记录，传递其billPkId
            DynamicObject pereduexpcertDy = pereduexpinfoService.getPereduexpcertIdByPereduexpIdAndCerttypeId(pkId,
                    Long.parseLong(educerttypeIdStr));
            // When the record already has a certificate of this type, its id is passed as billPkId
            // on the first attachment only.
            if (!HRObjectUtils.isEmpty(pereduexpcertDy)) {
                long pereducertId = pereduexpcertDy.getLong("id");
                attachments.get(0).put("billPkId", pereducertId);
            }
            this.getView().getParentView().getPageCache().put(PREFIX_EDITATTACHMENTFIELDSET + educerttypeId, "1");
            //回填附件字段值
            this.setAttachmentField(educerttypeId, attachments);
            // OCR uses the first attachment's URL. That is the temp-cache URL when the original
            // was a download URL.
            pereduexpinfoOcrHelper.setOCRValue(this.getView(), educerttypeId, (String) (attachments.get(0).get("url")));
        }
    }

    /**
     * Fills attachment panels on other parent forms. The panel key base comes from the parent's
     * "certAttachmentKey" cache entry, so each panel is "<key>-<typeId>". A type that is already
     * shown and still has attachments is skipped. Otherwise the old panel entries are removed and
     * the new list is rendered and cached. The type's certificate fields are made visible and the
     * id is added to the shown list, which is saved once after the loop.
     */
    private void dataDealForPagePDG() {
        String CERT_ATTACHMENT_KEY = "attachmentpanelap_std";
        //其他页面获取不同表单的证件附件keyid
        CERT_ATTACHMENT_KEY = this.getView().getParentView().getPageCache().get("certAttachmentKey");
        String idAndIndexMapStr = this.getPageCache().get("idandindexmapstr");
        if (HRStringUtils.isEmpty(idAndIndexMapStr) || HRStringUtils.isEmpty(this.getPageCache().get(ATTACHMAP))) {
            return;
        }
        Map<String, String> attachIndexAndCerttypeIdMap = SerializationUtils.fromJsonString(idAndIndexMapStr, Map.class);
        Map<String, List<Map<String, Object>>> indexAttachMap = SerializationUtils.fromJsonString(this.getPageCache().get(ATTACHMAP), Map.class);
        if (CollectionUtils.isEmpty(indexAttachMap)) {
            return;
        }
        List<String> showIdsList = this.getShowIdsList();
        for (Map.Entry<String, String> entry : attachIndexAndCerttypeIdMap.entrySet()) {
            // 当前下标
            String index = entry.getKey();
            // 证书id
            String educerttypeIdStr = entry.getValue();
            List<Map<String, Object>> attachmentMapList = indexAttachMap.get(index);
            if (CollectionUtils.isEmpty(attachmentMapList)) {
                continue;
            }
            LOGGER.info("EduExpPCEditPlugin#closedCallBack chooseEduattachCloseCallBack row.getPrimaryKeyValue: {}", educerttypeIdStr);
            long educerttypeId = Long.parseLong(educerttypeIdStr);
            //附件标签页显示
            //如果对应证书未展示则直接新增，如果已展示且已有附件则跳过
            if (showIdsList.contains(String.valueOf(educerttypeId))) {
                LOGGER.info("EduExpPCEditPlugin#closedCallBack the educerttypeId is open: {}", educerttypeId);
                //已展示但附件已被删除时继续回填
                if (!this.notExistsAttachment(educerttypeId)) {
                    LOGGER.info("EduExpPCEditPlugin#closedCallBack the educerttypeId has saveAttachments: {}", educerttypeId);
                    continue;
                }
            }
            // The panel's previous attachments are read from the parent cache. The cast assumes
            // the parent has a control with the same key.
            String saveAttachments = this.getView().getParentView().getPageCache().get(CERT_ATTACHMENT_KEY + "-" + educerttypeId);
            AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getParentView().getControl(CERT_ATTACHMENT_KEY+ "-" + educerttypeId);
            //清空附件面板里的已有的附件
            if (HRStringUtils.isNotEmpty(saveAttachments)) {
                List<Map<String, Object>> saveAttachmentMapList = SerializationUtils.fromJsonString(saveAttachments, List.class);
                // Each previously saved attachment is removed from the panel so that only the new
                // list remains.
                saveAttachmentMapList.forEach(attachmentPanel::remove);
            }
            //获取附件字段集成员字段的值
            List<Map<String, Object>> attachments =
                    EduExpPCEditPlugin.AttachmentHelper.buildAttachmentDataFromEdit(this.getView().getParentView(),
                            "hspm_pereduexp_pdg", educerttypeId, attachmentMapList);
            //回填附件
            //这里渲染页面的附件面板组件的v值，并更新缓存数据
            IClientViewProxy proxy = (IClientViewProxy)attachmentPanel.getView().getService(IClientViewProxy.class);
            // Sets the panel's "v" property on the client directly. The cache write that follows
            // keeps notExistsAttachment and later removals in step with what is shown.
            proxy.setFieldProperty(attachmentPanel.getKey(), "v", attachments);
            this.getView().getParentView().getPageCache().put(CERT_ATTACHMENT_KEY + "-" + educerttypeId, SerializationUtils.toJsonString(attachments));
            this.getView().getParentView().getPageCache().put("isAttachChanged", "1");
            // This path feeds OCR the last attachment's URL, while the other path uses the first.
            String url = (String) (attachments.get(attachments.size() - 1).get("url"));
            pereduexpinfoOcrHelper.setOCRValue(this.getView(), educerttypeId, url);
            this.setValue("certtype-"+educerttypeId, educerttypeId);
            this.setCertFieldsVisible(true, String.valueOf(educerttypeId));
            this.getView().getParentView().setVisible(false, PERCRETIPS);
            this.getView().sendFormAction(this.getView().getParentView());
            // Adding the id here means a second row with the same type in this pass is checked
            // against the list just updated.
            showIdsList.add(String.valueOf(educerttypeId));
        }
        this.getView().getParentView().getPageCache().put(SHOWIDSLIST, SerializationUtils.toJsonString(showIdsList));
    }

    /**
     * Writes the value to the parent model only when its entity type declares the field, so parent
     * forms without certtype-<id> are left unchanged.
     */
    private void setValue(String field, Object value) {
        boolean isContains =this.getView().getParentView().getModel().getDataEntityType().getAllFields().containsKey(field);
        if (isContains) {
            this.getView().getParentView().getModel().setValue(field, value);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Returns true only when the parent's "advconap_" map has key "advconap_<id>" with the string
     * value "1".
     */
    private boolean containsAdvconapCert(Long educerttypeId) {
        Map<String, Object> advconapCertMap =
                SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("advconap_"), Map.class);
        return (advconapCertMap.containsKey("advconap_" + educerttypeId)
                && HRStringUtils.equals((String) advconapCertMap.get("advconap_" + educerttypeId), "1"));
    }

    private void showAdvconap(Long educerttypeId) {
        this.getView().getParentView().setVisible(true, "advconap_" + educerttypeId);
        this.getView().getParentView().updateView("advconap_" + educerttypeId);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Read-modify-write of the parent's "advconap_" JSON map, so marks from earlier types are
     * kept.
     */
    private void putAdvconapCert(Long educerttypeId) {
        Map<String, Object> advconapCertMap = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("advconap_"), Map.class);
        advconapCertMap.put("advconap_" + educerttypeId, "1");
        this.getView().getParentView().getPageCache().put("advconap_", SerializationUtils.toJsonString(advconapCertMap));
    }

    /**
     * Turns stored attachment maps into the entries an attachment field accepts. The locale maps
     * in name and description become the current-locale string. Download URLs are re-saved through
     * getAttachUrl. A uid is kept, or a new one is made when it is missing. Fixed panel, status
     * and entity values are added, and lastModified is set to now.
     */
    public List<Map<String, Object>> buildAttachmentDataFromEdit(String entityNum, List<Map<String, Object>> attachObjList) {
        List<Map<String, Object>> attachDataList = new ArrayList<>(10);

        for (Map<String, Object> attachObj : attachObjList) {
            Map<String, Object> attachMap = new HashMap<>(16);
            attachMap.put("type", attachObj.get("type"));
            attachMap.put("description", LocaleString
                    .fromMap((LinkedHashMap<String, String>)attachObj.get("description")).getLocaleValue());
            String name =
                    LocaleString.fromMap((LinkedHashMap<String, String>)attachObj.get("name")).getLocaleValue();
            attachMap.put("name", name);
            String url = (String) attachObj.get("url");
            String saveUrl = this.getAttachUrl(url, name);
            attachMap.put("url", saveUrl);
            String uid = (String) attachObj.get("uid");
            if (HRStringUtils.isEmpty(uid)) {
                // A new uid comes from MemoryCacheSyncStatusMange.getUid(), turned into a string.
                uid = MemoryCacheSyncStatusMange.getUid() + "";
            }
            attachMap.put("uid", uid);
            attachMap.put("size", attachObj.get("size"));
            attachMap.put("fattachmentpanel", "attachmentpanel");
            attachMap.put("entityNum", entityNum);
            attachMap.put("lastModified", System.currentTimeMillis());
            attachMap.put("status", "success");
            attachMap.put("client", null);
            attachDataList.add(attachMap);
        }

        return attachDataList;
    }

    /**
     * A URL without the download marker is returned unchanged. Otherwise it is URL-decoded and
     * split on "path=/", so ".../download.do?path=/x/y.pdf" yields "x/y.pdf". That path is
     * resolved to the real file path, and the file stream is saved to the temp file cache under
     * the display name, which gives a full URL.
     */
    private String getAttachUrl(String url, String name) {
        LOGGER.info("PereduexpinfoEditPlugin#getAttachUrl url: {}", url);
        String saveUrl;
        if (url.contains(ATTACH_FILE_POSITION)) {
            try {
                //1.解析出URL中的路径
                url = URLDecoder.decode(url, "utf-8");
                String path = url.split(ATTACH_FILE_PATH_REG)[1];
                LOGGER.info("PereduexpinfoEditPlugin#getAttachUrl path: {}", path);
                //2.从路径获取得完整路径名
                String attach =
                        FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
                LOGGER.info("PereduexpinfoEditPlugin#getAttachUrl attach: {}", attach);
                //3.获取到文件的inputStream
                try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attach);
                     BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {

                    //4.缓存文件流之后获取路径缓存
                    saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, bufferedInputStream,
                            60 * 120);
                }
                LOGGER.info("PereduexpinfoEditPlugin#saveUrl saveUrl: {}", saveUrl);
                return saveUrl;
            } catch (Exception exp) {
                // Any failure while decoding, resolving or reading is rethrown as a KDException
                // coded with this class's simple name. The exception's message is used as the
                // detail.
                throw new KDException(exp, new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
            }
        }
        return url;
    }

    /**
     * An empty list does nothing. Otherwise stored attachment records whose uid matches any entry
     * are deleted first. The list is then posted back to the parent's "att_<typeId>" control, but
     * only if that control exists.
     */
    private void setAttachmentField(Long certtypeId, List<Map<String, Object>> attachments) {
        if (!attachments.isEmpty()) {
            Set<Object> uid = attachments.stream().map(att -> att.get("uid"))
                    .collect(Collectors.toSet());
            PereduexpcertDynHelper.BD_ATTACHMENT_HELPER.deleteByFilter(new QFilter[] {new QFilter("uid", "in", uid)});
            AttachmentEdit attachmentEdit =
                    (AttachmentEdit)this.getView().getParentView().getControl("att_" + certtypeId);
            if (attachmentEdit == null) {
                return;
            }
            attachmentEdit.postBack(attachments, -1, -1);
        }
    }

    /**
     * Reads the parent's accepted type list from its show parameter. A missing list, or a list
     * without the id, gives false and shows an error notification asking the user to leave the
     * edit page and come back in.
     */
    private boolean checkCerttype(Long educerttypeId) {
        String pereduexpcerTypeListStr = (String)this.getView().getParentView().getFormShowParameter().getCustomParam(PEREDUEXPCERT_TYPE_LIST);
        boolean result;
        if (HRStringUtils.isEmpty(pereduexpcerTypeListStr)) {
            result = false;
        } else {
            List<Long> pereduexpcerTypeList = SerializationUtils.fromJsonStringToList(pereduexpcerTypeListStr, Long.class);
            result = pereduexpcerTypeList.contains(educerttypeId);
        }
        if (!result) {
            this.getView().showErrorNotification(ResManager.loadKDString("教育证件类型发生变更，请退出编辑页面后再次进入。",
                    "PereduexpinfoEditPlugin_5", "hr-hspm-formplugin"));
        }
        return result;
    }

    /**
     * Returns a fresh mutable list when the parent cache has no entry, so callers can add to it
     * before it is saved.
     */
    private List<String> getShowIdsList() {
        String idsListStr = this.getView().getParentView().getPageCache().get(SHOWIDSLIST);
        if (HRStringUtils.isNotEmpty(idsListStr)) {
            return SerializationUtils.fromJsonString(idsListStr, List.class);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Sets certtype-<suffix> to the suffix, or to null when hiding. It then toggles the row
     * containers shared by every type, followed by extra containers chosen by suffix. For example,
     * "1030" toggles only "containerflex_1030authcertnumber-1030". Suffixes with no case of their
     * own toggle the number container, the same as "1040" and "1050".
     */
    private void setCertFieldsVisible(Boolean isVisible, String suffix) {
        setValue("certtype-"+suffix, isVisible ? suffix : null);
        this.getView().getParentView().setVisible(isVisible, "linepanelbackcolor-" + suffix, "del_" + suffix,
                "linepanel-" + suffix, "label" + suffix, "containerflex_" + suffix,
                "containerflex_" + suffix + "description-" + suffix);
        this.getView().sendFormAction(this.getView().getParentView());
        switch (suffix) {
            case "1010":
            case "1020":
                this.getView().getParentView().setVisible(isVisible, "containerflex_" + suffix + "number-" + suffix,
                        "containerflex_" + suffix + "isauthenticated-" + suffix,
                        "containerflex_" + suffix + "authcertnumber-" + suffix);
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case "1030":
                this.getView().getParentView().setVisible(isVisible, "containerflex_" + suffix + "authcertnumber-" + suffix);
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case "1040":
            case "1050":
                this.getView().getParentView().setVisible(isVisible, "containerflex_" + suffix +
                        "number-" + suffix);
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            default:
                this.getView().getParentView().setVisible(isVisible, "containerflex_" + suffix + "number-" + suffix);
                this.getView().sendFormAction(this.getView().getParentView());
                break;
        }
    }

    /**
     * True when the parent cache has no saved attachment list for "<key>-<typeId>" or that list is
     * empty. The panel key base is again taken from "certAttachmentKey".
     */
    private boolean notExistsAttachment(Object educerttypeId) {
        String CERT_ATTACHMENT_KEY = "attachmentpanelap_std";
        //其他页面获取不同表单的证件附件keyid
        CERT_ATTACHMENT_KEY = this.getView().getParentView().getPageCache().get("certAttachmentKey");
        String attachments = this.getView().getParentView().getPageCache().get(CERT_ATTACHMENT_KEY + "-" + educerttypeId);
        if (HRStringUtils.isEmpty(attachments)) {
            return true;
        }
        List<Map<String, Object>> attachmentMapList = SerializationUtils.fromJsonString(attachments, List.class);
        return CollectionUtils.isEmpty(attachmentMapList);
    }
}
