/*
 * Extends the info-classify edit page for a person's basic information. In edit and view status
 * the data comes from the person-info service, and after binding the original avatar value is kept
 * in the page cache. Changing the birthday or the service start date recalculates age or service
 * length at once. Before any operation the avatar is either generated from the name or, if
 * changed, checked by face detection. The birthday and service length are then validated, and any
 * failure cancels the operation.
 */
package kd.hr.hspm.formplugin.web.infoclassify.personinfo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.infoclassify.PersoninfoRepository;
import kd.hr.hspm.business.domian.service.infoclassify.IPersoninfoService;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.formplugin.infoclassify.InfoClassifyEditPlugin;

/**
 * @Description 信息分类(人员信息)编辑页扩展插件
 */
public class PersonInfoEditPlugin extends InfoClassifyEditPlugin {

  private final static Log LOGGER = LogFactory.getLog(PersonInfoEditPlugin.class);

  private final IPersoninfoService personinfoService = IPersoninfoService.getInstance();

  /**
   * 加载数据
   * @param args E
   */
  @Override
  public void loadData(LoadDataEventArgs args) {
    super.loadData(args);
    BillView view = (BillView)this.getView();
    // In edit and view status the framework's entity is replaced by the one the person-info
    // service builds for the same primary key, with its id set explicitly to that key; new records
    // keep the default load.
    if (view.getStatus() == OperationStatus.EDIT || view.getStatus() == OperationStatus.VIEW) {
        Long pkId = (Long) args.getPkId();
        DynamicObject personinfo = personinfoService.getPersoninfo(pkId);
      personinfo.set("id", pkId);
      args.setDataEntity(personinfo);
    }
  }

  @Override
  public void afterBindData(EventObject event) {
    DynamicObject dataEntity = getModel().getDataEntity();
    String headsculptureVal = dataEntity.getString("headsculpture");
    // The stored default avatar path is cleared from the field so it shows as empty.
    if ("/images/pc/emotion/default_person_82_82.png".equals(headsculptureVal)) {
      getModel().setValue("headsculpture", null);
    }
    // The raw stored value, default path included, is cached so beforeDoOperation can tell whether
    // the avatar was changed.
    getView().getPageCache().put("headsculpture", headsculptureVal);
    super.afterBindData(event);
  }

  /* 字段值改变
   * @param e
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String key = e.getProperty().getName();
    if (HRStringUtils.equals(key, "birthday")) {
      Date birthday = (Date) getModel().getValue("birthday");
      Date midnight = HspmDateUtils.getMidnight();
      // A birthday equal to or later than the midnight value is rejected, and age is not
      // recalculated.
      if (birthday != null && !birthday.before(midnight)) { // 生日晚于当前时间
        this.getView().showErrorNotification(ResManager.loadKDString("出生日期应早于当前日期。", "PercreMobEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
        return;
      }
      BigDecimal age = HspmDateUtils.dateDiff(birthday);
      this.getModel().setValue("age", age);
      this.getView().updateView("age");
    } else if ("beginservicedate".equals(key)) {
      Date joinDate = (Date) getModel().getValue("beginservicedate");
      DynamicObject personDy = (DynamicObject) this.getModel().getValue("person");
      // Service length is the stored adjustment, when a record exists, plus the years from the
      // join date to now, rounded to the scale of servicelen in hrpi_pernontsprop; e.g. adjustment
      // 1.5 plus 3.25 years gives 4.75.
      DynamicObject perSerLenByPersonId = PersoninfoRepository.getInstance().getPerSerLenByPersonId(personDy.getLong("id"), "adjustworkage");
      if (perSerLenByPersonId != null) {
        BigDecimal adjustTime = perSerLenByPersonId.getBigDecimal("adjustworkage");
        BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), joinDate,
                BusinessUtils.getFieldScale("hrpi_pernontsprop","servicelen")));
        this.getModel().setValue("servicelen",serviceLen);
      } else {
        BigDecimal serviceLen = BusinessUtils.calcYearsDiff(new Date(), joinDate,
                BusinessUtils.getFieldScale("hrpi_pernontsprop","servicelen"));
        this.getModel().setValue("servicelen", serviceLen);
      }
    }

  }

  /**
   * 设置用户默认头像
   * @param dataEntity 单据数据包
   */
  private void setDefaultHeadPic(DynamicObject dataEntity) {
    // A generated avatar is set only when the entity has both fields, no avatar yet and a
    // non-empty name.
    if (!dataEntity.getDataEntityType().getProperties().containsKey("headsculpture")) {
      return;
    }
    if (!dataEntity.getDataEntityType().getProperties().containsKey("name")) {
      return;
    }

    if (HRStringUtils.isNotEmpty(dataEntity.getString("headsculpture"))) {
      return;
    }

    String name = dataEntity.getString("name");
    if (HRStringUtils.isEmpty(name)) {
      return;
    }

    String defaultImage = BusinessUtils.createAvatar(name);
    dataEntity.set("headsculpture", defaultImage);
  }

