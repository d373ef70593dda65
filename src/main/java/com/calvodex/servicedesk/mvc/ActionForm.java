package com.calvodex.servicedesk.mvc;

/**
 * The form of the product's actions: Struts' form.
 */
public abstract class ActionForm extends org.apache.struts.action.ActionForm
{
}
