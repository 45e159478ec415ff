/*
 * Stand-in for the host platform's QueryEntityType: a query entity, its select fields and its
 * joined entities, from the definition (host.Metadata: "selects", "joins").
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name, java.util.Collections.emptySet());
    }

    public List<QuerySelectField> getSelectFields() {
        List<QuerySelectField> fields = new ArrayList<>();
        for (JSONObject select : Metadata.list(Metadata.of(getName()), "selects")) {
            fields.add(new QuerySelectField(select.getString("alias"), LocaleString.fromMap(Metadata.text(select, "name"))));
        }
        return fields;
    }

    public List<JoinEntity> getJoinEntitys() {
        List<JoinEntity> joins = new ArrayList<>();
        for (JSONObject join : Metadata.list(Metadata.of(getName()), "joins")) {
            joins.add(new JoinEntity(join.getString("alias"), join.getString("entity"), LocaleString.fromMap(Metadata.text(join, "name"))));
        }
        return joins;
    }
}
