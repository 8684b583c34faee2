/* Stand-in of the host platform (kd.bos): form metadata read from metadata/<formId>.json on the class path. */
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class FormMetadata {

    private static final Map<String, FormMetadata> CACHE = new HashMap<>();

    private final JSONObject json;
    private MainEntityType entityType;

    private FormMetadata(String formId, JSONObject own, JSONObject base) {
        this.json = merge(base, own);
        this.json.put("entity", own.containsKey("entity") ? own.getString("entity") : formId);
    }

    /** The metadata of that form (cached), null when there is no file. */
    public static synchronized FormMetadata get(String formId) {
        if (CACHE.containsKey(formId)) {
            return CACHE.get(formId);
        }
        // Form metadata here comes only from a JSON file on the class path, whereas the platform
        // loads it from its own metadata store.
        String text = read("metadata/" + formId + ".json");
        FormMetadata metadata = null;
        if (text != null) {
            JSONObject own = JSON.parseObject(text, Feature.OrderedField);
            JSONObject base = null;
            if (own.getString("extends") != null) {
                FormMetadata baseMetadata = get(own.getString("extends"));
                if (baseMetadata == null) {
                    throw new IllegalStateException("metadata/" + formId + ".json extends a form without metadata: "
                            + own.getString("extends"));
                }
                base = baseMetadata.json;
            }
            metadata = new FormMetadata(formId, own, base);
        }
        CACHE.put(formId, metadata);
        return metadata;
    }

    public static synchronized void clearCache() {
        CACHE.clear();
    }

    /** The merged raw metadata (base form's parts first). */
    public JSONObject getJson() {
        return json;
    }

    /** The entity type: implicit id, header fields, entries (each with an implicit id). */
    public synchronized MainEntityType getEntityType() {
        if (entityType == null) {
            MainEntityType type = new MainEntityType(json.getString("entity"), "name", json.getString("mainOrg"),
                    json.getString("extends"));
            addFields(type, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String entryKey : entries.keySet()) {
                    DynamicObjectType rowType = new DynamicObjectType(entryKey);
                    addFields(rowType, entries.getJSONObject(entryKey));
                    type.addProperty(new EntryProp(entryKey, rowType, entryKey));
                }
            }
            entityType = type;
        }
        return entityType;
    }

    /** Plug-in class names under that key ("plugins", or "listPlugins" of a bill's list), the base form's first. */
    public List<String> getPlugins(String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? new ArrayList<String>() : array.toJavaList(String.class);
    }

    /** The explicit controls: key -> kind spec. */
    public Map<String, String> getControls() {
        Map<String, String> controls = new LinkedHashMap<>();
        JSONObject object = json.getJSONObject("controls");
        if (object != null) {
            for (String key : object.keySet()) {
                controls.put(key, object.getString(key));
            }
        }
        return controls;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long", null, "id"));
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            String spec = fields.getString(key);
            String caption = key;
            int bar = spec.indexOf('|');
            if (bar >= 0) {
                caption = spec.substring(bar + 1);
                spec = spec.substring(0, bar);
            }
            String refEntity = null;
            int colon = spec.indexOf(':');
            if (colon >= 0) {
                refEntity = spec.substring(colon + 1).trim();
                spec = spec.substring(0, colon);
            }
            type.addProperty(new DynamicProperty(key, spec.trim(), refEntity, caption));
        }
    }

    /** The base's keys first; objects (fields, entries, controls, ...) merged, lists (plugins, ...) appended. */
    private static JSONObject merge(JSONObject base, JSONObject own) {
        JSONObject merged = new JSONObject(true);
        if (base != null) {
            for (String key : base.keySet()) {
                merged.put(key, copy(base.get(key)));
            }
        }
        for (String key : own.keySet()) {
            Object value = own.get(key);
            Object old = merged.get(key);
            if (old instanceof JSONObject && value instanceof JSONObject) {
                merged.put(key, merge((JSONObject) old, (JSONObject) value));
            } else if (old instanceof JSONArray && value instanceof JSONArray) {
                ((JSONArray) old).addAll((JSONArray) value);
            } else {
                merged.put(key, copy(value));
            }
        }
        return merged;
    }

    private static Object copy(Object value) {
        if (value instanceof JSONObject) {
            return merge(null, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            return new JSONArray((JSONArray) value);
        }
        return value;
    }

    private static String read(String resource) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FormMetadata.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
