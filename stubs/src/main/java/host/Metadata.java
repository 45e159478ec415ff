/*
 * The host stand-in's metadata: the plainest form of the entity, form and query definitions that
 * the project ships in src/main/resources/metadata/NUMBER.json. A definition has "name" (language
 * -> text), "fields" ({key, name, type, mustinput, lock, baseentity}), "entries" ({key, fields,
 * entries}, nested for sub-entries), for a form "embeds" ({key, name, formid, entity}) and
 * "containers" (key -> child keys), for a query "selects" ({alias, name}) and "joins" ({alias,
 * entity, name}). The types, the models and the metadata services all read it.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Metadata {
    private static final Map<String, JSONObject> FILES = new HashMap<>();

    private Metadata() {
    }

    /** The definition of a number, or null when none ships. */
    public static synchronized JSONObject of(String number) {
        if (number == null) {
            return null;
        }
        return FILES.computeIfAbsent(number, n -> {
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + n + ".json")) {
                return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** The fields and entries of an entity or of an entry (found in any loaded definition), or null. */
    public static JSONObject type(String name) {
        JSONObject own = of(name);
        if (own != null) {
            return own;
        }
        for (JSONObject file : new ArrayList<>(FILES.values())) {
            JSONObject entry = file == null ? null : entry(file, name);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject entry(JSONObject parent, String key) {
        for (JSONObject entry : list(parent, "entries")) {
            if (key.equals(entry.getString("key"))) {
                return entry;
            }
            JSONObject found = entry(entry, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The entry whose rows hold the sub-entry KEY, or null when KEY is not a known sub-entry. */
    public static String parentEntry(String key) {
        for (JSONObject file : new ArrayList<>(FILES.values())) {
            for (JSONObject entry : file == null ? List.<JSONObject>of() : list(file, "entries")) {
                String parent = parent(entry, key);
                if (parent != null) {
                    return parent;
                }
            }
        }
        return null;
    }

    private static String parent(JSONObject entry, String key) {
        for (JSONObject sub : list(entry, "entries")) {
            if (key.equals(sub.getString("key"))) {
                return entry.getString("key");
            }
            String found = parent(sub, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The entry of the entity that declares the field, searched through nested entries; null for a header field. */
    public static String entryOfField(String entity, String field) {
        JSONObject root = of(entity);
        return root == null ? null : entryOfField(root, field, null);
    }

    private static String entryOfField(JSONObject node, String field, String name) {
        for (JSONObject f : list(node, "fields")) {
            if (field.equals(f.getString("key"))) {
                return name;
            }
        }
        for (JSONObject entry : list(node, "entries")) {
            String found = entryOfField(entry, field, entry.getString("key"));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The definition of one field of an entity or entry, or null. */
    public static JSONObject field(String type, String key) {
        return field(null, type, key);
    }

    /**
     * The definition of one field of an entity or entry, an entry looked up first in the entity
     * whose form holds it (entries of other forms may share its key), or null.
     */
    public static JSONObject field(String entity, String type, String key) {
        JSONObject root = entity == null || entity.equals(type) ? null : of(entity);
        JSONObject def = root == null || entry(root, type) == null ? type(type) : entry(root, type);
        for (JSONObject f : def == null ? List.<JSONObject>of() : list(def, "fields")) {
            if (key.equals(f.getString("key"))) {
                return f;
            }
        }
        return null;
    }

    public static List<JSONObject> list(JSONObject node, String key) {
        JSONArray array = node.getJSONArray(key);
        List<JSONObject> items = new ArrayList<>();
        if (array != null) {
            array.forEach(item -> items.add((JSONObject) item));
        }
        return items;
    }

    /** A multilingual text of a definition (language -> text); a plain text is zh_CN. */
    public static Map<String, String> text(JSONObject node, String key) {
        Map<String, String> text = new java.util.LinkedHashMap<>();
        Object value = node.get(key);
        if (value instanceof JSONObject) {
            ((JSONObject) value).forEach((k, v) -> text.put(k, String.valueOf(v)));
        } else if (value != null) {
            text.put("zh_CN", value.toString());
        }
        return text;
    }
}
