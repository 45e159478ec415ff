/*
 * Stand-in for the host platform's IFormView: one opened form as its plug-ins see it. The host
 * stand-in's host.FormView implements it and prints every effect.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends FormShowParameter> T getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showMessage(String message, String detail, MessageTypes type);

    void showErrMessage(String message, String detail);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();

    void download(String url);

    void openUrl(String url);

    void setVisible(Boolean visible, String... keys);

    void setStatus(OperationStatus status);

    String getEntityId();

    OperationStatus getStatus();

    void updateView();

    /** Registers runtime controls (and their children) under their keys. */
    void createControlIndex(List<Control> controls);

    /** Redraws the control of the key from runtime metadata. */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    <T> T getService(Class<T> type);
    void sendFormAction(IFormView view);

    void showLoading(LocaleString text);

    void hideLoading();

    void scrollIntoView(String key);
    void addClientCallBack(String actionId);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    /** Keeps the show parameter (its custom params) as it is now for the page's later requests. */
    void cacheFormShowParameter();

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames);

    Object getReturnData();

    void setReturnData(Object data);
}
