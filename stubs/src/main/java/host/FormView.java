/*
 * The host stand-in's view of one opened form: its plug-ins, its model, controls made on demand
 * by key (ignoring case), a page cache and its show parameter. It runs the lifecycle, fires the
 * plug-ins' events and prints every effect.
 */
package host;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.MobileBillView;

public class FormView extends MobileBillView implements IClientViewProxy {
    private final String pageId;
    private final String formId;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    /** Keys of the labels that the plug-ins drew at load: their controls are labels, unless the form defines them. */
    private final List<String> drawnLabels = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, String> bigObjects = new HashMap<>();
    private Object returnData;

    FormView(String pageId, String formId, String entity, FormShowParameter parameter, FormView parent) {
        this.pageId = pageId;
        this.formId = formId;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new DataModel(this, entity);
    }

    void add(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public String getFormId() {
        return formId;
    }

    /** Fires an event on every plug-in of this view, in registry order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    void start() {
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        fire(p -> p.preOpenForm(new PreOpenFormEventArgs(parameter)));
        if (parameter.getCaption() != null) {
            Host.get().print("caption " + parameter.getCaption());
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        metas.getItems().forEach(meta -> Host.get().print("control metadata " + Host.tree(meta)));
        metas.getItems().forEach(this::drawnLabels);
        loadData();
        bind();
        if (!(this instanceof ListView)) {
            showEmbeds();
        }
        shown();
    }

    /**
     * Shows the embedded forms of the form's definition ("embeds"), in order; where the definition
     * lays out panels ("containers"), only those the panels hold. A list of the form shows none.
     */
    private void showEmbeds() {
        JSONObject form = Metadata.of(formId);
        JSONObject panels = form == null ? null : form.getJSONObject("containers");
        for (JSONObject embed : form == null ? new ArrayList<JSONObject>() : Metadata.list(form, "embeds")) {
            if (panels == null || panels.values().stream().anyMatch(keys -> ((List<?>) keys).contains(embed.getString("key")))) {
                ((EmbedForm) getControl(embed.getString("key"))).showForm();
            }
        }
    }

    protected void bind() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /**
     * New data (afterCreateNewData), or for a pk loadData (a plug-in may hand in the entity),
     * else the row of the pk from the store, then afterLoadData.
     */
    protected void loadData() {
        if (parameter.getPkId() != null) {
            LoadDataEventArgs args = new LoadDataEventArgs(this, parameter.getPkId());
            fire(p -> p.loadData(args));
            model.load(parameter.getPkId(), args.getDataEntity());
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    protected void shown() {
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @SuppressWarnings("unchecked")
    private void drawnLabels(Map<String, Object> meta) {
        if ("Label".equals(meta.get("type"))) {
            drawnLabels.add(String.valueOf(meta.get("key")).toLowerCase(Locale.ROOT));
        }
        ((List<Map<String, Object>>) meta.getOrDefault("items", List.of())).forEach(this::drawnLabels);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                return args.getControl();
            }
            try {
                String named = Host.get().controlClass(formId, k, this instanceof ListView);
                Constructor<?> constructor = Class.forName(drawnLabels.contains(k) && named.equals(Control.class.getName())
                        ? Label.class.getName() : named).getDeclaredConstructor();
                Control control = (Control) constructor.newInstance();
                control.setKey(key);
                control.setView(this);
                return control;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make control " + key, e);
            }
        });
    }

    /**
     * This stub only prints the keys and the flag and changes no control state. The platform's
     * view shows or hides those controls on the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        Host.get().print("control " + String.join(",", keys) + " visible=" + visible);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        Host.get().print("status " + status);
    }

    /**
     * This stub only prints a line and sends nothing to a client. The platform's view pushes the
     * model's data to the client again.
     */
    @Override
    public void updateView() {
        Host.get().print("view updated");
    }

    @Override
    public void updateView(String key) {
        Host.get().print("view updated " + key);
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            controls.put(control.getKey().toLowerCase(Locale.ROOT), control);
            control.setView(this);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Host.get().print("control " + key + " metadata " + Host.tree(metadata));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return new HashMap<>(cache);
            }

            @Override
            public String getBigObject(String key) {
                return bigObjects.get(key);
            }

            @Override
            public void putBigObject(String key, String value) {
                bigObjects.put(key, value);
            }

            @Override
            public void removeBigObject(String key) {
                bigObjects.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.get().view(pageId);
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        Host.get().open(showParameter, this);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Host.get().print("control " + String.join(",", keys) + "[" + row + "] enable " + enable);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.get().print("notification error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Host.get().print("notification tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.get().print("notification success: " + message);
    }

    @Override
    public void showMessage(String message) {
        Host.get().print("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        if (listener == null) {
            showConfirm(message, options);
            return;
        }
        Host.get().confirm(listener.getCallBackId(), this, listener);
        Host.get().print("confirm " + listener.getCallBackId() + " " + options + ": " + message);
    }

    /**
     * The message type is ignored in this stub, while the platform's view uses it for the dialog
     * it shows.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Host.get().print("message: " + message + " | " + detail.replace("\n", " | "));
    }

    @Override
    public void showErrMessage(String message, String detail) {
        Host.get().print("message error: " + message.split("\n")[0] + " " + detail);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation (a cancel stops here), the operation itself (save writes the model's
     * entity to the store, delete removes it; the rest do nothing), then afterDoOperation. A save
     * leaves the data unchanged; a new form saved by "save" is in EDIT before afterDoOperation, one
     * saved by an operation its definition names a save (savehspm, saveandaddcert...) after it.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        AbstractOperate operate = "delete".equals(operateKey) ? new Delete(operateKey, option) : new Donothing(operateKey, option);
        if (this instanceof ListView) {
            operate.setListSelectedData(((ListView) this).getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            Host.get().print("operation " + operateKey + " cancelled");
            return result;
        }
        for (DynamicObject data : operationData(operate)) {
            Host.get().operate(operateKey, data, operate.getOption());
        }
        execute(operateKey);
        String kind = Host.get().operationType(formId, operateKey);
        if (kind.equals("save")) {
            model.setDataChanged(false);
        }
        if ("save".equals(operateKey) && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        // After a plug-in's cancel, this stub always reports success. The platform's operations
        // can also fail in validation or in the operation itself.
        result.setSuccess(true);
        if (kind.startsWith("save") && model.getDataEntity().getPkValue() != null) {
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
            result.getBillNos().put(model.getDataEntity().getPkValue(), String.valueOf(model.getDataEntity().getPkValue()));
        }
        if (!"{}".equals(operate.getOption().toString())) {
            Host.get().print("operation " + operateKey + " options " + operate.getOption());
        }
        Host.get().print("operation " + operateKey + " done");
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        if (kind.equals("save") && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        return result;
    }

    /** The data a server operation works on: the form's data (a list's: its chosen rows). */
    protected List<DynamicObject> operationData(AbstractOperate operate) {
        return Collections.singletonList(model.getDataEntity());
    }

    /**
     * save writes the model's entity; refresh reads it again from the store and binds; closeform
     * (e.g. "close" where the definition names it so) closes the view.
     */
    protected void execute(String operateKey) {
        operateKey = Host.get().operationType(formId, operateKey);
        if ("refresh".equals(operateKey)) {
            if (model.getDataEntity().getPkValue() != null && Host.get().store().get(Host.get().table(model.getDataEntity().getDataEntityType().getName()), model.getDataEntity().getPkValue()) != null) {
                model.load(model.getDataEntity().getPkValue(), null);
            }
            bind();
        } else if ("save".equals(operateKey)) {
            parameter.setPkId(Host.get().store().save(Host.get().table(model.getDataEntityType().getName()), model.getDataEntity()));
        } else if ("closeform".equals(operateKey)) {
            close();
        } else if ("delete".equals(operateKey) && model.getDataEntity().getPkValue() != null) {
            Host.get().store().delete(Host.get().table(model.getDataEntity().getDataEntityType().getName()), model.getDataEntity().getPkValue());
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * Closes this view unless a plug-in refuses in beforeClosed. Its CloseCallBack goes to the plug-in of the named class in the opener
     * view or, failing that, the nearest ancestor that has one.
     */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            Host.get().print("close " + formId + " page=" + pageId + " cancelled");
            return;
        }
        Host.get().closed(this);
        Host.get().print("closed " + formId + " page=" + pageId + (returnData == null ? "" : " returned " + returnData));
        if (parent instanceof ListView) {
            ((ListView) parent).billClosed(this);
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        for (FormView view = parent; callBack != null && view != null; view = view.parent) {
            for (AbstractFormPlugin plugin : view.plugins) {
                if (plugin.getClass().getName().equals(callBack.getClassName())) {
                    plugin.closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
                    return;
                }
            }
        }
    }

    @Override
    public void download(String url) {
        Host.get().print("download " + url);
    }

    @Override
    public void openUrl(String url) {
        Host.get().print("open url " + url);
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(enable);
        }
    }

    /** The view serves the client proxy (IClientViewProxy) itself. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // This stub gives null for any type the view does not implement. The platform's view also
        // hands out other services it holds.
        return type.isInstance(this) ? (T) this : null;
    }

    @Override
    public void addAction(String action, Object param) {
        Host.get().print("client action " + action + " " + (param instanceof Map ? JSON.toJSONString(param) : param));
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Host.get().print("client " + key + " " + methodName + " " + Arrays.toString(args));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        Host.get().print("client " + key + " " + property + " = " + value);
    }

    @Override
    public void showLoading(LocaleString text) {
        Host.get().print("loading: " + text);
    }

    @Override
    public void hideLoading() {
        Host.get().print("loading hidden");
    }

    /** Sends the actions queued on the view to the client: they were printed already. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void scrollIntoView(String key) {
        Host.get().print("control " + key + " scrolled into view");
    }

    @Override
    public void addClientCallBack(String actionId) {
        Host.get().print("client callback " + actionId + " on " + formId);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        Host.get().print("message box " + options + ": " + message);
    }

    /**
     * The confirm type is ignored in this stub, while the platform's view passes it to the client
     * dialog.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message + " (" + detail + ")", options, listener);
    }

    /** The show parameter is the page's own object here: nothing to keep. */
    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * The custom button names are ignored in this stub, while the platform's view shows them on
     * the dialog's buttons.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message + " (" + detail + ")", options, listener);
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    /** The runner's "show": status and data. */
    public void show() {
        Host.get().print("view " + formId + " page=" + pageId + " status=" + parameter.getStatus() + " data=" + model.getDataEntity());
    }
}
