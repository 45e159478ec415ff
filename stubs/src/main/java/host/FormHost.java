/*
 * The runner: plays a script on the host stand-in (host.Host), one command a line, and prints
 * every effect. "#" starts a comment; JSON where a value is structured. The verbs are listed in
 * the README.
 */
package host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.form.field.BasedataEdit;

public class FormHost {
    public static void main(String[] args) throws Exception {
        Host.reset();
        try {
            play(Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Host.get().print("exception " + e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** Plays the lines on the current host; an exception from plug-in code stops the script. */
    public static void play(List<String> lines) throws Exception {
        for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                Host.get().print("> " + line);
                run(line.split("\\s+", 2)[0], line.contains(" ") ? line.split("\\s+", 2)[1] : "");
            }
        }
    }

    private static void run(String verb, String rest) throws Exception {
        String[] words = rest.split("\\s+");
        Host host = Host.get();
        FormView top = host.top();
        switch (verb) {
            case "row":
                host.store().save(row(words[0], JSON.parseObject(rest.substring(words[0].length()).trim())));
                break;
            case "open":
                open(words[0], words.length > 1 ? JSON.parseObject(rest.substring(words[0].length()).trim()) : new JSONObject());
                break;
            case "set":
                set(top, words);
                break;
            case "rowclick":
                top.getModel().setEntryCurrentRowIndex(words[0], Integer.parseInt(words[1]));
                break;
            case "tab":
                ((Tab) top.getControl(words[0])).selectTab(words[1]);
                break;
            case "focus":
                host.focus(words[0]);
                break;
            case "cache":
                top.getPageCache().put(words[0], rest.substring(words[0].length()).trim());
                break;
            case "click":
                top.getControl(words[0]).fireClick();
                break;
            case "item":
                ((Toolbar) top.getControl(words[0])).fireItemClick(words[1]);
                break;
            case "op":
                top.invokeOperation(words[0]);
                break;
            case "select":
                List<Object> pks = new ArrayList<>();
                for (String pk : words[0].split(",")) {
                    pks.add(Long.valueOf(pk));
                }
                ((ListView) top).select(pks);
                break;
            case "treenode":
                ((TreeView) top.getControl("treeview")).fireNode(words[0], words.length > 1 && "expand".equals(words[1]));
                break;
            case "setting":
                host.setting(words[0], words[1]);
                break;
            case "f7":
                if (top instanceof ListView) {
                    ((ListView) top).f7(words[0], words[1]);
                    break;
                }
                List<Object> picked = new ArrayList<>();
                for (String pk : words[1].split(",")) {
                    picked.add(pk.matches("\\d+") ? (Object) Long.valueOf(pk) : pk);
                }
                ((BasedataEdit) top.getControl(words[0])).pick(picked);
                break;
            case "custom":
                CustomEventArgs custom = new CustomEventArgs(top, words[0], words[1], words.length > 2 ? rest.split("\\s+", 3)[2] : null);
                top.fire(p -> p.customEvent(custom));
                break;
            case "rows":
                ((EntryGrid) top.getControl(words[0])).fireSelect(words.length < 2 ? new int[0]
                        : Arrays.stream(words[1].split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "node":
                ((TreeView) top.getControl(words[0])).fireNode(words[1], false);
                break;
            case "check":
                ((TreeView) top.getControl(words[0])).fireCheck(words[1], words.length < 3 || Boolean.parseBoolean(words[2]));
                break;
            case "enter":
                ((Search) top.getControl(words[0])).fireEnter(rest.substring(words[0].length()).trim());
                break;
            case "hyperlink":
                ((ListView) top).hyperlink(words[0]);
                break;
            case "confirm":
                Object[] pending = host.answer(words[0]);
                ConfirmCallBackListener listener = (ConfirmCallBackListener) pending[1];
                MessageBoxResult result = "OK".equals(words[1]) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(words[1]);
                MessageBoxClosedEvent closed = new MessageBoxClosedEvent(pending[0], words[0], result);
                if (listener.getPlugin() == null) {
                    ((FormView) pending[0]).fire(p -> p.confirmCallBack(closed));
                } else {
                    ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(closed);
                }
                break;
            case "close":
                if (!rest.isEmpty()) {
                    top.returnDataToParent(JSON.parse(rest));
                }
                top.close();
                break;
            case "show":
                top.show();
                break;
            case "store":
                host.store().find(words[0], null).forEach(r -> host.print("store " + words[0] + " " + r));
                break;
            case "transfer":
                ((TransferContainer) top.getControl(words[0])).select(Arrays.asList(words[1].split(",")));
                break;
            case "upload":
                String uid = "rc-upload-" + host.store().newId();
                String url = "upload/" + uid + "/" + words[1];
                String text = rest.split("\\s+", 3).length > 2 ? rest.split("\\s+", 3)[2] : "";
                Files.createDirectories(host.file(url).getParent());
                Files.writeString(host.file(url), text);
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("uid", uid);
                file.put("name", words[1]);
                file.put("url", url);
                file.put("size", Files.size(host.file(url)));
                ((AttachmentPanel) top.getControl(words[0])).upload(file);
                break;
            case "progress":
                ((ProgressBar) top.getControl(words[0])).tick();
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(words[0]));
                break;
            case "embed":
                EmbedForm embed = top.getControl(words[0]);
                embed.setFormId(words[1]);
                embed.showForm();
                break;
            case "file":
                Path path = host.file(words[0]);
                Files.createDirectories(path.getParent());
                Files.writeString(path, rest.substring(words[0].length()).trim());
                break;
            default:
                throw new IllegalArgumentException("unknown verb " + verb);
        }
    }

    /**
     * Opens FORM (a registered form id, or a plug-in class) as the runner's own open. JSON: pkId,
     * status (ADDNEW/EDIT/VIEW), customParams, entity, list (true/false; else a list when the
     * first registered plug-in is a list plug-in), parent (page id). A form whose first plug-in is
     * a mobile bill or mobile form plug-in opens with the mobile show parameter, a list whose first
     * plug-in is a mobile list plug-in as the file's mobile list (hspm_ermanfilemoblist).
     */
    private static void open(String form, JSONObject options) throws Exception {
        Host host = Host.get();
        String formId = form;
        if (form.contains(".")) {
            formId = form.substring(form.lastIndexOf('.') + 1);
            host.register(formId, form);
        }
        String first = host.plugins(formId).split(",")[0].trim();
        boolean list = options.containsKey("list") ? options.getBooleanValue("list")
                : !first.isEmpty() && AbstractListPlugin.class.isAssignableFrom(Class.forName(first));
        Class<?> plugin = Object.class;
        for (String name : host.plugins(formId).split(",")) {
            if (!name.trim().isEmpty() && AbstractListPlugin.class.isAssignableFrom(Class.forName(name.trim())) == list) {
                plugin = Class.forName(name.trim());
                break;
            }
        }
        FormShowParameter parameter = list && AbstractMobListPlugin.class.isAssignableFrom(plugin) ? new MobileListShowParameter()
                : list ? new ListShowParameter()
                : AbstractMobBillPlugIn.class.isAssignableFrom(plugin) ? new MobileBillShowParameter()
                : AbstractMobFormPlugin.class.isAssignableFrom(plugin) ? new MobileFormShowParameter() : new FormShowParameter();
        if (list) {
            parameter.setFormId(parameter instanceof MobileListShowParameter ? "hspm_ermanfilemoblist" : "bos_list");
            ((ListShowParameter) parameter).setBillFormId(formId);
        } else {
            parameter.setFormId(formId);
        }
        if (options.containsKey("pkId")) {
            parameter.setPkId(options.getLong("pkId"));
            parameter.setStatus(OperationStatus.EDIT);
        }
        if (options.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(options.getString("status")));
        }
        if (options.containsKey("customParams")) {
            parameter.getCustomParams().putAll(options.getJSONObject("customParams"));
        }
        if (options.containsKey("entity")) {
            parameter.setCustomParam("entity", options.getString("entity"));
        }
        Map<String, String> pageCache = new LinkedHashMap<>();
        if (options.containsKey("cache")) {
            options.getJSONObject("cache").forEach((key, value) -> pageCache.put(key, String.valueOf(value)));
        }
        host.open(parameter, options.containsKey("parent") ? host.view(options.getString("parent")) : null, pageCache);
    }

    /**
     * set FIELD VALUE [ROW]: VALUE is JSON when it starts with {, [ or ", else bare text; bare
     * text like 1.5 is a decimal and like 2020-01-31 a date.
     */
    private static void set(FormView top, String[] words) {
        String text = words[1];
        Object value = text.startsWith("{") ? row(words[0], JSON.parseObject(text))
                : text.startsWith("[") || text.startsWith("\"") ? value(words[0], JSON.parse(text)) : text;
        if (text.matches("-?\\d+\\.\\d+")) {
            value = new BigDecimal(text);
        } else if (!text.startsWith("\"")) {
            value = value(words[0], value);
        }
        if ("null".equals(text)) {
            value = null;
        }
        if (words.length > 2) {
            int row = Integer.parseInt(words[2]);
            top.getModel().setEntryCurrentRowIndex(((DataModel) top.getModel()).entryKeyOf(words[0]), row);
            top.getModel().setValue(words[0], value, row);
        } else {
            top.getModel().setValue(words[0], value);
        }
    }

    /**
     * A row from JSON: an object is a reference (a multilingual text when all its keys are
     * languages such as zh_CN), a list of objects an entry, whole numbers are Long, text like
     * 2020-01-31 (with a time after it) a date.
     */
    static DynamicObject row(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        json.forEach((key, value) -> row.set(key, value(key, value)));
        return row;
    }

    private static Object value(String key, Object value) {
        if (value instanceof JSONObject && !((JSONObject) value).isEmpty()
                && ((JSONObject) value).keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"))) {
            OrmLocaleValue texts = new OrmLocaleValue();
            ((JSONObject) value).forEach((locale, text) -> texts.setItem(locale, String.valueOf(text)));
            return texts;
        }
        if (value instanceof JSONObject) {
            return row(key, (JSONObject) value);
        }
        if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject) {
            DynamicObjectCollection entry = new DynamicObjectCollection(new DynamicObjectType(key));
            ((JSONArray) value).forEach(item -> entry.add(row(key, (JSONObject) item)));
            return entry;
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) value;
            return new java.util.Date((text.length() > 10 ? java.sql.Timestamp.valueOf(text) : java.sql.Date.valueOf(text)).getTime());
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }
}
