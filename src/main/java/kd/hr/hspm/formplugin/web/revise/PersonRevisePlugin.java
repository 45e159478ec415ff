/*
 * Hosts a person's revision page for one entity. On bind, it reads entityname, employeeid,
 * ermanfileid and personid from the show parameters and loads the history versions. With no
 * versions, it shows the empty layout and opens a blank edit form under a freshly generated id.
 * Otherwise it picks a version, fills the version list control and opens that version for viewing.
 * Version switches arrive as changeselect custom events; an isediting flag in the page cache turns
 * a switch into a confirm, and its continue_change callback finishes the switch using the hisid
 * stashed under toChangeHisid. The reviseendandnotice operation is blocked while editing;
 * otherwise it receives the page parameters as operation variables.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.revise.PersonReviseService;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.business.repository.CommonQueryRepository;
import kd.sdk.hr.hspm.common.constants.PersonReviseConstants;

public class PersonRevisePlugin extends AbstractFormPlugin implements PersonReviseConstants {
    /**
     * These fields are filled in afterBindData from the show parameters, and confirmCallBack later
     * reads entityName to build its service.
     */
    String entityName;
    Long employeeId;
    Long ermanFileId;
    Long personId;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册事件
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化参数，字段等数据
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
        // 如果取出为null，将值改为0L。
        Object employeeid = this.getView().getFormShowParameter().getCustomParam("employeeid");
        // Parsing through toString accepts the id as either Long or String, and a missing one
        // becomes 0L; ermanfileid below is cast directly and may stay null.
        employeeId = employeeid == null ? 0L : Long.parseLong(employeeid.toString());
        ermanFileId = (Long) this.getView().getFormShowParameter().getCustomParam("ermanfileid");
        Object personid = this.getView().getFormShowParameter().getCustomParam("personid");
        personId = personid == null ? 0L : Long.parseLong(personid.toString());
        this.setTip();
        PersonReviseService personReviseService = new PersonReviseService(true, entityName);
        // This call differs from the later one only in the fifth argument, false here and true
        // there. This result decides the layout and the selection, while the second result feeds
        // the list control.
        DynamicObject[] hisVersions = personReviseService.getHisVersions(entityName, employeeId, ermanFileId, personId, false, false, true);
        // 是否到达无异动界面。
        if (hisVersions.length == 0) {
            showNoDataFlex(getView());
            String reviseEntityName = (String) this.getView().getFormShowParameter().getCustomParam("reviseentityname");
            ORM orm = ORM.create();
            Long newId = orm.genLongId(entityName);
            customParams.put("formSource", "nodatanewbo");
            personReviseService.openDetailEditRevise(String.valueOf(newId), reviseEntityName, getView(), customParams);
            personReviseService.customControlInitData(hisVersions, "", "", "updatelist", getView());
        } else {
            // 存在数据时，默认选中当前版本，否则选中第一个业务数据的最新版本
            showDataFlex(getView());
            // 存在数据时不再按无数据新增处理，查看的版本保留其自身的开始日期
            customParams.remove("formSource");
            // The boid of the first returned version is taken as the selected business object, so
            // sortDynList always gets at least that one version back.
            String selectedBoId = hisVersions[0].getString("boid");
            List<DynamicObject> curSelectBoDataList = sortDynList(hisVersions, selectedBoId);
            // Prefers a version whose iscurrentversion and datastatus are both 1. If none exists,
            // it falls back to the selected boid's version with the latest bsed, which is the
            // first one after the descending sort.
            DynamicObject curVersion = Arrays.stream(hisVersions).filter(item -> "1".equals(item.getString("iscurrentversion")) && "1".equals(item.getString("datastatus"))).findFirst().orElseGet(() -> curSelectBoDataList.get(0));
            // Concatenating with an empty string turns the long id into its decimal text, so 123
            // becomes "123".
            String selectedHisId = "" + curVersion.getLong("id");
            // 获取控件使用的数据
            hisVersions = personReviseService.getHisVersions(entityName, employeeId, ermanFileId, personId, false, true, true);
            personReviseService.customControlInitData(hisVersions, curVersion.getString("boid"), selectedHisId, "updatelist", getView());
            // The chosen id is stored in the parameters before they are passed to the view form.
            customParams.put("id", selectedHisId);
            // 打开选中的历史版本
            personReviseService.openDetailViewRevise(selectedHisId, (String) customParams.get("reviseentityname"), getView(), customParams);
        }
    }

    /**
     * 设置同步按钮的提示信息。
     */
    private void setTip() {
        String groupName = (String) this.getView().getFormShowParameter().getCustomParam("groupname");
        // String.format puts groupname in place of %s; a null groupname prints as the text null.
        String content = String.format(ResManager.loadKDString("%s修订完成后，若需要同步最新的信息至下游业务，请点击此按钮。",
                "PersonRevisePlugin_6", "hr-hspm-formplugin", new Object[]{}), groupName);
        Map<String, Object> props = new HashMap<>(16);
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(content));
        props.put("tips", tips);
        // The tip is attached to the metadata of the baritemap control under the key tips.
        getView().updateControlMetadata("baritemap", props);
    }

    /**
     * Keeps only the versions whose boid equals selectedBoId and orders them by bsed, newest
     * first, because o2 is compared to o1. Of two versions with bsed in consecutive months, the
     * later one ends up at index 0. A null bsed on o2 throws NullPointerException during the sort.
     */
    private List<DynamicObject> sortDynList(DynamicObject[] hisVersions, String selectedBoId) {
        List<DynamicObject> curSelectBoDataList = Arrays.stream(hisVersions).filter(version -> selectedBoId.equals(version.getString("boid"))).collect(Collectors.toList());
        Collections.sort(curSelectBoDataList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return o2.getDate("bsed").compareTo(o1.getDate("bsed"));
            }
        });
        return curSelectBoDataList;
    }

    /**
     * 配置新增异动
     *
     * @param customParams 异动传递的参数
     */
    private void setNewBoLabel(Map<String, Object> customParams) {
        // Sets the newbolabel caption to the localised add text, with groupname put in place of
        // %s.
        String groupName = (String) customParams.get("groupname");
        Label newBoLabel = (Label) this.getControl("newbolabel");
        String text = String.format(ResManager.loadKDString("新增%s", "PersonRevisePlugin_0", "hr-hspm-formplugin",
                new Object[]{}), groupName);
        newBoLabel.setText(text);
    }

    /**
     * Same pattern as setNewBoLabel, but it writes the localised no-data text into
     * nodataleftlabelap.
     */
    private void setNoDataLeftLabel(Map<String, Object> customParams) {
        String groupName = (String) customParams.get("groupname");
        Label newBoLabel = (Label) this.getControl("nodataleftlabelap");
        String text = String.format(ResManager.loadKDString("暂无%s", "PersonRevisePlugin_5", "hr-hspm-formplugin",
                new Object[]{}), groupName);
        newBoLabel.setText(text);
    }

    /**
     * Shows dataflex and hides both no-data parts; customcontrolfelx and revise_info keep whatever
     * visibility they had.
     */
    private void showDataFlex(IFormView view) {
        //存在异动数据
        view.setVisible(Boolean.TRUE, new String[]{"dataflex"});
        view.setVisible(Boolean.FALSE, new String[]{"nodataflex"});
        view.setVisible(Boolean.FALSE, new String[]{"nodataleftlabelap"});
    }

    /**
     * Switches to the new-record layout after a nodatanewbo operation and lets the service set up
     * the list control for a new entry named by groupname.
     */
    private void showNewDataFlex(IFormView view) {
        view.setVisible(Boolean.TRUE, new String[]{"customcontrolfelx"});
        view.setVisible(Boolean.FALSE, new String[]{"nodataleftlabelap"});
        view.setVisible(Boolean.TRUE, new String[]{"revise_info"});
        view.setVisible(Boolean.FALSE, new String[]{"nodataflex"});
        PersonReviseService personReviseService = new PersonReviseService();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        personReviseService.customControlNewBo(this.getView(), (String) customParams.get("groupname"));
    }

    private void showNoDataFlex(IFormView view) {
        //无异动数据
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object source = customParams.get("formSource");
        // 判断此人员是否已经不存在分录的数据，而且来源是此人主表数据
        if (Objects.nonNull(source) && HRStringUtils.equals((String) source, "nodata_from_ermafile")) {
            // 切换到新增异动
            customParams.put("revisetype", "newbo");
            customParams.remove("formSource");
            this.getView().cacheFormShowParameter();
            view.setVisible(Boolean.TRUE, new String[]{"customcontrolfelx"});
            view.setVisible(Boolean.FALSE, new String[]{"nodataleftlabelap"});
            view.setVisible(Boolean.TRUE, new String[]{"revise_info"});
            view.setVisible(Boolean.FALSE, new String[]{"nodataflex"});
            PersonReviseService personReviseService = new PersonReviseService();
            personReviseService.customControlNewBo(this.getView(), (String) customParams.get("groupname"));
        } else {
            //暂无数据 存在查看
            view.setVisible(Boolean.FALSE, new String[]{"customcontrolfelx"});
            view.setVisible(Boolean.TRUE, new String[]{"nodataleftlabelap"});
            view.setVisible(Boolean.FALSE, new String[]{"revise_info"});
            view.setVisible(Boolean.TRUE, new String[]{"nodataflex"});
            // 标记无数据页面已显示
            customParams.put("no_data_page_show", "1");
        }
        // Both labels are set in either branch, whichever layout is visible.
        setNoDataLeftLabel(customParams);
        // 设置新增异动label值
        setNewBoLabel(customParams);
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        // 若发生版本切换，取出此hisid的数据设置到页面中。
        if (HRStringUtils.equals(args.getKey(), "customcontrolap") && HRStringUtils.equals(args.getEventName(), "changeselect")) {
            // 拿到树控件的选中值
            Map<String, Object> paramsMap = (Map<String, Object>) JSONObject.parseObject(args.getEventArgs(), Map.class);
            if (paramsMap == null) {
                return;
            }
            String hisId = paramsMap.get("id").toString();
            String baseEntityName = (String) getView().getFormShowParameter().getCustomParams().get("entityname");
            DynamicObject curDyn = CommonQueryRepository.getInstance().queryDataByHisId(baseEntityName, Long
                    .valueOf(hisId));
            // The target hisid is stashed before the existence check, so confirmCallBack can
            // resume the switch after the user confirms.
            getPageCache().put("toChangeHisid", hisId);
            String isEditing = getPageCache().get("isediting");
            PersonReviseService reviseService = new PersonReviseService();
            // 左侧dynlist默认选中时，若所选中的版本数据已被其他人删除，则页面也不会知道，导致其页面数据不刷新。
            if (Objects.isNull(curDyn) || HRStringUtils.equals(curDyn.getString("datastatus"), "-2")) {
                getView().showErrorNotification(ResManager.loadKDString("数据不存在或已被删除，请刷新页面。",
                        "PersonRevisePlugin_4", "hr-hspm-formplugin", new Object[]{}));
                return;
            }
            // 如果pagecache中存在isediting标识,则此时弹框，对控件进行切换验证。
            if (HRStringUtils.equals(isEditing, "1")) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_change", this);
                String msg = MessageFormat.format(ResManager.loadKDString("检测到您正在编辑中，是否切换？{0}若切换，将丢失这些更改。", "PersonRevisePlugin_1", "hr-hspm-formplugin",
                        new Object[]{}), System.lineSeparator());
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
            } else {
                reviseService.customControlChangeSelect(hisId, this.getView());
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                reviseService.openDetailViewRevise(hisId, (String) customParams.get("reviseentityname"), getView(), customParams);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // On Yes, the stashed hisid and the isediting flag are cleared before switching, so the
        // next switch does not prompt again. On any other answer, customControlChangeSelect gets
        // null and no detail form is opened.
        if ("continue_change".equals(callBackId)) {
            PersonReviseService reviseService = new PersonReviseService(false, entityName);
            if (evt.getResult() == MessageBoxResult.Yes) {
                String hisId = this.getPageCache().get("toChangeHisid");
                this.getPageCache().remove("toChangeHisid");
                this.getPageCache().remove("isediting");
                reviseService.customControlChangeSelect(hisId, this.getView());
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                reviseService.openDetailViewRevise(hisId, (String) customParams.get("reviseentityname"), getView(), customParams);
            } else {
                reviseService.customControlChangeSelect(null, this.getView());
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        releasePageMutex();
    }

    /**
     * 结束并通知前校验是否有未保存的更改并传递参数；无数据新增时进行页面互斥控制。
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // reviseendandnotice is cancelled while isediting is 1. Otherwise the ids are re-read into
        // locals that shadow the fields and passed on as text, so a missing employeeid or personid
        // is sent as "0" and a missing ermanfileid as "null".
        if ("reviseendandnotice".equals(operateKey)) {
            String isEditing = getView().getPageCache().get("isediting");
            if (HRStringUtils.equals(isEditing, "1")) {
                getView().showErrorNotification(ResManager.loadKDString("检测到还有更改内容未保存，请先保存。", "PersonRevisePlugin_2", "hr-hspm-formplugin", new Object[]{}));
                args.setCancel(true);
            } else {
                // 将页面参数传递给操作
                String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
                Object employee = this.getView().getFormShowParameter().getCustomParam("employeeid");
                Long employeeId = employee == null ? 0L : Long.parseLong(employee.toString());
                Long ermanFileId = (Long) this.getView().getFormShowParameter().getCustomParam("ermanfileid");
                Object person = this.getView().getFormShowParameter().getCustomParam("personid");
                Long personId = person == null ? 0L : Long.parseLong(person.toString());
                String groupName = (String) this.getView().getFormShowParameter().getCustomParam("groupname");
                operate.getOption().setVariableValue("entityname", entityName);
                operate.getOption().setVariableValue("employeeid", String.valueOf(employeeId));
                operate.getOption().setVariableValue("ermanfileid", String.valueOf(ermanFileId));
                operate.getOption().setVariableValue("personid", String.valueOf(personId));
                operate.getOption().setVariableValue("groupname", groupName);
            }
        } else if ("nodatanewbo".equals(operateKey)) {
            // For nodatanewbo, a conflict on the mutex cancels the operation.
            if (!this.restrictPageMutex(args)) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs only when the mutex was taken (a conflict cancels the operation). It switches to the
        // new-record layout, marks formSource and revisetype, and opens an edit form under a newly
        // generated id of the base entity.
        if ("nodatanewbo".equals(operateKey)) {
            // 设置新增异动数据
            this.showNewDataFlex(this.getView());
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("formSource", "nodatanewbo");
            customParams.put("revisetype", "newbo");
            // 新增记录时无数据页面已不再显示，需加锁
            customParams.remove("no_data_page_show");
            String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
            String reviseEntityName = (String) this.getView().getFormShowParameter().getCustomParam("reviseentityname");
            PersonReviseService personReviseService = new PersonReviseService();
            ORM orm = ORM.create();
            Long newId = orm.genLongId(entityName);
            personReviseService.openDetailEditRevise(String.valueOf(newId), reviseEntityName, getView(), customParams);
        } else if ("reviseendandnotice".equals(operateKey)) {
            // After a successful notice, a fresh hrpi_reviserecord id is put into the show
            // parameters, and cacheFormShowParameter keeps it with the page's parameters.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
                this.getView().getFormShowParameter().getCustomParams().put("reviserecordid", reviseRecordId);
                this.getView().cacheFormShowParameter();
                getView().showSuccessNotification(ResManager.loadKDString("消息发送成功", "PersonRevisePlugin_3", "hr-hspm-formplugin", new Object[]{}));
            }
        }
    }

    /**
     * 关闭前刷新父页面
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Refreshes the parent and sends the pending form actions to it before this page closes;
        // the close is never cancelled here.
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        parentView.updateView();
        view.sendFormAction(parentView);
    }

    /**
     * 互斥控制，存在互斥时提示并返回false。
     */
    private boolean restrictPageMutex(BeforeDoOperationEventArgs args) {
        // A non-empty message from doMutex means a conflict: it is shown as a tip and false is
        // returned. Otherwise isLockPage is set to 1 in this page's cache and true is returned.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String reviseEntityName = (String) customParams.get("reviseentityname");
        Object personid = customParams.get("personid");
        Long personId = personid == null ? 0L : Long.parseLong(personid.toString());
        String errMsg = PersonReviseHelper.doMutex(args, personId, reviseEntityName);
        if (HRStringUtils.isNotEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            return false;
        }
        getView().getPageCache().put("isLockPage", "1");
        return true;
    }

    private void releasePageMutex() {
        // Releases the mutex for new-record pages, or when isLockPage is 1 in this page's cache.
        // The flag is then removed from the parent view's cache, not this one, and personid is
        // parsed from its text form here.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String isLockPageId = this.getView().getPageCache().get("isLockPage");
        Boolean newFlag = "nodatanewbo".equals(customParams.get("formSource")) || "newbo".equals(customParams.get("revisetype"));
        if (newFlag || HRStringUtils.equals(isLockPageId, "1")) {
            String reviseEntityName = (String) customParams.get("reviseentityname");
            Object personid = customParams.get("personid");
            Long personId = personid == null ? 0L : Long.parseLong(personid.toString());
            PersonReviseHelper.releaseMutex(reviseEntityName, personId);
            getView().getParentView().getPageCache().remove("isLockPage");
        }
    }
}
