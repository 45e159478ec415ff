/*
 * Stand-in for the host platform's DynamicObjectType: the name of the entity (or entry) that a
 * data row belongs to and its properties. Where a definition ships in resources/metadata
 * (host.Metadata) the properties are its fields, entries and sub-entries; else the fields are
 * the entity's definition in entities.properties, else the properties the row holds. Any name
 * still gives a schemaless property. A decimal field has its scale ("scale" in the definition,
 * "name:scale" in entities.properties).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Metadata;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.PKFieldProp;

public class DynamicObjectType {
    private final String name;
    private final Collection<String> held;

    public DynamicObjectType(String name) {
        this(name, Collections.emptySet());
    }

    public DynamicObjectType(String name, Collection<String> held) {
        this.name = name;
        this.held = held;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach(p -> fields.put(p.getName(), p));
        return fields;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        JSONObject definition = Metadata.type(name);
        if (definition != null) {
            Metadata.list(definition, "fields").forEach(f -> properties.add(f.containsKey("scale")
                    ? new DecimalProp(f.getString("key"), f.getIntValue("scale"))
                    : "org".equals(f.getString("type")) ? new OrgProp(f.getString("key"), f.getString("orgfunc"), f.getString("viewscheme"))
                    : "combo".equals(f.getString("type")) ? new ComboProp(f)
                    : "attachment".equals(f.getString("type")) ? new AttachmentProp(f.getString("key"))
                    : "date".equals(f.getString("type")) ? new DateProp(f.getString("key"), Metadata.text(f, "name").get("zh_CN"))
                    : "mullang".equals(f.getString("type")) ? new MuliLangTextProp(f.getString("key"), Metadata.text(f, "name").get("zh_CN"))
                    : f.containsKey("baseentity") ? new BasedataProp(f.getString("key"), Metadata.text(f, "name").get("zh_CN"), f.getString("baseentity"))
                    : new DynamicProperty(f.getString("key"), Metadata.text(f, "name").get("zh_CN"))));
            boolean header = Metadata.of(name) != null;
            Metadata.list(definition, "entries").forEach(e -> properties.add(
                    header ? new EntryProp(e.getString("key")) : new SubEntryProp(e.getString("key"))));
            return properties;
        }
        String fields = Host.get().entity(name);
        for (String field : fields == null ? held : Arrays.asList(fields.split(","))) {
            String[] decimal = field.trim().split(":");
            properties.add(decimal.length > 1 ? new DecimalProp(decimal[0], Integer.parseInt(decimal[1])) : new DynamicProperty(decimal[0]));
        }
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        IDataEntityProperty property = getProperties().get(propertyName);
        return property == null ? new DynamicProperty(propertyName) : (DynamicProperty) property;
    }

    public PKFieldProp getPrimaryKey() {
        return new PKFieldProp();
    }
}
