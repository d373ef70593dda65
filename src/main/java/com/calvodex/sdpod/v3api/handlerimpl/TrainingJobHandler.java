/*
 * Saves training jobs with the default handler. When the input carries a scheduler object, it then
 * registers that schedule with AIConfigUtil under the job's id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.NavigationInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;

/**
 * Training jobs: a job added or updated with a "scheduler" gets that training schedule.
 */
public class TrainingJobHandler extends DefaultEntityHandler
{
    public TrainingJobHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public EntityBeanObject add(EntityBeanObject input, NavigationInfo navigationInfo) throws Exception
    {
        EntityBeanObject job = super.add(input, navigationInfo);
        // Scheduling runs after the save, so the new job's id exists. A failed save throws before
        // any schedule is made.
        schedule(job.getId(), input);
        return job;
    }

    @Override
    public EntityBeanObject update(Long id, EntityBeanObject input) throws Exception
    {
        EntityBeanObject job = super.update(id, input);
        schedule(id, input);
        return job;
    }

    private static void schedule(Long jobId, EntityBeanObject input)
    {
        // A missing scheduler, or one that is not an object, makes no schedule call.
        if (input.optJSONObject("scheduler") != null)
        {
            AIConfigUtil.addTrainingJob(jobId, input.getJSONObject("scheduler"));
        }
    }
}
