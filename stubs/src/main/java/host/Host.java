/*
 * The host stand-in's engine: it plays the host platform's part for the plug-ins. It keeps the
 * store, the opened views, the pending confirms and the file folder, opens forms with their
 * plug-ins from the form registry (forms.properties) and prints every effect, one line each.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.TaskInfo;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class Host {
    private static Host current = new Host();

    private final Store store = new Store();
    private final List<String> printed = new ArrayList<>();
    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final Map<String, Object[]> confirms = new LinkedHashMap<>();
    private final Map<String, String> locks = new LinkedHashMap<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, TaskInfo> tasks = new LinkedHashMap<>();
    private final Set<String> watchedTasks = new HashSet<>();
    private final Properties forms = load("/forms.properties");
    private final Properties controls = load("/controls.properties");
    private final Properties entities = load("/entities.properties");
    private Path files;
    private int pages;

    public static Host get() {
        return current;
    }

    /** A fresh host: empty store, no views, user 1. */
    public static Host reset() {
        current = new Host();
        RequestContext.get().setCurrUserId(1L);
        return current;
    }

    private static Properties load(String resource) {
        Properties properties = new Properties();
        try (InputStream in = Host.class.getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public Store store() {
        return store;
    }

    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    public List<String> printed() {
        return printed;
    }

    /**
     * Runtime control metadata as a short tree: key(name)[children]; a control without children
     * shows its layout properties (colours, width...) as key(name){property=value, ...}.
     */
    @SuppressWarnings("unchecked")
    static String tree(Map<String, Object> meta) {
        String text = meta.get("key") + (meta.get("name") == null || meta.get("name").equals(meta.get("key")) ? "" : "(" + meta.get("name") + ")");
        List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("items");
        Map<String, Object> properties = new LinkedHashMap<>(meta);
        properties.keySet().removeAll(List.of("type", "key", "name", "items"));
        return items == null || items.isEmpty() ? text + (items != null || properties.isEmpty() ? "" : properties.toString())
                : text + items.stream().map(Host::tree).collect(java.util.stream.Collectors.joining(" ", "[", "]"));
    }

    /** The background tasks by id (the scheduler's state). */
    public Map<String, TaskInfo> tasks() {
        return tasks;
    }

    /** The tasks the client watches in the background. */
    public Set<String> watchedTasks() {
        return watchedTasks;
    }

    /** The view on top: the one opened last and not yet closed. */
    public FormView top() {
        return views.isEmpty() ? null : new ArrayList<>(views.values()).get(views.size() - 1);
    }

    /**
     * The view of the page, or the first form shown in a container whose key starts with the
     * text, comes on top (the runner's "focus", e.g. one of several embedded forms).
     */
    public void focus(String page) {
        FormView view = views.values().stream().filter(v -> v.getPageId().equals(page)
                || String.valueOf(v.getFormShowParameter().getOpenStyle().getTargetKey()).startsWith(page))
                .findFirst().orElseThrow(() -> new IllegalStateException("no open page " + page));
        views.remove(view.getPageId());
        views.put(view.getPageId(), view);
    }

    public FormView view(String pageId) {
        return views.get(pageId);
    }

    void closed(FormView view) {
        views.remove(view.getPageId());
    }

    /** A path in the file folder, a temporary folder made on first use. */
    public Path file(String path) {
        try {
            if (files == null) {
                files = Files.createTempDirectory("formhost");
            }
            return files.resolve(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The plug-in classes the registry names for the form id, comma-separated. */
    public String plugins(String formId) {
        return forms.getProperty(formId, "");
    }

    /** Registers a plug-in class under a form id for this host (the runner's "open CLASS"). */
    public void register(String formId, String pluginClass) {
        forms.setProperty(formId, pluginClass);
    }

    /** The fields of the entity's definition (entities.properties), comma-separated, or null. */
    public String entity(String name) {
        return entities.getProperty(name);
    }

    /**
     * The control class named for the key in controls.properties ("form.key", then "key"); else
     * by the form's definition: an embedded form, a panel ("containers"), a base-data picker, a
     * date editor or a field edit for a field of its data entity; else a plain control.
     */
    public String controlClass(String formId, String key) {
        String entity = dataEntity(formId);
        JSONObject field = Metadata.field(entity, key);
        String plain = field != null && ("basedata".equals(field.getString("type")) || "org".equals(field.getString("type"))) ? "kd.bos.form.field.BasedataEdit"
                : field != null && "mulbasedata".equals(field.getString("type")) ? "kd.bos.form.field.MulBasedataEdit"
                : field != null && "date".equals(field.getString("type")) ? "kd.bos.form.field.DateEdit"
                : MetadataServiceHelper.getDataEntityType(entity).getAllFields().containsKey(key) ? "kd.bos.form.field.FieldEdit" : "kd.bos.form.control.Control";
        JSONObject form = Metadata.of(formId);
        if (form != null && Metadata.list(form, "embeds").stream().anyMatch(e -> key.equalsIgnoreCase(e.getString("key")))) {
            plain = "kd.bos.form.control.embedform.EmbedForm";
        } else if (form != null && form.getJSONObject("containers") != null && form.getJSONObject("containers").containsKey(key)) {
            plain = "kd.bos.form.container.Container";
        }
        return controls.getProperty(formId + "." + key, controls.getProperty(key, plain));
    }

    /** The same for a form view: a list column named for a bill form's key belongs to its list only. */
    public String controlClass(String formId, String key, boolean list) {
        String named = controlClass(formId, key);
        return list || !named.startsWith("kd.bos.list.") ? named
                : MetadataServiceHelper.getDataEntityType(dataEntity(formId)).getAllFields().containsKey(key) ? "kd.bos.form.field.FieldEdit" : "kd.bos.form.control.Control";
    }

    /** The data entity of a form: the "entity" its definition names, else the form id. */
    public String dataEntity(String formId) {
        JSONObject form = Metadata.of(formId);
        return form != null && form.getString("entity") != null ? form.getString("entity") : formId;
    }

    /** The keys of the controls inside a container ("form.key.items", then "key.items"). */
    public String containerItems(String formId, String key) {
        return controls.getProperty(formId + "." + key + ".items", controls.getProperty(key + ".items", ""));
    }

    /** A setting of the run (the runner's "setting"): system parameters, permissions taken away; null when not set. */
    public String setting(String key) {
        return settings.get(key);
    }

    /** All settings of the run. */
    public Map<String, String> settings() {
        return settings;
    }

    public void setting(String key, String value) {
        settings.put(key, value);
    }

    /**
     * The kind of an operation of a form or entity: the "operations" map of its definition (or of
     * its data entity's) names it (e.g. "do_save": "save"); else the key is its own kind.
     */
    public String operationType(String formId, String operateKey) {
        for (String name : new String[]{formId, dataEntity(formId)}) {
            JSONObject definition = Metadata.of(name);
            if (definition != null && definition.getJSONObject("operations") != null && definition.getJSONObject("operations").containsKey(operateKey)) {
                return definition.getJSONObject("operations").getString(operateKey);
            }
        }
        return operateKey;
    }

    /** The store table of an entity: the "table" its definition names (a form over another entity's data), else itself. */
    public String table(String entity) {
        JSONObject definition = Metadata.of(entity);
        return definition == null || definition.getString("table") == null ? entity : definition.getString("table");
    }

    /**
     * The server side of a form operation: the method that forms.properties names for it
     * ("operation.KEY=class#method"), called with the form's data and the operation's option.
     */
    public void operate(String operateKey, DynamicObject data, OperateOption option) {
        String service = forms.getProperty("operation." + operateKey);
        if (service != null) {
            try {
                Class<?> type = Class.forName(service.split("#")[0]);
                type.getMethod(service.split("#")[1], DynamicObject.class, OperateOption.class)
                        .invoke(type.getDeclaredConstructor().newInstance(), data, option);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot run operation " + service, e);
            }
        }
    }

    /** Takes the lock on the key for the owner; false when another owner holds it. */
    public boolean lock(String key, String owner) {
        String holder = locks.putIfAbsent(key, owner);
        print("mutex " + key + (holder == null || holder.equals(owner) ? " taken by " + owner : " held by " + holder));
        return holder == null || holder.equals(owner);
    }

    /** Releases the lock on the key when the owner holds it. */
    public void unlock(String key, String owner) {
        if (locks.remove(key, owner)) {
            print("mutex " + key + " released by " + owner);
        }
    }

    /** Releases every lock of the owner. */
    public void release(String owner) {
        if (locks.values().removeIf(owner::equals)) {
            print("mutex released by " + owner);
        }
    }


    void confirm(String callBackId, FormView view, ConfirmCallBackListener listener) {
        confirms.put(callBackId, new Object[]{view, listener});
    }

    Object[] answer(String callBackId) {
        Object[] pending = confirms.remove(callBackId);
        if (pending == null) {
            throw new IllegalStateException("no confirm open with callback id " + callBackId);
        }
        return pending;
    }

    /**
     * Opens a form on top of the parent (null for the runner's own open): a list for a
     * ListShowParameter, else a form over the entity named by the parameter's "entity" custom
     * param or the form id. Its plug-ins come from the registry, the list plug-ins for a list and
     * the others for a form; then the lifecycle runs.
     */
    public FormView open(FormShowParameter parameter, FormView parent) {
        return open(parameter, parent, Collections.emptyMap());
    }

    /** Opens a form whose page cache already holds the entries (what its own start would put there). */
    public FormView open(FormShowParameter parameter, FormView parent, Map<String, String> pageCache) {
        boolean list = parameter instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        String pageId = "page" + (++pages);
        parameter.setPageId(pageId);
        if (parent != null) {
            parameter.setParentFormId(parent.getFormId());
        }
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams())));
        Object entity = parameter.getCustomParams().get("entity");
        FormView view = parameter instanceof MobileListShowParameter ? new MobileListView(pageId, formId, parameter, parent)
                : list ? new ListView(pageId, formId, parameter, parent)
                : parameter instanceof MobileFormShowParameter || parameter instanceof MobileBillShowParameter
                ? new MobileView(pageId, formId, entity == null ? dataEntity(formId) : entity.toString(), parameter, parent)
                : new FormView(pageId, formId, entity == null ? dataEntity(formId) : entity.toString(), parameter, parent);
        views.put(pageId, view);
        String target = parameter.getOpenStyle().getTargetKey();
        print("form shown " + formId + " page=" + pageId + " style=" + parameter.getOpenStyle().getShowType()
                + (target == null ? "" : " target=" + target)
                + " status=" + parameter.getStatus() + (parameter.getPkId() == null ? "" : " pk=" + parameter.getPkId())
                + " params=" + parameter.getCustomParams());
        for (String name : forms.getProperty(formId, "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                    if (plugin instanceof AbstractListPlugin == list) {
                        view.add(plugin);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create plug-in " + name, e);
                }
            }
        }
        pageCache.forEach(view.getPageCache()::put);
        view.start();
        return view;
    }
}
