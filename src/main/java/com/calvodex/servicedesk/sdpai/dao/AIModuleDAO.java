package com.calvodex.servicedesk.sdpai.dao;

import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Reads Zia modules (AI_Module) through the ai_module entity.
 */
public class AIModuleDAO
{
    private static AIModuleDAO aiModuleDAO = new AIModuleDAO();

    public static AIModuleDAO getInstance()
    {
        return aiModuleDAO;
    }

    /** The module, or an exception when there is none. */
    public AIModule getModule(Long moduleId) throws Exception
    {
        AIModule module = (AIModule) SDPAPIUtil.getEntityBeanObject("ai_module", moduleId);
        if (module == null)
        {
            throw new Exception("Invalid module Id : " + moduleId);
        }
        return module;
    }
}
