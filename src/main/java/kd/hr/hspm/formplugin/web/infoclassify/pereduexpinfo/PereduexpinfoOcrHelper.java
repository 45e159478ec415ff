/*
 * Helps the education-experience forms use OCR on diploma and degree certificates. initOcrTipsFlex
 * decides which OCR tips area and add-certificate link are visible. It goes by the OCR switch, the
 * diploma template license, the person's status and the user's edit permission. setOCRValue maps
 * the certificate type to a recognition template, calls the OCR service with the uploaded image
 * and passes the typed result to the diploma or degree filler. The fillers pick the target model,
 * cache the certificate number for attachment and mobile pages, then copy text, base-data and date
 * values only into fields that the model actually has.
 */
package kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.hr.hspm.common.entity.ocr.DegreeResult;
import kd.hr.hspm.common.entity.ocr.EducationResult;
import kd.sdk.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;
import kd.sdk.hr.hspm.business.helper.BasedataHelper;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/**
 * <p>
 * Description: ocr插件辅助helper
 * </p>
 *
 */
public class PereduexpinfoOcrHelper {

  private static final Log LOGGER = LogFactory.getLog(PereduexpinfoOcrHelper.class);

  // 根据OCR开关、许可及编辑权限控制OCR提示区域的显示
  public void initOcrTipsFlex(IFormView view) {
    // The person id comes from the form's custom parameters; the HR service returns a map from
    // person id to a status flag, here for a list holding just that one id.
    Object personId = view.getFormShowParameter().getCustomParam("person");
    Map<Long, Boolean> personIdVsStatusMap = (Map<Long, Boolean>) HRMServiceHelper.invokeHRMPService(
        "hrpi",
        "IHRPIEmployeeService",
        "checkEmployeeStatus",
        new Object[]{Collections.singletonList(personId), "person"});
    // The fallback tips area starts hidden and is shown only when OCR is switched off or the
    // diploma template is not licensed, in which case it replaces the normal tips area.
    view.setVisible(false, "ocrtipshide");
    if (!HpfsParamUtil.isOpenOcr() || !HROcrValidateServiceHelper.checkOcrLicenseTemplateNumber(
        "OPM-Diploma")) {
      LOGGER.info("PereduexpinfoOcrHelper#initOcrTipsFlex checkOcrLicenseGroup is false.");
      view.setVisible(Boolean.FALSE, "ocrtips");
      view.setVisible(Boolean.TRUE, "ocrtipshide");
    } else {
      // The add-certificate link stays visible unless a person id is present, the service reports
      // false for it, and either info-classify editing is disallowed or the user lacks edit
      // permission.
      if (null != personId && !personIdVsStatusMap.get(personId) &&
          (!BusinessUtils.isAllowInfoClassifyEdit() || !validEditPerm(view))) {
        view.setVisible(Boolean.FALSE, "hrefaddcert");
      }
    }
  }

  /**
   * 返回当前用户是否有编辑权限
   */
  public static boolean validEditPerm(IFormView view) {
    // 入参
    long userId = RequestContext.get().getCurrUserId();
    String appId = view.getFormShowParameter().getAppId();
    String entityName = view.getModel().getDataEntityType().getName();
    String businessPermItem = "4715a0df000000ac"; // 编辑权限点
    // The given permission item is checked for the current user against the form's app id and the
    // entity name of the view's model.
    boolean hasPermission =
        PermissionServiceHelper.checkPermission(userId, appId, entityName, businessPermItem);
    return hasPermission;
  }

