package com.calvodex.sdpod.v3api.bean;

/**
 * A workflow of a module: its statements and the connectors between them.
 */
public class WorkflowBean extends EntityBeanObject
{
}
