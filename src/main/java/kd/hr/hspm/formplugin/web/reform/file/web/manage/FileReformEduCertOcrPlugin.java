/*
 * Manages a grid with one row per education certificate type, where each row takes a certificate
 * attachment that is then read by OCR and written back to a page cache. On bind, rows are created
 * for certificate types not yet attached, and a JSON map from 1-based row number to certificate
 * type id is saved under "idandindexmapstr". When an attachment field changes, the row's
 * attachment objects are cached by row number under ATTACHMAP. On mobile, OCR and write-back run
 * at once for that row. On PC they run for all rows when the form closes after btnok was clicked.
 * The "MOBILE" page-cache flag set during bind decides which path every later event takes.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ehcache.syncstatus.MemoryCacheSyncStatusMange;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.domian.repository.infoclassify.PereduexpinfoRepository;
import kd.hr.hspm.business.domian.service.infoclassify.IPereduexpinfoService;
import kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo.PereduexpcertDynHelper;
import kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo.PereduexpinfoOcrHelper;
import kd.sdk.hr.hspm.common.enums.PereduexpinfoFieldEnum;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;

public class FileReformEduCertOcrPlugin extends HRDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(FileReformEduCertOcrPlugin.class);

    /**
     * Page-cache key of a JSON map from 1-based row number (as a string) to the list of attachment
     * objects uploaded in that row.
     */
    private static final String ATTACHMAP = "attachmap";
    private final IPereduexpinfoService pereduexpinfoService = IPereduexpinfoService.getInstance();
    private static final String ATTACH_FILE_POSITION = "/download.do?path=";
    private static final String ATTACH_FILE_PATH_REG = "path=";
    private final PereduexpinfoOcrHelper pereduexpinfoOcrHelper = new PereduexpinfoOcrHelper();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = (Button)this.getControl("btnok");
        if (btnok != null) {
            btnok.addClickListener(this);
        }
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
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        if ("hspm_pereduexp_fmob".equals(formId)) {
            if (OperationStatus.VIEW.equals(formShowParameter.getStatus())) {
                return;
            }
            // Must be set before setMobileAttType and before any later event, because isMobile
            // only checks whether this flag is present.
            this.getPageCache().put("MOBILE", "1");
            // 初始化必填需要的缓存
            ManFileFormMobHelper.initAdvconapCert(this.getView());
            setMobileAttType();
        } else {
            String hasAttachEduCertType =
                    (String) formShowParameter.getCustomParam("hasReformAttachEducerttype");
            Set<String> eduCertTypeIdSet;
            if (HRStringUtils.isEmpty(hasAttachEduCertType)) {
                eduCertTypeIdSet = new HashSet(16);
            } else {
                eduCertTypeIdSet = (Set) SerializationUtils.fromJsonString(hasAttachEduCertType, Set.class);
            }
            setAttType(eduCertTypeIdSet);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String ok = this.getView().getPageCache().get("ok");
        if (HRStringUtils.isNotEmpty(ok) && !isMobile()) {
            boolean pageChange = fillIdentifyInfo("");
            if (pageChange) {
                this.getView().getParentView().getPageCache().put("uploadattach", "1");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (!HRStringUtils.equals(name, "attachmentfield")) {
            return;
        }
        String attachMapStr = this.getPageCache().get(ATTACHMAP);
        Map<String, Object> attachMap;
        if (HRStringUtils.isNotEmpty(attachMapStr)) {
            attachMap = (Map<String, Object>) SerializationUtils.fromJsonString(attachMapStr, Map.class);
        } else {
            attachMap = new HashMap(16);
        }
        // Only the first change in the change set is handled.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        DynamicObjectCollection attachDys = (DynamicObjectCollection)newValue;
        int rowIndex = changeData.getRowIndex();
        int index = rowIndex + 1;
        String key = String.valueOf(index);
        if (attachDys.size() > 0) {
            // Each element's "fbasedataid" object is cached. fillIdentifyInfo later reads these
            // entries back from JSON as maps with keys such as name, url, uid and description.
            List<DynamicObject> attachMapList = (List)attachDys.stream().map((attachDy) -> {
                return attachDy.getDynamicObject("fbasedataid");
            }).collect(Collectors.toList());
            attachMap.put(key, attachMapList);
        } else {
            attachMap.put(key, new ArrayList());
        }

        this.getPageCache().put(ATTACHMAP, SerializationUtils.toJsonString(attachMap));
        if (((MulBasedataDynamicObjectCollection)newValue).size() > 0) {
            DynamicObjectCollection entryentityNow = this.getModel().getEntryEntity("entryentity");
            DynamicObject row = (DynamicObject)entryentityNow.get(rowIndex);
            // On PC an upload stamps the current user's name and the time on the row, and a
            // cleared field blanks both. On mobile an upload marks the type as required and runs
            // OCR for this row only, while clearing removes the requirement.
            if (!this.isMobile()) {
                row.set("uploader", UserServiceHelper.getUserInfoByID(RequestContext.get().getCurrUserId()).get("name"));
                row.set("uploadtime", new Date());
                this.getView().updateView("entryentity");
            } else {
                this.chooseOrCancelCertType(key, "1");
                this.fillIdentifyInfo(key);
            }
        } else if (!this.isMobile()) {
            this.getModel().setValue("uploader", "", rowIndex);
            this.getModel().setValue("uploadtime", "", rowIndex);
        } else {
            this.chooseOrCancelCertType(key, "0");
        }
    }

    /**
     * 上传或取消上传
     */
    private void chooseOrCancelCertType(String rowIndex, String type) {
        String idAndIndexMapStr = (String)this.getPageCache().get("idandindexmapstr");
        if (HRStringUtils.isNotEmpty(idAndIndexMapStr)) {
            Map<String, String> attachIndexAndCerttypeIdMap = (Map)SerializationUtils.fromJsonString(idAndIndexMapStr, Map.class);
            String certType = (String)attachIndexAndCerttypeIdMap.get(rowIndex);
            if (HRStringUtils.isNotEmpty(certType)) {
                if ("1".equals(type)) {
                    this.putCacheAdvconapCert(certType);
                } else {
                    // 移除必填
                    ManFileFormMobHelper.removeAdvconapCert(this.getView(), certType, "1");
                }
            }

        }
    }


    /**
     *
     * @param key 为空时处理所有行，否则只处理该序号的行
     */
    private boolean fillIdentifyInfo(String key) {
        boolean pageChange = false;
        String attachMapStr = (String)this.getPageCache().get(ATTACHMAP);
        String idAndIndexMapStr = (String)this.getPageCache().get("idandindexmapstr");
        if (!HRStringUtils.isEmpty(idAndIndexMapStr) && !HRStringUtils.isEmpty(attachMapStr)) {
            DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
            Long pkId = (Long)dataEntity.getPkValue();
            Map<String, String> attachIndexAndCerttypeIdMap = (Map)SerializationUtils.fromJsonString(idAndIndexMapStr, Map.class);
            Map<String, List<Map<String, Object>>> indexAttachFieldValue = (Map)SerializationUtils.fromJsonString(attachMapStr, Map.class);
            if (CollectionUtils.isEmpty(indexAttachFieldValue)) {
                return pageChange;
            }

            for(Map.Entry<String, String> entry : attachIndexAndCerttypeIdMap.entrySet()) {
                String index = entry.getKey();
                // A non-empty key restricts processing to that single row, which is how the mobile
                // upload path handles only the changed row.
                if (HRStringUtils.isNotEmpty(key) && !key.equals(index)) {
                    continue;
                }
                String educerttypeIdStr = entry.getValue();
                List<Map<String, Object>> attachmentMapList = (List)indexAttachFieldValue.get(index);
                if (CollectionUtils.isEmpty(attachmentMapList)) {
                    continue;
                }
                pageChange = true;
                LOGGER.info("FileReformEduCertOcrPlugin#closedCallBack_row.getPrimaryKeyValue: {}", educerttypeIdStr);
                // The type id is parsed from the cached string, so a non-numeric value throws here
                // before any work is done for the row.
                long educerttypeId = Long.parseLong(educerttypeIdStr);
                List<Map<String, Object>> attachments = this.buildAttachmentDataFromEdit(PereduexpinfoFieldEnum.HRPI_PEREDUEXPCERT.getFormKey(), attachmentMapList);
                // 2.尝试找到已经上传好的附件信息
                // 找到即证明不是首次上传
                DynamicObject pereduexpcertDy = pereduexpinfoService.getPereduexpcertIdByPereduexpIdAndCerttypeId(pkId, Long.parseLong(educerttypeIdStr));
                // A certificate record already exists for this education record and type, so its
                // id goes on the first attachment map as "billPkId". Later attachments in the list
                // get no "billPkId".
                if (!HRObjectUtils.isEmpty(pereduexpcertDy)) {
                    long pereducertId = pereduexpcertDy.getLong("id");
                    // 设置附件单据主键
                    attachments.get(0).put("billPkId", pereducertId);
                }
                // 3.携带  证书附件 调用识别接口
                pereduexpinfoOcrHelper.setOCRValue(this.getView(), educerttypeId, (String) attachments.get(0).get("url"));
                // 4.保存三段式附件
                this.setAttachmentField(educerttypeId, attachments);
                // 5.设置必填
                this.putCacheAdvconapCert(educerttypeIdStr);

            }
            return pageChange;
        } else {
            return pageChange;
        }
    }

    /**
     * Does nothing for an empty list. On mobile the attachments' uids are merged into the
     * "needremoveuid" set in this view's cache, and any error is only logged so write-back still
     * happens. On PC, attachment records with those uids are deleted at once through the helper.
     */
    private void setAttachmentField( Long certtypeId, List<Map<String, Object>> attachments) {
        if (!attachments.isEmpty()) {
            // 3.1 删除旧附件
            if (isMobile()) {
                try {
                    // 移动端记录需要删除的附件
                    Set<String> uid = attachments.stream().map(att -> (String)att.get("uid")).collect(Collectors.toSet());
                    String attachId = this.getPageCache().get("needremoveuid");
                    if (HRStringUtils.isNotEmpty(attachId)) {
                        Set<String> attachSet = (Set)SerializationUtils.fromJsonString(attachId, Set.class);
                        if (CollectionUtils.isEmpty(attachSet)) {
                            attachSet = new HashSet();
                        }
                        // 把这些移除掉
                        attachSet.addAll(uid);
                        this.getPageCache().put("needremoveuid", SerializationUtils.toJsonString(attachSet));
                    } else {
                        this.getPageCache().put("needremoveuid", SerializationUtils.toJsonString(uid));
                    }
                } catch (Exception ex) {
                   LOGGER.error("FileReformEduCertOcrPlugin#setAttachmentField#error", ex);
                }
            } else {
                Set<Object> uid = attachments.stream().map(att -> att.get("uid")).collect(Collectors.toSet());
                PereduexpcertDynHelper.BD_ATTACHMENT_HELPER.deleteByFilter(new QFilter[]{new QFilter("uid", "in", uid)});
            }
            // 3.2 回写到三段式附件中
            IPageCache pageCache;
            // The result goes to this view's cache on mobile and to the parent view's cache on PC.
            // For type 1001 the JSON is stored under "attach_key1001", and "1001" is added to the
            // "finish_cert_type" set.
            if (isMobile()) {
                pageCache = this.getView().getPageCache();
            } else {
                pageCache = this.getView().getParentView().getPageCache();
            }
            pageCache.put("attach_key" + certtypeId, SerializationUtils.toJsonString(attachments));
            String existType = pageCache.get("finish_cert_type");
            if (HRStringUtils.isNotEmpty(existType)) {
                Set<String> existIds = (Set)SerializationUtils.fromJsonString(existType, Set.class);
                existIds.add(String.valueOf(certtypeId));
                pageCache.put("finish_cert_type", SerializationUtils.toJsonString(existIds));
            } else {
                Set<String> ids = new HashSet(2);
                ids.add(String.valueOf(certtypeId));
                pageCache.put("finish_cert_type", SerializationUtils.toJsonString(ids));
            }
        }
    }

    /**
     * Only URLs containing "/download.do?path=" are converted; any other URL is returned
     * unchanged. The URL is decoded as UTF-8, and the text after the first "path=" is resolved to
     * a real path and streamed into the temp file cache with 2*60*60 = 7200 as its lifetime
     * argument. Any failure is rethrown as a KDException whose error code is this class's simple
     * name.
     */
    private String getAttachUrl(String url, String name) {
        LOGGER.info("FileReformEduCertOcrPlugin#getAttachUrl url: {}", url);
        if (url.contains("/download.do?path=")) {
            try {
                url = URLDecoder.decode(url, "utf-8");
                String path = url.split("path=")[1];
                LOGGER.info("FileReformEduCertOcrPlugin#getAttachUrl path: {}", path);
                String attach = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
                LOGGER.info("FileReformEduCertOcrPlugin#getAttachUrl attach: {}", attach);
                try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attach);
                     BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                    String saveUrl = CacheFactory.getCommonCacheFactory()
                            .getTempFileCache()
                            .saveAsFullUrl(name, bufferedInputStream, 2 * 60 * 60);
                    LOGGER.info("FileReformEduCertOcrPlugin#saveUrl saveUrl: {}", saveUrl);
                    return saveUrl;
                }
            } catch (Exception exp) {
                throw new KDException(exp, new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()), new Object[0]);
            }
        }
        return url;
    }



    /**
     * 从编辑界面获取附件信息
     *
     * @param entityNum     实体编号
     * @param attachObjList 附件对象List
     * @return 文件数据list
     */
    private List<Map<String, Object>> buildAttachmentDataFromEdit(String entityNum,
            List<Map<String, Object>> attachObjList) {
        List<Map<String, Object>> attachDataList = new ArrayList(10);
        for (Map<String, Object> attachObj : attachObjList) {
            Map<String, Object> attachMap = new HashMap<>(16);
            attachMap.put("type", attachObj.get("type"));
            attachMap.put("description",
                    LocaleString.fromMap((LinkedHashMap) attachObj.get("description")).getLocaleValue());
            String name = LocaleString.fromMap((LinkedHashMap) attachObj.get("name")).getLocaleValue();
            attachMap.put("name", name);
            // 这里要转换路径
            String url =(String) attachObj.get("url");
            // 这里尝试将这个路径转换成需要的路径
            String saveUrl = getAttachUrl(url, name);
            attachMap.put("url", saveUrl);
            String uid = (String) attachObj.get("uid");
            if (HRStringUtils.isEmpty(uid)) {
                uid = MemoryCacheSyncStatusMange.getUid() + "";
            }
            attachMap.put("uid", uid);
            attachMap.put("size", attachObj.get("size"));
            // The fixed panel key, entity number, timestamp and "success" status fill out each map
            // in the form the write-back cache expects.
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
     * 添加必填证书类型到缓存
     *
     * @param educerttypeId 证书类型主键
     */
    private void putCacheAdvconapCert(String educerttypeId) {
        // Level ends up "1" on mobile and "2" on PC; the initial "1" is always overwritten.
        String level = "1";

        if (isMobile()) {
            level = "1";
        } else {
            level = "2";
        }
        // 添加必填
        ManFileFormMobHelper.putAdvconapCert(this.getView(), String.valueOf(educerttypeId), level);
    }

    /**
     * PC端设置证书类型分录
     * @param educerttypeIdSet 已有附件的证书类型主键
     */
    private void setAttType(Set<String> educerttypeIdSet) {
        // Loads enabled types with status "C", sorted by id, and leaves out the ids in the given
        // set. Those ids are parsed as longs, so a non-numeric id throws. With types 11 and 12,
        // two rows are created and the map becomes {"1":"11","2":"12"}.
        QFilter qFilter = new QFilter("enable", "=", "1").and("status", "=", "C");
        if (!CollectionUtils.isEmpty(educerttypeIdSet)) {
            qFilter.and("id", "not in", educerttypeIdSet.stream().map(Long::parseLong).collect(Collectors.toList()));
        }

        DynamicObject[] allCerttype = BusinessDataServiceHelper.load("hbss_educerttype", "id", qFilter.toArray(), "id");
        // When no type matches, no rows are added and "idandindexmapstr" is not written, so
        // fillIdentifyInfo later does nothing.
        if (allCerttype != null && allCerttype.length != 0) {
            // 序号：证书类型主键
            Map<String, String> certIdAndIndexMap = new HashMap(16);
            int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", allCerttype.length);

            for(int i = 0; i < rowIndex.length; ++i) {
                this.getModel().setValue("atttype", allCerttype[i], rowIndex[i]);
                certIdAndIndexMap.put(String.valueOf(i + 1), String.valueOf(allCerttype[i].getLong("id")));
            }

            this.getPageCache().put("idandindexmapstr", SerializationUtils.toJsonString(certIdAndIndexMap));
        } else {
            return;
        }
    }

    /**
     * 移动端设置证书类型分录
     */
    private void setMobileAttType() {
        // Builds the set of type ids that get no row. It starts from the types saved on this
        // record, which are only used when the record id is non-zero.
        this.getView().setVisible(true, new String[]{"ocrflexpanelap", "entryentity", "tipsflex"});
        Set<String> existEduCertTypeId = new HashSet(16);
        long pkId = (Long)this.getModel().getValue("id");
        DynamicObject[] deuCertTypeByEduId = PereduexpinfoRepository.getInstance().getCertTypeByEduId(pkId);
        if (pkId != 0 && HRArrayUtils.isNotEmpty(deuCertTypeByEduId)) {
            existEduCertTypeId = Arrays.stream(deuCertTypeByEduId)
                    .map(dy -> dy.getString("certtype.id"))
                    .collect(Collectors.toSet());

        }

        // 拖拽上传后，缓存的过
        String cacheCertType = this.getPageCache().get("drawcertid");
        // A set cached by a previous bind replaces the saved types. That set holds every type that
        // received a row, so on a rebind only types removed through "mobdelcertid" get a new row.
        if (HRStringUtils.isNotEmpty(cacheCertType)) {
            existEduCertTypeId = (Set) SerializationUtils.fromJsonString(cacheCertType, Set.class);
        }

        DynamicObject[] allCertTypeDys = PereduexpinfoRepository.getInstance().queryAllCerttype();
        if (HRArrayUtils.isEmpty(allCertTypeDys)) {
            return;
        }

        String addCertStr = this.getPageCache().get("mobaddcertid");
        // The add and delete markers are each used once and then removed, so a later bind does not
        // apply them again.
        if (HRStringUtils.isNotEmpty(addCertStr)) {
            existEduCertTypeId.add(addCertStr);
            this.getPageCache().remove("mobaddcertid");
        }

        String delCertStr = this.getPageCache().get("mobdelcertid");
        if (HRStringUtils.isNotEmpty(delCertStr)) {
            existEduCertTypeId.remove(delCertStr);
            this.getPageCache().remove("mobdelcertid");
        }

        String saveSuccess = this.getPageCache().get("saveandaddcert");
        // After "saveandaddcert" on a saved record, the set is reset to the saved types, which
        // discards the cached set and the add and delete adjustments above.
        if (HRStringUtils.isNotEmpty(saveSuccess)) {
            // 已有主键时，以已保存的证书类型为准
            if (pkId != 0) {
                existEduCertTypeId = Arrays.stream(deuCertTypeByEduId).map(dy -> dy.getString("certtype.id"))
                        .collect(Collectors.toSet());
            }
            this.getPageCache().remove("saveandaddcert");
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        // 序号：证书类型主键
        Map<String, String> idAndCertMap = new HashMap(16);
        Map<String, String> certAndIndexMap = new HashMap(16);
        // 添加到上传行
        LOGGER.warn("setMobileAttType_exist_{}", existEduCertTypeId);
        // Appends a row for each type not in the set and adds that type to the set.
        for (DynamicObject dy : allCertTypeDys) {
            String certType = dy.getString("id");
            if (!existEduCertTypeId.contains(certType)) {
                DynamicObject dynamicObject = entryEntity.addNew();
                dynamicObject.set("attachmentname", dy.getLocaleString("name").getLocaleValue());
                dynamicObject.set("certtype", Long.parseLong(certType));
                existEduCertTypeId.add(certType);
            }
        }
        // 移除新增证书类型对应的行
        if (HRStringUtils.isNotEmpty(addCertStr)) {
            String certAndIndex = this.getPageCache().get("certandindex");
            if (HRStringUtils.isNotEmpty(certAndIndex)) {
                Map<String, String> certAndIndexCacheMap = (Map)SerializationUtils.fromJsonString(certAndIndex, Map.class);
                if (HRMapUtils.isNotEmpty(certAndIndexCacheMap)) {
                    String index = certAndIndexCacheMap.get(addCertStr);
                    if (HRStringUtils.isNotEmpty(index)) {
                        this.getView().getModel().deleteEntryRow("entryentity", Integer.parseInt(index));
                    }
                }
            }
        }
        // 按证书类型排序
        entryEntity.sort(Comparator.comparingLong(o -> o.getLong("certtype")));
        this.getView().getModel().updateEntryCache(entryEntity);
        // "idAndCertMap" maps 1-based row numbers and "certAndIndexMap" 0-based positions of all
        // sorted rows to and from their types.
        for (int i = 0; i < entryEntity.size(); i++) {
            String rowCertType = String.valueOf(entryEntity.get(i).getLong("certtype"));
            idAndCertMap.put(String.valueOf(i + 1), rowCertType);
            certAndIndexMap.put(rowCertType, String.valueOf(i));
        }
        LOGGER.warn("setMobileAttType_{}", idAndCertMap);
        // These three entries are what propertyChanged, chooseOrCancelCertType, fillIdentifyInfo
        // and the next bind read.
        this.getPageCache().put("idandindexmapstr", SerializationUtils.toJsonString(idAndCertMap));
        this.getPageCache().put("certandindex", SerializationUtils.toJsonString(certAndIndexMap));
        this.getPageCache().put("drawcertid", SerializationUtils.toJsonString(existEduCertTypeId));

    }

    /**
     * True only after beforeBindData's mobile branch has set the flag; PC forms and the mobile
     * form in view status return false.
     */
    private boolean isMobile() {
        String flag = this.getPageCache().get("MOBILE");
        return HRStringUtils.isNotEmpty(flag);
    }

}