  /**
   * 调用算法服务，返回OCR识别结果，将文字填充到页面
   *
   * @param view             当前视图
   * @param educerttypeId    教育证明材料类型
   * @param uploadImageUrl   上传的图片地址
   */
  public void setOCRValue(IFormView view, long educerttypeId, String uploadImageUrl) {
    if (!HpfsParamUtil.isOpenOcr()) {
      LOGGER.info("PereduexpinfoOcrHelper#setOCRValue checkOcrLicenseGroup is false.");
      return;
    }
    // Only types 1010 and 1020 map to a recognition template; for example 1020 selects
    // OPM-CertificateOfDegree.
    String templateNumber = "";
    if (educerttypeId == 1010L) { // 文凭
      templateNumber = "OPM-Diploma";
    } else if (educerttypeId == 1020L) { // 学位
      templateNumber = "OPM-CertificateOfDegree";
    }
    // An empty template, which any other type produces, or an unlicensed one ends the call here
    // before the loading mask is shown.
    if (HRStringUtils.isEmpty(templateNumber) || !HROcrValidateServiceHelper.checkOcrLicenseTemplateNumber(templateNumber)) {
      return;
    }

    // The loading mask shown here is always removed in the finally block, including after the
    // early returns and after exceptions.
    view.showLoading(new LocaleString(ResManager.loadKDString("证件内容智能识别中，请稍候。"
        , "PereduexpinfoEditPlugin_2", "hr-hspm-formplugin", new Object[0])));
    try {
      LOGGER.info(String.format(
          "PereduexpinfoOcrHelper#setOCRValue url: %s", uploadImageUrl));
      AlgoResultData data = IHspmOcrService.getInstance().distinguishOcrImage(
          view.getEntityId(), templateNumber, uploadImageUrl);

      // A null result means the service gave nothing back; the notification is raised on the
      // parent view, whose pending actions are then sent along with this request.
      if (data == null) {
        view.getParentView().showErrorNotification(
            ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35",
                "hr-hspm-formplugin", new Object[0]));
        view.sendFormAction(view.getParentView());
        return;
      }
      LOGGER.info(String.format(
          "PereduexpinfoOcrHelper#setOCRValue data: %s", data));
      Object resultData = data.getData();
      // A non-zero error code shows the service's own description; otherwise the untyped payload
      // is converted through a JSON round trip into the result class that matches the type.
      if (data.getErrorCode() != 0) {
        view.getParentView().showErrorNotification(data.getDescription());
        view.sendFormAction(view.getParentView());
      } else if (educerttypeId == 1010L){ // 文凭
        EducationResult educationResult = SerializationUtils.fromJsonString(
            SerializationUtils.toJsonString(resultData), EducationResult.class);
        setEducationOCRValue(view, educationResult, educerttypeId);
      } else if (educerttypeId == 1020L){
        DegreeResult degreeResult = SerializationUtils.fromJsonString(
            SerializationUtils.toJsonString(resultData), DegreeResult.class);
        setDegreeOCRValue(view, degreeResult, educerttypeId);
      }
    } catch (Exception e) {
      view.getParentView().showErrorNotification(
          ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35",
              "hr-hspm-formplugin", new Object[0]));
      view.sendFormAction(view.getParentView());
      LOGGER.error("PereduexpinfoOcrHelper#setOCRValue error!", e);
    } finally {
      view.hideLoading();
    }
  }

  /**
   * Writes recognised degree data into the form. The certificate number goes to a key built from
   * prefix and type, e.g. number_1020, or number-1020 when the view's or parent's entity id ends
   * in pdg. School, education and degree are matched to base data. For the two attachment entities
   * the fields go to the parent view's model and the parent's actions are sent afterwards; the
   * mobile form writes its own model.
   */
  private void setDegreeOCRValue(IFormView view, DegreeResult degreeResult, long educerttypeId) {
    IDataModel targetModel = view.getModel();
    String number = "number_"; //存证信息控件key
    if (view.getEntityId().endsWith("pdg") || view.getParentView().getEntityId().endsWith("pdg")) {
     number = "number-";
    }
    String entityId = view.getEntityId();
    String formId = view.getFormShowParameter().getFormId();
    // Attachment pages and the mobile form also record the certificate number in a page cache
    // before the fields are set.
    if(entityId.equals("hspm_eduattach") || entityId.equals("hspm_reformeduattach") ||
        "hspm_pereduexp_fmob".equals(formId)) {
      if(!"hspm_pereduexp_fmob".equals(formId)) {
        targetModel = view.getParentView().getModel();
      }
      setEducationInfo(view, degreeResult.getDegreeCertificationId(), educerttypeId, entityId);
    }
    setOCRTextValue(targetModel, number + educerttypeId, degreeResult.getDegreeCertificationId()); // 学位证编号
    setOCRTextValue(targetModel, "major", degreeResult.getDiscipline()); // 专业
    isAuditBaseData(targetModel, "graduateschool", degreeResult.getSchool(), "hbss_college"); // 毕业院校
    isAuditBaseData(targetModel, "education", degreeResult.getEducation(), "hbss_diploma"); // 学历
    isAuditBaseData(targetModel, "degree", degreeResult.getDegree(), "hbss_degree"); // 学位
    if(view.getEntityId().equals("hspm_eduattach") || entityId.equals("hspm_reformeduattach")) {
      view.sendFormAction(view.getParentView());
    }
  }

  /**
   * Same flow as the degree variant, but for diplomas: it also fills school system and the
   * admission and graduation dates, and the number key uses type 1010, e.g. number_1010.
   */
  private void setEducationOCRValue(IFormView view, EducationResult educationResult,
      long educerttypeId) {
    IDataModel targetModel = view.getModel();
    String number = "number_"; //存证信息控件key
    if (view.getEntityId().endsWith("pdg") || view.getParentView().getEntityId().endsWith("pdg")) {
      number = "number-";
    }
    String entityId = view.getEntityId();
    String formId = view.getFormShowParameter().getFormId();
    if(entityId.equals("hspm_eduattach") || entityId.equals("hspm_reformeduattach") ||
        "hspm_pereduexp_fmob".equals(formId)) {
      if(!"hspm_pereduexp_fmob".equals(formId)) {
        targetModel = view.getParentView().getModel();
      }
      setEducationInfo(view, educationResult.getDiplomaId(), educerttypeId, entityId);
    }
    setOCRTextValue(targetModel, number + educerttypeId, educationResult.getDiplomaId()); // 毕业证编号
    setOCRTextValue(targetModel, "major", educationResult.getDiscipline()); // 专业
    isAuditBaseData(targetModel, "graduateschool", educationResult.getSchool(), "hbss_college"); // 毕业院校
    isAuditBaseData(targetModel, "education", educationResult.getEducation(), "hbss_diploma"); // 学历
    setOCRTextValue(targetModel, "schoolsystem", educationResult.getYears()); // 学制
    setOCRDateValue(targetModel, "admissiondate", educationResult.getStartYear()); // 入学日期
    setOCRDateValue(targetModel, "gradutiondate", educationResult.getEndYear()); // 毕业日期
    // Only the attachment entities edit the parent's model, so only they push the parent's actions
    // back.
    if(entityId.equals("hspm_eduattach") || entityId.equals("hspm_reformeduattach")) {
      view.sendFormAction(view.getParentView());
    }
  }

  /**
   * Caches {"number": value} as JSON under certtype_key plus the type, e.g. certtype_key1010. The
   * reform attachment stores it in the parent view's cache and the mobile form in its own;
   * hspm_eduattach stores nothing here.
   */
  private void setEducationInfo(IFormView view, String number, long educerttypeId, String entityId) {
    IPageCache pageCache = view.getParentView().getPageCache();
    String formId = view.getFormShowParameter().getFormId();
    if ("hspm_reformeduattach".equals(entityId) || "hspm_pereduexp_fmob".equals(formId)) {
      if ("hspm_pereduexp_fmob".equals(formId)) {
        pageCache = view.getPageCache();
      }
      Map<String, Object> cerTypeInfo = new HashMap<>(2);
      cerTypeInfo.put("number", number);
      pageCache.put("certtype_key" + educerttypeId, SerializationUtils.toJsonString(cerTypeInfo));
    }
  }

  /**
   * Fields missing from the model and empty OCR values are skipped, so recognition never blanks an
   * existing value.
   */
  private void setOCRTextValue(IDataModel targetModel, String key, String value) {
    if(isContainsField(targetModel, key) && HRStringUtils.isNotEmpty(value)) {
      targetModel.setValue(key, value);
    }
  }

  /**
   * Looks up an audited base-data record of entity formIdStr by the recognised name, such as a
   * college in hbss_college; if no record matches, the field keeps its current value.
   */
  private void isAuditBaseData(IDataModel targetModel, String key, String value, String formIdStr) {
    if (isContainsField(targetModel, key) && HRStringUtils.isNotEmpty(value)) {
      DynamicObject dynamicObject = BasedataHelper.getAuditBaseDataByName(formIdStr, value);
      if (dynamicObject != null) {
        targetModel.setValue(key, dynamicObject);
      }
    }
  }

  /**
   * Turns text such as 2015年9月 into a yyyy-MM date. With the default resource text, the year and
   * month markers become dashes, giving 2015-9-, so any trailing day text stays out of the month
   * part. A single-digit month is then padded to 2015-09, which parses as the first day of that
   * month.
   */
  private void setOCRDateValue(IDataModel targetModel, String key, String value) {
    try {
      if(isContainsField(targetModel, key) && HRStringUtils.isNotEmpty(value)) {
        String date = value.replace(ResManager.loadKDString("年", "EducationExpEditPlugin_1",
            "hr-hspm-formplugin", new Object[0]), "-")
            .replace(ResManager.loadKDString("月", "EducationExpEditPlugin_2",
                "hr-hspm-formplugin", new Object[0]), "-");
        // A value without the year marker yields a one-element array, so split[1] throws; that
        // exception is caught below and the field is left unchanged.
        String[] split = date.split("-");
        String month = split[1];
        if (Integer.parseInt(month) <= 9) {
          month = "0" + month;
        }
        String newDateStr = split[0] + "-" + month;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        Date newDate = null;
        try {
          newDate = format.parse(newDateStr);
        } catch (ParseException eve) {
          LOGGER.error("setOCRDateValueException", eve);
        }
        targetModel.setValue(key, newDate);
      }
    } catch (ArrayIndexOutOfBoundsException exp) {
      LOGGER.error("SetOCRDateValue===", exp);
    }
  }

  /**
   * Checks against all fields of the model's entity type, so every setter ignores a key absent
   * from this form's entity.
   */
  private boolean isContainsField(IDataModel targetModel, String key) {
    return targetModel.getDataEntityType().getAllFields().containsKey(key);
  }

}
