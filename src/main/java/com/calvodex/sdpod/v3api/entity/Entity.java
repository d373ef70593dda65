package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API, declared in the resource v3entities.json: its plural key, path
 * (the plural unless given), table, id column, bean class, handler class (in the package of
 * DefaultEntityHandler, that class unless given) and fields. list_operations name the
 * convenience list operations and the list fields each one adds to the listed items.
 */
public class Entity
{
    private static Map<String, Entity> entities;

    private final String name;
    private final String pluralName;
    private final String path;
    private final String tableName;
    private final Class<?> beanClass;
    private final String handlerClassName;
    private final JSONObject listOperations;
    final Map<String, Field> fields = new LinkedHashMap<>();

    private Entity(String name, JSONObject spec) throws ClassNotFoundException
    {
        this.name = name;
        pluralName = spec.getString("plural");
        path = spec.optString("path", pluralName);
        tableName = spec.getString("table");
        beanClass = Class.forName(EntityBeanObject.class.getPackageName() + "." + spec.optString("bean", "EntityBeanObject"));
        handlerClassName = spec.optString("handler", "DefaultEntityHandler");
        listOperations = spec.optJSONObject("list_operations", new JSONObject());
        fields.put("id", new Field(tableName, "id", spec.getString("id")));
        JSONObject fieldSpecs = spec.getJSONObject("fields");
        for (String key : fieldSpecs.keySet())
        {
            fields.put(key, new Field(tableName, key, fieldSpecs.get(key)));
        }
    }

    private static synchronized Map<String, Entity> entities()
    {
        if (entities == null)
        {
            try (InputStream in = Entity.class.getClassLoader().getResourceAsStream("v3entities.json"))
            {
                JSONObject specs = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                Map<String, Entity> loaded = new HashMap<>();
                for (String key : specs.keySet())
                {
                    loaded.put(key, new Entity(key, specs.getJSONObject(key)));
                }
                entities = loaded;
            }
            catch (Exception e)
            {
                throw new IllegalStateException("v3entities.json cannot be read", e);
            }
        }
        return entities;
    }

    public static Entity getByName(String name)
    {
        Entity entity = entities().get(name);
        if (entity == null)
        {
            throw new IllegalArgumentException("Unknown entity " + name);
        }
        return entity;
    }

    public static Entity getByPath(String path)
    {
        for (Entity entity : entities().values())
        {
            if (entity.path.equals(path))
            {
                return entity;
            }
        }
        throw new IllegalArgumentException("Unknown path " + path);
    }

    public String getName()
    {
        return name;
    }

    public String getPluralName()
    {
        return pluralName;
    }

    public String getPath()
    {
        return path;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Class<?> getBeanClass()
    {
        return beanClass;
    }

    public String getHandlerClassName()
    {
        return handlerClassName;
    }

    public Field getIdentifierField()
    {
        return fields.get("id");
    }

    /** The list fields a convenience list operation adds, empty when the operation is unknown. */
    public JSONArray getListOperationFields(String operationName)
    {
        return listOperations.optJSONArray(operationName, new JSONArray());
    }
}
