/*
 * Builds the hyperlink for a work order column cell in a client table view. After the parent
 * renderer runs, renderCell picks a base URL from the column's property name, from whether the
 * view is one of the change-incident views or a dependency-request view, and from whether archived
 * data is shown. It then appends the work order id as a query parameter and stores the URL in the
 * cell's rendered attributes. It removes the link again when the user lacks the ViewRequests
 * permission. checkIfColumnRendererable separately decides whether the RequestLink column is shown
 * at all.
 */
package com.adventnet.servicedesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IncidentLinkTransformer extends WorkOrderColumnTransformer{
	
	DataObject actionDataObj;
	private static Logger logger = Logger.getLogger(IncidentLinkTransformer.class.getName());
	@Override
	public void renderCell (TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		logger.log(Level.FINE,"actionDataObj " +this.actionDataObj);
		String configuredLink=null;
		String propName = tableContext.getPropertyName();
		tableContext.getViewContext().getRequest().getParameter("CHANGEINCIDENTDETAILS");
		tableContext.getViewContext().getRequest().getParameter("PROJECTINCIDENTDETAILS");
		// The property name can be null for some columns, so the column alias from the column
		// configuration is used in its place. The same fallback is repeated in
		// checkIfColumnRendererable.
		if (propName == null) {
			propName =(String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
		boolean fromChange=false;
		boolean fromRequestDependency=false;
		// Four view name prefixes mark views that list incidents associated with or caused by a
		// change. Their Title cells call a parent-page preview script instead of following a URL.
		if(tableContext.getViewContext().toString().startsWith("AssociatedChangeIncidents") || tableContext.getViewContext().toString().startsWith("AssociateNewChangeIncidents") || tableContext.getViewContext().toString().startsWith("AssociatedIncidentsCausedByChange") || tableContext.getViewContext().toString().startsWith("AssociateNewIncidentsCausedByChange"))
		{
			fromChange=true;
		}
		// This is a substring match, so any view whose name contains DependencyRequests counts,
		// not only one exact view.
		if(tableContext.getViewContext().toString().contains("DependencyRequests")){
			fromRequestDependency =true;
		}
		String scriptLink=null;
		boolean isArchive=false;
		// Only the exact string "true" selects archive URLs. An absent or other value keeps the
		// live URLs.
		if("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))){
			isArchive=true;
		}
		if(!isArchive){
			// RequestLink cells, and Title cells in dependency views, open the full work order
			// page. Every other cell gets the trimmed print preview.
			if(propName.equalsIgnoreCase("RequestLink")||(fromRequestDependency && propName.equalsIgnoreCase("Title"))){
				configuredLink = "WorkOrder.do?woMode=viewWO";
			}else {
				if(fromChange && propName.equals("Title")){
					configuredLink ="javascript:parent.showIncidentPView('"+tableContext.getAssociatedPropertyValue("WOID")+"')";
					
				} else {
					configuredLink ="/workorder/WOPrintPreview.jsp?isPreview=true&trimmed_details=request_details,requester_details,share_request,history,conversations,resolution,worklog,notes";
					
				}
			}
		}else{
			if(propName.equalsIgnoreCase("RequestLink")||(fromRequestDependency && propName.equalsIgnoreCase("Title"))){
					configuredLink = "SDArchiveWorkOrder.do?woMode=viewWO";
			}else {
				if(fromChange && propName.equals("Title")){
					configuredLink ="javascript:parent.showArcIncidentPView('"+tableContext.getAssociatedPropertyValue("WOID")+"')";
				} else {
					configuredLink ="SDArchiveWorkOrder.do?woMode=PrintView&fromModule=Calendar";
	
				}
			}
		}
		// The untouched base URL is kept so the change-view Title branch can drop the separators
		// appended next.
		scriptLink=configuredLink;
		StringBuilder linkBuf = new StringBuilder(configuredLink);
      	// The URL is made ready for more parameters. Example: "WorkOrder.do?woMode=viewWO" has a
      	// '?' and ends in 'D', so it becomes "...viewWO&". A javascript link has no '?', so it
      	// gets '?' and no '&'.
      	if (configuredLink.indexOf('?') == -1) {
      		linkBuf.append('?');
      	}
    	int lastChar = linkBuf.charAt(linkBuf.length()-1);
		if (lastChar != '?' && lastChar != '&') {
			linkBuf.append('&');
		}
		java.util.HashMap columnProperties = tableContext.getRenderedAttributes();
		if(propName.equals("Title")){

			if(fromChange)
			{
				// The URL is rebuilt from the saved base so the javascript call is not broken by
				// the '?' appended above.
				linkBuf = new StringBuilder(scriptLink);
			}else if(fromRequestDependency){

			linkBuf.append("woID=").append((tableContext.getAssociatedPropertyValue("WOID")).toString()).append("&");

			}else{
				// Example with WOID 42: "/workorder/WOPrintPreview.jsp?...,notes&woID=42&", opened
				// in the frame named PreviewFrame.
				linkBuf.append("woID=").append((tableContext.getAssociatedPropertyValue("WOID")).toString()).append("&");
				columnProperties.put("TARGET","PreviewFrame");
				
			}	
			
		}else if(propName.equalsIgnoreCase("RequestLink")){
			linkBuf.append("woID=").append((tableContext.getAssociatedPropertyValue("WOID")).toString()).append("&");
			// Quotes in the localized tooltip are replaced because the text goes inside the
			// single-quoted title attribute of the icon markup below.
			String toolTip = bnd.getString("sdp.change.associatedincidents.goto");
			toolTip = toolTip.replaceAll("\"", "&quot;");//No I18n
			toolTip = toolTip.replaceAll("\'", "&rsquo;");//No I18n
			tableContext.getRenderedAttributes().put("VALUE","<img src='/images/spacer.gif' title='"+toolTip+"' class='popup-icon1-sm'>");    //No I18n
			tableContext.getRenderedAttributes().put("TARGET", "_blank");//No I18n
		}
      // A NOLINK attribute suppresses the link entirely. When ACTUAL_VALUE is present, the URL
      // goes under ACTION_LINK, and any LINK is removed so that only one link key remains.
      if (tableContext.getRenderedAttributes().get("NOLINK") == null){   		
   		if( tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
   		{
   		    if(tableContext.getRenderedAttributes().containsKey("LINK")){
   		       	tableContext.getRenderedAttributes().remove("LINK");
   		    }
   			tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
   		}
   		else
   		{
   			tableContext.getRenderedAttributes().put("LINK", linkBuf.toString()); //No I18N
   		}
   		
      }
      SDAuthorizationUtil sdpAuthUtil  =ServiceDeskUtil.getSDAuthorizationUtil();
      // This check runs after the link is set, so a user without ViewRequests still sees the cell
      // text but gets no link of either kind.
      if(!sdpAuthUtil.isUserPermitted(tableContext.getRequest(), "ViewRequests"))
      {
      	tableContext.getRenderedAttributes().remove("LINK");
      	tableContext.getRenderedAttributes().remove("ACTION_LINK");
      }
	}

	/**
	 * Only the RequestLink column is conditional. It is shown when the user has ViewRequests and
	 * the view name equals, ignoring case, one of the two listed change-incident views. For
	 * example, RequestLink in AssociateNewChangeIncidents returns false. Every other column
	 * returns true.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
			throws Exception 
	{
		
		String propName = tableContext.getPropertyName();
		if (propName == null) 
		{
			propName =(String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		String viewName = tableContext.getViewContext().getModel().getViewName();
		SDAuthorizationUtil sdpAuthUtil  =ServiceDeskUtil.getSDAuthorizationUtil();
		if("RequestLink".equalsIgnoreCase(propName))
		{
			if(!sdpAuthUtil.isUserPermitted(tableContext.getRequest(), "ViewRequests"))
			{
				return false;
			}
			
			if(("AssociatedChangeIncidents".equalsIgnoreCase(viewName)|| "AssociatedIncidentsCausedByChange".equalsIgnoreCase(viewName)))
			{
				return true;
			}
			return false;
		}
		return true;
	}
}
