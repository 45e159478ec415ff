/*
 * Drives a mobile edit form for one certificate under an education experience. A new record shows
 * only the certtype picker; once a type is chosen, the fields listed for that type become visible,
 * further limited by the file-view template when one exists. The picker hides types already stored
 * under the same education experience or already added in this session. An upload can run OCR
 * keyed by the chosen type before the shared upload handling. After a successful save or delete,
 * the type id is written to the grandparent view's caches and that view is refreshed.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.infoclassify.PereduexpinfoRepository;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.formplugin.web.schedule.utils.EduOCRHelper;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class PerEduExpCertMobNewEditPlugin extends ManFileFormMobileCommonPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(PerEduExpCertMobNewEditPlugin.class);

    //定义不同认证方式需要展示哪些字段
    public static Map<Long,List<String>> certTypeIdVsFieldListMap =  Maps.newHashMapWithExpectedSize(16);

    static {
        // Keys are certtype ids and each value lists the field keys kept visible for that type;
        // setFieldVisibleForEduCert falls back to certtype and number for any id not listed here.
        certTypeIdVsFieldListMap.put(1010L, Arrays.asList("certtype","number","isauthenticated","authcertnumber"));
        certTypeIdVsFieldListMap.put(1020L, Arrays.asList("certtype","number","isauthenticated","authcertnumber"));
        certTypeIdVsFieldListMap.put(1030L, Arrays.asList("certtype","authcertnumber"));
        certTypeIdVsFieldListMap.put(1040L, Arrays.asList("certtype","number"));
        certTypeIdVsFieldListMap.put(1050L, Arrays.asList("certtype","number"));
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the certtype control is what makes beforeF7Select run; the
        // view must contain a control with that key.
        BasedataEdit certTypeBaseData = this.getView().getControl("certtype");
        certTypeBaseData.addBeforeF7SelectListener(this);

        //添加附件上传监听
        registerAttachPanelListener();
    }

    /**
     * 添加附件上传监听
     */
    protected void registerAttachPanelListener(){
        // Template fields take priority: only the first attachment-typed template field gets the
        // upload listener, and the view's attachment keys are used only when the template yields
        // no fields at all.
        List<DrawFormFieldDto> drawFormFields = getAllFieldList();
        if(!CollectionUtils.isEmpty(drawFormFields)) {
            Optional<DrawFormFieldDto> attFiled = drawFormFields.stream().filter(dto -> ATTACHMENT_PROP.equals(dto.getClassSimpleName())).findFirst();
            if(!attFiled.isPresent()){
                return;
            }
            AttachmentPanel attachmentpanel = (AttachmentPanel)this.getControl(attFiled.get().getField());
            if (attachmentpanel != null) {
                attachmentpanel.addUploadListener(this);
            }
        }else{
            List <String> attachmentKeyList = ManFileFormMobHelper.getAttachmentKeyList(this.getView());
            for (String attachmentKey : attachmentKeyList) {
                AttachmentPanel attachmentpanel = (AttachmentPanel) this.getControl(attachmentKey);
                if (attachmentpanel != null) {
                    attachmentpanel.addUploadListener(this);
                }
            }
        }
    }

    /**
     * 页面模板字段集合
     */
    public List<DrawFormFieldDto> getAllFieldList() {
        // tabList is loaded once from getTabList and reused on later calls; when the loaded map
        // has no groups, an empty list is returned.
        if (tabList == null || tabList.size() == 0) {
            tabList=getTabList();
        }
        List<DrawFormFieldDto> list = new ArrayList<>();
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        if (CollectionUtils.isEmpty(groups)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // Fields are flattened group by group, keeping the template's group order.
        groups.forEach(group -> list.addAll(formatFlexFields(group)));
        return list;
    }
    /**
     * Asks the IFileViewConfigService business service for the home page's fileview configuration
     * with employeeself set to "1". Returns the mainentry element whose pagenumber is
     * hspm_pereduexp_pref; a missing fileview, empty data or no matching element all give an empty
     * map.
     */
    protected Map<String, Object> getTabList(){
        Map<String, Object> hashMap = new HashMap();
        DynamicObject fileview = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("fileview");
        if (fileview == null) {
            return new HashMap<>();
        } else {
            Object pkValue = fileview.getPkValue();
            hashMap.put("configId", pkValue);
            hashMap.put("employeeself","1");
            Object invokeBizService = HRMServiceHelper.invokeBizService("hr", "hspm", "IFileViewConfigService", "getFileViewById", new Object[]{hashMap});
            HashMap<String, Object> data = (HashMap) ((HashMap) invokeBizService).get("data");
            if (data == null || data.size() == 0) {
                return new HashMap<>();
            }
            List<Map<String, Object>> mainentryList = (List<Map<String, Object>>) data.get("mainentry");
            String billFormId = null;
            if(this.getView() instanceof IMobileView) {
                billFormId = ((MobileBillView) this.getView()).getEntityId();
            }else{
                billFormId = this.getView().getEntityId();
            }
            String finalBillFormId = billFormId;
            Optional<Map<String, Object>> first = mainentryList.stream().filter(ag -> ag.get("pagenumber").equals("hspm_pereduexp_pref")).findFirst();
            if (!first.isPresent()) {
                return new HashMap<>();
            }
            return first.get();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grandparent view's entity id links the new certificate to its education experience;
        // beforeF7Select later filters existing certificates by this link.
        long perEduExp = this.getView().getParentView().getParentView().getModel().getDataEntity().getLong("id");
        this.getModel().setValue("pereduexp",perEduExp);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // In ADDNEW status only certtype and no attachments are shown, because the visible fields
        // depend on the type. Otherwise certtype is disabled and the fields for the stored type
        // are shown.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        //如果时新增状态
        if (OperationStatus.ADDNEW.equals(status)) {
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            //只显示认证方式字段，隐藏其余字段
            properties.stream().forEach(prop -> {
                this.getView().setVisible("certtype".equals(prop.getName()), new String[]{prop.getName()});
            });
            //隐藏所有的附件
            List<String> attachmentKeyList = ManFileFormMobHelper.getAttachmentKeyList(this.getView());
            attachmentKeyList.stream().forEach(attachmentKey -> {this.getView().setVisible(Boolean.FALSE,new String[]{attachmentKey});});
        }else{
            this.getView().setEnable(Boolean.FALSE,new String[]{"certtype"});
            setFieldVisibleForEduCert(dataEntity);
        }
    }

    /**
     * 根据认证方式显示对应的字段（将不属于该认证方式的字段进行隐藏）
     */
    private void setFieldVisibleForEduCert(DynamicObject dataEntity){
        // With no type chosen the id reads as 0, which is not a key, so only certtype and number
        // apply. Example: id 1030 gives certtype and authcertnumber, so number and isauthenticated
        // are hidden.
        long certTypeId = dataEntity.getLong("certtype.id");
        List<String> fieldList = certTypeIdVsFieldListMap.getOrDefault(certTypeId, Arrays.asList("certtype","number"));
        String formId = this.getView().getFormShowParameter().getFormId();
        // An empty template map means no file-view template applies; every listed field is then
        // shown and every attachment is shown too.
        Map<String, Object> tabMap = ApprovalEntityUtils.getTabList(this.getView());
        if (CollectionUtils.isEmpty(tabMap)) {
            DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if(fieldList.contains(name)){
                    getView().setVisible(Boolean.TRUE,new String[]{name});
                }else{
                    getView().setVisible(Boolean.FALSE,new String[]{name});
                }
            }
            //附件字段全部显示
            List<String> attachmentKeyList = ManFileFormMobHelper.getAttachmentKeyList(this.getView());
            for (String attachmentKey : attachmentKeyList) {
                getView().setVisible(Boolean.TRUE,new String[]{attachmentKey});
            }
        } else {
            List<String> numberList = ManFileFormMobHelper.getSubPageFieldKeyByTabList(tabMap, formId);
            DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // With a template, a field must appear both in the template's sub-page keys and in
                // the type's list. For example, number is hidden for type 1030 even if the
                // template includes it.
                if(numberList.contains(name) && fieldList.contains(name)) {
                    getView().setVisible(Boolean.TRUE,new String[]{name});
                }else{
                    getView().setVisible(Boolean.FALSE,new String[]{name});
                }
            }
            //附件字段
            List<String> attachmentKeyList = ManFileFormMobHelper.getAttachmentKeyList(this.getView());
            for (String attachmentKey : attachmentKeyList) {
                // Attachments follow the template alone, not the type list. Each shown attachment
                // takes its label from its template entry through FileViewUtil.updateFieldName.
                if (!numberList.contains(attachmentKey)) {
                    getView().setVisible(Boolean.FALSE, new String[]{attachmentKey});
                } else {
                    getView().setVisible(Boolean.TRUE, new String[]{attachmentKey});
                    Map<String, Object> map = ManFileFormMobHelper.getFieldFromTabList(tabMap, attachmentKey);
                    FileViewUtil.updateFieldName(getView(), map, attachmentKey);
                }
            }
        }
    }

    @Override
    protected boolean isNeedSubClassControl(){
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // setMulViewParam runs on every property change, before the switch on the changed field.
        ManFileFormMobHelper.setMulViewParam(this.getView());

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "certtype":
                //根据认证方式显示对应的字段（将不属于该认证方式的字段进行隐藏）
                setFieldVisibleForEduCert(this.getModel().getDataEntity());
                break;
            default:
                break;
        }
    }

    /**
     * 选择证书类型前，过滤掉已存在的证书类型
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //查出教育经历下所有证书
        DynamicObject pereduexpDyn = (DynamicObject) this.getModel().getValue("pereduexp");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        // Only the certtype of each stored certificate under this education experience is read;
        // this needs pereduexp to be set, as afterCreateNewData does.
        DynamicObject[] certDynArr = helper.query("certtype", new QFilter[]{new QFilter("pereduexp", "=", pereduexpDyn.getLong("id"))});
        List<Long> certTypeIdList = Arrays.stream(certDynArr).map(certDyn -> certDyn.getLong("certtype.id")).collect(Collectors.toList());
        //查出本次操作新增的证书类型
        String hasAttachEducerttype = (String) this.getView().getFormShowParameter().getCustomParam("hasReformAttachEducerttype");
        // The custom parameter holds a JSON set of type id strings added earlier in this session.
        // Each is parsed with Long.parseLong, so a non-numeric entry throws NumberFormatException.
        Set<String> existTypeSet = HRStringUtils.isEmpty(hasAttachEducerttype) ? new HashSet<>() : SerializationUtils.fromJsonString(hasAttachEducerttype, Set.class);
        for (String existTypeId : existTypeSet) {
            certTypeIdList.add(Long.parseLong(existTypeId));
        }

        //过滤掉已存在的证书类型
        QFilter certIdFilter = new QFilter("id", "not in", certTypeIdList);
        // The "not in" filter removes both groups from the picker. Example: type 1010 stored and
        // type 1020 added this session leaves neither selectable.
        beforeF7SelectEvent.addCustomQFilter(certIdFilter);
    }

    @Override
    public void upload(UploadEvent evt) {
        super.upload(evt);

        // Only the URL of the first uploaded file is used for OCR.
        String url = (String) ((HashMap<?, ?>) evt.getUrls()[0]).get("url");
        //ocr识别
        if (HpfsParamUtil.isOpenOcr()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject certTypeDyn = dataEntity.getDynamicObject("certtype");
            if (Objects.nonNull(certTypeDyn)) {
                Long certTypeLong = this.getModel().getDataEntity().getLong("certtype.id");
                EduOCRHelper.setOCRValue(this.getView(), String.valueOf(certTypeLong), url);
            }
        }

        //上传附件处理
        defaultUploadAttachment(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operationResult != null && operationResult.isSuccess()) {
            // Both cache updates go to the grandparent view, the same page whose entity id became
            // pereduexp.
            IPageCache pageCache = this.getView().getParentView().getParentView().getPageCache();
            DynamicObject certtype = this.getModel().getDataEntity().getDynamicObject("certtype");
            // After a save, the type is recorded with marker "3" through putAdvconapCert and
            // stored as mobaddcertid; a save without a type records nothing.
            if ("savehspm".equals(operateKey)) {
                if (certtype!=null) {
                    long certTypeId = certtype.getLong("id");
                    //保存后将认证方式记录到缓存中
                    ManFileFormMobHelper.putAdvconapCert(getView(), String.valueOf(certTypeId), "3");
                    pageCache.put("mobaddcertid", String.valueOf(certTypeId));
                }
            }else if ("deletehspm".equals(operateKey)) {
                // The type is dropped from the cache only if the record is confirmed gone from the
                // database, so a delete that left the row keeps the cached type.
                long pkId = (long) this.getModel().getValue("id");
                DynamicObject[] existDbCertDys = PereduexpinfoRepository.getInstance().queryPereduexpcertById(Collections.singletonList(pkId));
                if (HRArrayUtils.isEmpty(existDbCertDys)) {
                    if (certtype!=null) {
                        //数据库中已不存在时，从缓存中移除该认证方式
                        ManFileFormMobHelper.removeAdvconapCert(getView(), certtype.getString("id"), "3");
                        pageCache.put("mobdelcertid", certtype.getString("id"));
                    }
                }
            }
            // The grandparent is refreshed and sent its pending actions so the cache changes above
            // appear on that page.
            this.getView().getParentView().getParentView().updateView();
            this.getView().sendFormAction(getView().getParentView().getParentView());
        }
    }

}
