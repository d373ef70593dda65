/*
 * Looks up the stages, statuses and roles of the change and release modules. Each module maps to
 * three entity names, and every call is forwarded to that entity's handler. Lookups by id choose
 * between the handler's partial data and its full get. Lookups by Rule return the handler's full
 * search result. Lookups by internal name search on internal_name equality and cut the result down
 * to its partial-data fields.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

/**
 * Stages, statuses and roles of the modules that move through stages. Each lookup gives null when
 * nothing matches.
 */
public class CommonStageBasedModuleUtil
{
    public enum StageBasedModules
    {
        /**
         * Each constant fixes the three entity names that every lookup below resolves through
         * Entity.getByName.
         */
        CHANGE(new ModuleEntityObj("change_stage", "change_status", "change_role")),
        RELEASE(new ModuleEntityObj("release_stage", "release_status", "release_role"));

        private final ModuleEntityObj moduleEntityObj;

        StageBasedModules(ModuleEntityObj moduleEntityObj)
        {
            this.moduleEntityObj = moduleEntityObj;
        }

        public ModuleEntityObj getModuleEntityObj()
        {
            return moduleEntityObj;
        }
    }

    /** The entities of a module's stages, statuses and roles. */
    public static class ModuleEntityObj
    {
        private final String stageEntityName;
        private final String statusEntityName;
        private final String roleEntityName;

        ModuleEntityObj(String stageEntityName, String statusEntityName, String roleEntityName)
        {
            this.stageEntityName = stageEntityName;
            this.statusEntityName = statusEntityName;
            this.roleEntityName = roleEntityName;
        }

        public String getStageEntityName()
        {
            return stageEntityName;
        }

        public String getStatusEntityName()
        {
            return statusEntityName;
        }

        public String getRoleEntityName()
        {
            return roleEntityName;
        }
    }

    private static DefaultEntityHandler handler(String entityName)
    {
        // The handler is located on every call; nothing is cached here.
        return EntityLocator.getEntityHandler(Entity.getByName(entityName));
    }

    private static EntityBeanObject details(String entityName, Long id, boolean partial) throws Exception
    {
        // partial true gives getPartialData, and false gives the full get.
        return partial ? handler(entityName).getPartialData(id) : handler(entityName).get(id);
    }

    private static EntityBeanObject partialData(String entityName, String internalName) throws Exception
    {
        // Comparator 0 builds an "is" criterion, so internal_name must match exactly. The found
        // bean is then cut down to its partial-data fields.
        EntityBeanObject bean = handler(entityName).searchAndGet(RuleParser.getRule(RuleParser.getCriteriaObject("internal_name", internalName, 0)));
        return getPartialDataFromEntityJSON(Entity.getByName(entityName), bean);
    }

    public static EntityBeanObject getStageDetails(StageBasedModules module, Long stageId, boolean partial) throws Exception
    {
        return details(module.getModuleEntityObj().getStageEntityName(), stageId, partial);
    }

    public static EntityBeanObject getStageDetails(StageBasedModules module, Rule rule) throws Exception
    {
        return handler(module.getModuleEntityObj().getStageEntityName()).searchAndGet(rule);
    }

    public static EntityBeanObject getStagePartialData(StageBasedModules module, String internalName) throws Exception
    {
        return partialData(module.getModuleEntityObj().getStageEntityName(), internalName);
    }

    public static EntityBeanObject getStatusDetails(StageBasedModules module, Long statusId, boolean partial) throws Exception
    {
        return details(module.getModuleEntityObj().getStatusEntityName(), statusId, partial);
    }

    public static EntityBeanObject getStatusDetails(StageBasedModules module, Rule rule) throws Exception
    {
        return handler(module.getModuleEntityObj().getStatusEntityName()).searchAndGet(rule);
    }

    public static EntityBeanObject getRoleDetails(StageBasedModules module, Long roleId, boolean partial) throws Exception
    {
        return details(module.getModuleEntityObj().getRoleEntityName(), roleId, partial);
    }

    public static EntityBeanObject getRoleDetails(StageBasedModules module, Rule rule) throws Exception
    {
        return handler(module.getModuleEntityObj().getRoleEntityName()).searchAndGet(rule);
    }

    public static EntityBeanObject getRolePartialData(StageBasedModules module, String internalName) throws Exception
    {
        return partialData(module.getModuleEntityObj().getRoleEntityName(), internalName);
    }

    /** The plain columns of the bean, as a new bean; null for a null bean. */
    public static EntityBeanObject getPartialDataFromEntityJSON(Entity entity, EntityBeanObject bean)
    {
        if (bean == null)
        {
            return null;
        }
        // A fresh bean of the entity receives only the fields flagged as partial-data fields.
        EntityBeanObject partial = EntityBeanObject.getNewBeanObject(entity, null);
        for (Field field : EntityFields.getFields(entity))
        {
            if (field.isPartialDataField())
            {
                // putOpt skips null values, so fields absent from the source bean stay absent
                // instead of being set to null.
                partial.putOpt(field.getName(), bean.opt(field.getName()));
            }
        }
        return partial;
    }
}
