/*
 * Fills education form fields from an OCR reading of a certificate image. setOCRValue reads one
 * template chosen by the certificate type id, while setOCRValueForEdu tries both templates on the
 * same image. Each entry point first checks that OCR is switched on and licensed, shows a loading
 * mask, calls IHspmOcrService, and on success turns the returned data into EducationResult or
 * DegreeResult. setEducationOCRValue and setDegreeOCRValue decide which model receives each value,
 * and separate helpers write plain text, base-data matches found by name, and year-month dates,
 * each skipping fields the target model lacks.
 */
package kd.hr.hspm.formplugin.web.schedule.utils;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.ServiceFactory;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.hr.hspm.common.entity.ocr.DegreeResult;
import kd.hr.hspm.common.entity.ocr.EducationResult;
import kd.sdk.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;

public class EduOCRHelper {
    private static final Log LOGGER = LogFactory.getLog(EduOCRHelper.class);
    public static void setOCRValue(IFormView view,String educerttypeIdStr,String imgUrl) {
        if (!HpfsParamUtil.isOpenOcr()) {
            return;
        }

        String number = "";
        // Only the ids "1010" and "1020" lead to a reading. Any other id returns before the
        // loading mask or any service call, leaving the view unchanged.
        switch (educerttypeIdStr){
            case "1010":
                number = "OPM-Diploma";
                break;
            case "1020":
                number = "OPM-CertificateOfDegree";
                break;
            default:
                return;
        }
        // Recognition runs only when the chosen template number passes the license check;
        // otherwise the method returns with no notification.
        if (!HRStringUtils.isEmpty(number) && (HROcrValidateServiceHelper.checkOcrLicenseTemplateNumber(number))) {
        view.showLoading(new LocaleString(ResManager.loadKDString("证件内容智能识别中，请稍候。", "PereduexpinfoEditPlugin_2", "hr-hspm-formplugin")));
        try {
            AlgoResultData data = ((IHspmOcrService) ServiceFactory.getService(IHspmOcrService.class))
                    .distinguishOcrImage(view.getEntityId(), number, imgUrl);
            LOGGER.info("MBOCRData1=={}", SerializationUtils.toJsonString(data));
            LOGGER.info("imgUrl=={}", imgUrl);
            // A null result and a non-zero error code both end the method after one notification
            // and leave the form unchanged. The finally block still hides the mask.
            if (data == null) {
                view.showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35", "hr-hspm-formplugin"));
                return;
            } else if (data.getErrorCode() != 0) {
                view.showErrorNotification(data.getDescription());
                return;
            }
            LOGGER.info("expdata=={}", (Object) data.getData());
            // 识别的字段填入ocr中字段
            switch (educerttypeIdStr){
                case "1010":
                    // The data object is converted to JSON and back to get the typed result class
                    // that the field setter expects.
                    EducationResult educationResult = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()), EducationResult.class);
                    LOGGER.info("educationResult=={}", educationResult);
                    setEducationOCRValue(view,educationResult,educerttypeIdStr);
                    break;
                case "1020":
                    DegreeResult degreeResult = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()), DegreeResult.class);
                    LOGGER.info("degreeResult=={}", degreeResult);
                    setDegreeOCRValue(view,degreeResult,educerttypeIdStr);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            view.showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35", "hr-hspm-formplugin"));
            LOGGER.error("OcrHelper#setOCRValue error!", e);
        } finally {
            view.hideLoading();
        }
        }
    }
    public static void setOCRValueForEdu(IFormView view,String imgUrl) {
        if(!HpfsParamUtil.isOpenOcr()) {
            return;
        }
        // With no certificate type given, this path checks the license group as a whole rather
        // than a single template number.
        if(HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
            Map<String, String> ocrNumberVsCertTypeIdMap = Maps.newHashMapWithExpectedSize(2);
            ocrNumberVsCertTypeIdMap.put("OPM-Diploma","1010");
            ocrNumberVsCertTypeIdMap.put("OPM-CertificateOfDegree","1020");
            view.showLoading(new LocaleString(ResManager.loadKDString("证件内容智能识别中，请稍候。", "PereduexpinfoEditPlugin_2", "hr-hspm-formplugin")));
            try {
                boolean hasTips = false;
                Set<Map.Entry<String, String>> entries = ocrNumberVsCertTypeIdMap.entrySet();
                // HashMap iteration has no fixed order, so which template runs first is undefined.
                // If both succeed, fields written by both (major, graduateschool, education) end
                // up holding the later result.
                for (Map.Entry<String, String> entry : entries) {
                    String number = entry.getKey();
                    AlgoResultData data = ((IHspmOcrService) ServiceFactory.getService(IHspmOcrService.class))
                            .distinguishOcrImage(view.getEntityId(), number, imgUrl);
                    LOGGER.info("MBOCRData1=={}", SerializationUtils.toJsonString(data));
                    LOGGER.info("imgUrl=={}", imgUrl);
                    if (data == null) {
                        // hasTips limits the generic failure message to one showing even when both
                        // templates return null. A non-zero error code, by contrast, shows its own
                        // description on every pass.
                        if (!hasTips) {
                            hasTips = true;
                            view.showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35", "hr-hspm-formplugin"));
                        }
                    } else if (data.getErrorCode() != 0) {
                        view.showErrorNotification(data.getDescription());
                    } else {
                        LOGGER.info("expdata=={}", (Object) data.getData());
                        // 识别的字段填入ocr中字段
                        String educerttypeIdStr = entry.getValue();
                        switch (educerttypeIdStr) {
                            case "1010":
                                EducationResult educationResult = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()), EducationResult.class);
                                LOGGER.info("educationResult=={}", educationResult);
                                setEducationOCRValue(view, educationResult, educerttypeIdStr);
                                break;
                            case "1020":
                                DegreeResult degreeResult = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()), DegreeResult.class);
                                LOGGER.info("degreeResult=={}", degreeResult);
                                setDegreeOCRValue(view, degreeResult, educerttypeIdStr);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                view.showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35", "hr-hspm-formplugin"));
                LOGGER.error("OcrHelper#setOCRValue error!", e);
            } finally {
                view.hideLoading();
            }
        }
    }

    private static void setEducationOCRValue(IFormView view,EducationResult educationResult,String educerttypeStr) {
        // For these two entity ids, only the certificate number goes into this view's model. The
        // education fields go to the model two parent views up, so these forms must be opened at
        // least two levels below another view.
        if(view.getEntityId().equals("hspm_pereduexpcert_pref")
                ||view.getEntityId().equals("hspm_pereduexpcert")) {
            setOCRTextValue(view.getModel(), "number", educationResult.getDiplomaId());

            setOCRTextValue(view.getParentView().getParentView().getModel(), "major", educationResult.getDiscipline());
            isAuditBaseData(view.getParentView().getParentView().getModel(), "graduateschool", educationResult.getSchool(), "hbss_college");
            isAuditBaseData(view.getParentView().getParentView().getModel(), "education", educationResult.getEducation(), "hbss_diploma");
            setOCRTextValue(view.getParentView().getParentView().getModel(), "schoolsystem", educationResult.getYears());
            // Start and end years arrive as text and are turned into year-month dates by
            // setOCRDateValue.
            setOCRDateValue(view.getParentView().getParentView().getModel(), "admissiondate", educationResult.getStartYear());
            setOCRDateValue(view.getParentView().getParentView().getModel(), "gradutiondate", educationResult.getEndYear());
            // 通过send动作发送给父页面，来进行处理
           view.sendFormAction(view.getParentView().getParentView());
        }else {
            // For any other entity, every value goes into the current model and no form action is
            // sent.
            setOCRTextValue(view.getModel(), "major", educationResult.getDiscipline());
            isAuditBaseData(view.getModel(), "graduateschool", educationResult.getSchool(), "hbss_college");
            isAuditBaseData(view.getModel(), "education", educationResult.getEducation(), "hbss_diploma");
            setOCRTextValue(view.getModel(), "schoolsystem", educationResult.getYears());
            setOCRDateValue(view.getModel(), "admissiondate", educationResult.getStartYear());
            setOCRDateValue(view.getModel(), "gradutiondate", educationResult.getEndYear());
        }
    }
    /**
     * Unlike the diploma path, the degree path also fills "degree" from hbss_degree and writes no
     * school system or dates.
     */
    private static void setDegreeOCRValue(IFormView view,DegreeResult degreeResult,String educerttypeStr) {
        if(view.getEntityId().equals("hspm_pereduexpcert_pref")
                ||view.getEntityId().equals("hspm_pereduexpcert")) {
            setOCRTextValue(view.getModel(), "number", degreeResult.getDegreeCertificationId());
            setOCRTextValue(view.getParentView().getParentView().getModel(), "major", degreeResult.getDiscipline());
            isAuditBaseData(view.getParentView().getParentView().getModel(), "graduateschool", degreeResult.getSchool(), "hbss_college");
            isAuditBaseData(view.getParentView().getParentView().getModel(), "education", degreeResult.getEducation(), "hbss_diploma");
            isAuditBaseData(view.getParentView().getParentView().getModel(), "degree", degreeResult.getDegree(), "hbss_degree");
            // 通过send动作发送给父页面，来进行处理
            view.sendFormAction(view.getParentView().getParentView());
        }else {
            setOCRTextValue(view.getModel(), "major", degreeResult.getDiscipline());
            isAuditBaseData(view.getModel(), "graduateschool", degreeResult.getSchool(), "hbss_college");
            isAuditBaseData(view.getModel(), "education", degreeResult.getEducation(), "hbss_diploma");
            isAuditBaseData(view.getModel(), "degree", degreeResult.getDegree(), "hbss_degree");
        }

    }
    /**
     * The value is written as given, including null or empty text, which overwrites whatever the
     * field held.
     */
    private static void setOCRTextValue(IDataModel dataModel,String toField,String value) {
        if(isFieldExist(dataModel,toField)) {
            dataModel.setValue(toField, value);
        }
    }
    /**
     * When no enabled, audited record of formId has exactly this name, the field keeps its current
     * value.
     */
    private static void isAuditBaseData(IDataModel dataModel,String toField,String name,String formId) {
        if(isFieldExist(dataModel,toField)) {
            // 按名称查找已启用且已审核的基础资料，找到才赋值
            HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
            QFilter qFilter = new QFilter("name", "=", name).and("enable", "=", "1").and("status", "=", "C");
            DynamicObject dynamicObject = helper.loadDynamicObject(qFilter);
            if(dynamicObject!=null) {
                dataModel.setValue(toField, dynamicObject);
            }
        }
    }
    protected static boolean  isFieldExist(IDataModel dataModel, String key) {
        // The key is looked up among all fields of the model's entity type. This lets the same
        // setters serve forms that lack fields such as "number" or "degree".
        return dataModel.getDataEntityType().getAllFields().containsKey(key);
    }

    // 设置表单中的日期字段，定位到月
    private static void setOCRDateValue(IDataModel dataModel, String toField, String value) {
        try {
            if (isFieldExist(dataModel, toField) && value != null) {
                // With the localized markers loaded as 年 and 月, the text "2015年9月" becomes
                // "2015-9", splits into ["2015","9"], the month is padded to "09", and "2015-09"
                // parses to the first day of September 2015.
                String date = value.replace(ResManager.loadKDString("年", "EducationExpEditPlugin_1", "hr-hspm-formplugin"), "-").replace(ResManager.loadKDString("月", "EducationExpEditPlugin_2", "hr-hspm-formplugin"), "");
                String[] split = date.split("-");
                // Text without a year marker splits into a single part, so split[1] throws
                // ArrayIndexOutOfBoundsException. The outer catch handles it and the field is left
                // unset.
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
                    // A parse failure is only logged. newDate stays null, so the field below is
                    // set to null.
                    LOGGER.error("setOCRDateValueException", eve);
                }
                dataModel.setValue(toField, newDate);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exp) {
            LOGGER.error("SetOCRDateValue===", exp);
        }
    }
}