  /**
   * 操作前校验头像、出生日期和社会工龄
   *
   * @param args E
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      FormOperate operate = (FormOperate) args.getSource();
      // Every operation run through this form carries the pageoperation variable set to 1.
      operate.getOption().setVariableValue("pageoperation", "1");

      DynamicObject dataEntity = getModel().getDataEntity();
      String headsculptureVal = dataEntity.getString("headsculpture");
      // An empty avatar gets one generated from the name; a non-empty one is face-checked only
      // when it differs from the value cached in afterBindData and OCR is on.
      if(HRStringUtils.isEmpty(headsculptureVal)) {
        setDefaultHeadPic(dataEntity);
      } else {
        String errMsg = ResManager.loadKDString("人脸识别失败，无法修改头像。",
            "HeadDrawPlugin_0", "hr-hspm-formplugin", new Object[0]);
        try {
          String oldHeadPic = getView().getPageCache().get("headsculpture");
          if (!headsculptureVal.equals(oldHeadPic) && HpfsParamUtil.isOpenOcr()) {
            getView().showLoading(new LocaleString(
                ResManager.loadKDString("OCR人脸识别中，请稍候。",
                    "HeadDrawPlugin_6", "hr-hspm-formplugin", new Object[0])));
            AlgoResultData data =
                IHspmOcrService.getInstance().detectFaceImage(headsculptureVal);
            LOGGER.info("PersonInfoEditPlugin#beforeDoOperation algoResultData: {}", data);
            // A rejection clears the avatar, hides the mask and cancels the operation; face_number
            // in the result map must be exactly 1, so zero or several faces also fail.
            if (data == null || data.getErrorCode() != 0 || data.getData() == null) {
              this.getView().showErrorNotification(ResManager.loadKDString("人脸识别失败，无法修改头像。",
                  "HeadDrawPlugin_0", "hr-hspm-formplugin", new Object[0]));
              this.getModel().setValue("headsculpture", null);
              // 隐藏前端进度条
              this.getView().hideLoading();
              args.setCancel(true);
              return;
            } else {
              if (!"1".equals(((Map)data.getData()).get("face_number").toString())) {
                this
                        .getView()
                        .showErrorNotification(
                                ResManager.loadKDString(
                                        "图片必须包含单个人像。",
                                        "HeadDrawPlugin_1",
                                        "hr-hspm-formplugin",
                                        new Object[0]));
                this.getModel().setValue("headsculpture", null);
                // 隐藏前端进度条
                this.getView().hideLoading();
                args.setCancel(true);
                return;
              }
            }
            // 隐藏前端进度条
            this.getView().hideLoading();
          }
        } catch (Exception e) {
          // Any error during detection is handled like a rejection: the avatar is cleared and the
          // operation is cancelled.
          LOGGER.error(errMsg, e);
          this.getView().showErrorNotification(errMsg);
          // 隐藏前端进度条
          this.getView().hideLoading();
          this.getModel().setValue("headsculpture", null);
          args.setCancel(true);
        }
      }

      // The same birthday rule as in propertyChanged is enforced again, so an operation cannot go
      // through with a future birthday.
      Date birthday = (Date) getModel().getValue("birthday");
      Date midnight = HspmDateUtils.getMidnight();
      if (birthday != null && !birthday.before(midnight)) { // 生日晚于当前时间
        this.getView().showErrorNotification(ResManager.loadKDString("出生日期应早于当前日期。", "PercreMobEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
        args.setCancel(true);
        return;
      }
      Date joinDate = (Date) getModel().getValue("beginservicedate");
      DynamicObject personDy = (DynamicObject) this.getModel().getValue("person");
      // This check runs only when an adjustment record exists, using calcYearsDiff's default
      // scale; a negative total, e.g. adjustment -5 with 3 years of service, cancels the
      // operation.
      DynamicObject perSerLenByPersonId = PersoninfoRepository.getInstance().getPerSerLenByPersonId(personDy.getLong("id"), "adjustworkage");
      if (perSerLenByPersonId != null) {
        BigDecimal adjustTime = perSerLenByPersonId.getBigDecimal("adjustworkage");
        BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), joinDate));
        if (serviceLen.compareTo(BigDecimal.ZERO) < 0) { // 社会工龄为负数
          this.getView().showErrorNotification(ResManager.loadKDString("社会工龄为非负数。", "PerserlenDrawPlugin_12", "hr-hspm-formplugin", new Object[0]));
          args.setCancel(true);
          return;
        }
      }

      // Age is recomputed from the birthday just before the operation proceeds.
      BigDecimal age = HspmDateUtils.dateDiff(birthday);
      this.getModel().setValue("age", age);
  }
}
