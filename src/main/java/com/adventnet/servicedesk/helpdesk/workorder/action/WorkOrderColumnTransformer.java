package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.DefaultTransformer;

/**
 * Base of the request list columns: renderCell puts the cell's value and checkIfColumnRendererable
 * shows every column, as the list-view framework does; request columns override them.
 */
public class WorkOrderColumnTransformer extends DefaultTransformer
{
}
