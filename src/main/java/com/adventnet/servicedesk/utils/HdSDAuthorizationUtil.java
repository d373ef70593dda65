/*
 * Builds what a logged-in user may see and open: the quick-action "create new" links and the
 * header tabs, each as a sorted map from a localized label to a URL, both chosen by role checks
 * and by which modules are enabled. checkIfAuthorizedPage runs the matching check on the way in,
 * allowing or denying a requested tab by its label. The class also loads a login's credential into
 * the current thread, and looks up login rows and work-order editing state. A single instance is
 * shared through getInstance, and every permission check goes to ServiceDeskUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.server.utils.SDConfig;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HdSDAuthorizationUtil implements SDAuthorizationUtil
{
	private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.utils.HdSDAuthorizationUtil.class.getName());
	/**
	 * Shared instance, created lazily by getInstance and returned on every later call.
	 */
	public static HdSDAuthorizationUtil authUtil = null;

	public HdSDAuthorizationUtil() throws Exception
	{}
	public static HdSDAuthorizationUtil getInstance() throws Exception
	{
		// The outer check skips the lock once the instance exists. The inner check, under the
		// class lock, keeps two racing first callers from each creating an instance.
		if(authUtil == null)
		{
			synchronized(HdSDAuthorizationUtil.class)
			{
				if(authUtil == null)
				{
					authUtil = new HdSDAuthorizationUtil();
				}
			}
		}
		return authUtil;
	}
	public java.util.TreeMap showLinksForUser(javax.servlet.http.HttpServletRequest request) throws Exception
	{
		// Keys are localized labels kept in CompareImpl order. A second put with an equal label
		// replaces the earlier URL, so label clashes between branches lose a link.
		TreeMap newLinkProp = new TreeMap(new CompareImpl());
       
       ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request); 
       HdServiceDeskUtil.getInstance().getUserType();
	   ServiceDeskUtil.getInstance().showTask();				
       // Every user with CreateRequests gets a link to WorkOrder.do. Only the label differs: one
       // of two requester labels, picked by whether the service catalog is on, or the technician
       // label.
       if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests"))
       {
			// A null user type makes equalsIgnoreCase throw NullPointerException, which propagates
			// to the caller.
			if(ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Requester"))
		    {
		        if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())
				{
					newLinkProp.put(bnd.getString("sdp.requests.issue.label"),"WorkOrder.do");
				}
				else
				{
					newLinkProp.put(bnd.getString("sdp.requests.quickactions.request.label"),"WorkOrder.do");
				}
            }
		    else
			{
			  newLinkProp.put(bnd.getString("sdp.header.quickactions.newrequest"),"WorkOrder.do");
		    }
       }	                                         

		// Needs both the change module and the CreateChanges role, since isUserPermitted reduces
		// to the same role check.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && isUserPermitted(request,"CreateChanges"))
		{
		  newLinkProp.put(bnd.getString("sdp.common.change"),"AddNewChange.cc");
		}
       	// Both branches use the same label. Under the MSP license the link is a JavaScript call
       	// that opens a project window. Otherwise it posts directly to ProjectAction.
       	if(ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null))
		{
		  if(ServiceDeskUtil.getInstance().isMSPLicense())
		  {
			  newLinkProp.put(bnd.getString("sdp.project.heading.project"),"javascript:openNewProjectWindow()");
          }
	      else
	      {
			  newLinkProp.put(bnd.getString("sdp.project.heading.project"),"ProjectAction.do?submitaction=NewProject");
	      }
		}
       if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateSolutions"))
       {
		   newLinkProp.put( bnd.getString("sdp.header.newsolution"),"AddSolution.do?submitaction=newsolution");
       }
       // One condition adds four links together: asset, workstation, server (the same action with
       // isServer=true) and software license.
       if ((ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))&& (ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")))
       {
          newLinkProp.put(bnd.getString("sdp.header.newasset"),"javascript:showURLInDialog('/AddCI.do?mode=showAssetDialog&filter=allassetproducts','closeButton=no,position=absolute,top=100,height=500,overflow=visible,left=350,modal=yes')");
          newLinkProp.put(bnd.getString("sdp.header.newworkstation"),"ManualNodeAddition.do?mode=get");
		  newLinkProp.put(bnd.getString("sdp.inventory.detailWS.server"),"ManualNodeAddition.do?mode=get&isServer=true");
		  newLinkProp.put(bnd.getString("sdp.common.menu.createnew.swlicence"),"SoftwareLicense.do?operation=new");
       }
       // Inside the Purchase module the two links are independent. A purchase request link also
       // needs purchase requests to be enabled.
       if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase"))
       {
		   if(ServiceDeskUtil.getInstance().isUserContainsRole("CreatePurchaseOrder"))
			{
		     newLinkProp.put(bnd.getString("sdp.header.newpo"),"PurchaseOrder.do?module=newPO&sectionLoad=false");
		   }
		   if(ServiceDeskUtil.getInstance().isUserContainsRole("CreatePR") && ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())
			{
		     newLinkProp.put(bnd.getString("sdp.purchase.request"),"PurchaseRequest.do?task=newPR&sectionLoad=false");
		   }
       }
       if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateContract"))
       {
          newLinkProp.put( bnd.getString("sdp.header.newcontract"),"ContractDef.do");
       }
       // This is an else-if chain, so a user holding both SDSiteAdmin and SDAdmin gets only the
       // site-admin links, and never the product and vendor links.
       if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))
       {
		   newLinkProp.put(bnd.getString("sdp.header.newrequester"),"RequesterDef.do?viewType=add");
         newLinkProp.put( bnd.getString("sdp.requests.common.technician"),"SetUpWizard.do?forwardTo=technician&fromModule=QuickAction");
         
       }
		else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
       {
			// The literal sits on the left, so a missing product.name property (null) counts as
			// "not equal" and the requester and technician links are added.
			if(!"IT360".equals(ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name")))//NO l10n
			{
				newLinkProp.put(bnd.getString("sdp.header.newrequester"),"RequesterDef.do?viewType=add");
			        newLinkProp.put( bnd.getString("sdp.requests.common.technician"),"SetUpWizard.do?forwardTo=technician&fromModule=QuickAction");
			}
		   // For SDAdmin, product and vendor links depend only on the Assets module, not on the
		   // product-name check above.
		   if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
		   {
				newLinkProp.put( bnd.getString("sdp.header.newproduct"),"ProductDef.do?toShowView=addForm");
			 newLinkProp.put(bnd.getString("sdp.header.newvendor"),"VendorDef.do?toShowView=addForm");
		   }
       }
        return newLinkProp;           
	}

	public java.util.TreeMap showTabsForUser(javax.servlet.http.HttpServletRequest request) throws Exception
	{
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request); 
        ServiceDeskUtil.getSDAuthorizationUtil();
        TreeMap tabProperty = new TreeMap(new CompareImpl());
		
		// Home is the only tab added unconditionally, so the returned map is never empty.
		tabProperty.put(bnd.getString("sdp.header.home"),"HomePage.do");
		// The user type may be null. Every later use of utype tests for null first, so a null type
		// just drops the type-specific tabs.
		String utype = HdServiceDeskUtil.getInstance().getUserType();
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Dashboard")) {
			if(ManagerialDashBoardUtil.getInstance().doShowDashboardHeaderTab()){
				tabProperty.put(bnd.getString("sdp.header.dashboard"),"DashBoard.do");
			}
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
		{
			tabProperty.put(bnd.getString("sdp.header.requests"),"WOListView.do");
		}
		if(utype != null && ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))
		{
			// Problems (and changes below) are offered to technicians, or to account managers
			// under the MSP license. Either way the matching View role is still required.
			if(utype.equals("Technician") || (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")))
			{
				if(isUserPermitted(request,"ViewProblems"))
				{
					tabProperty.put(bnd.getString("sdp.header.problems"),"Problems.cc");
				}
			}
		}
		if(utype != null && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
		{
			if(utype.equals("Technician") || (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")))
			{
				if(isUserPermitted(request,"ViewChanges"))
				{
					tabProperty.put(bnd.getString("sdp.header.changes"),"Changes.cc");
				}
			}				
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
			tabProperty.put(bnd.getString("sdp.header.projects"), "ui/projects?mode=list");
		}
		// Releases has no role check. It needs only a technician user type and the change module.
		if (utype != null && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && utype.equals("Technician")) {
			tabProperty.put(bnd.getString("admin.module.releases"), "ui/releases?mode=get"); // No I18N
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions"))
		{
			// The solutions URL comes from SDConfig rather than a fixed action path.
			tabProperty.put(bnd.getString("sdp.header.solutions"),SDConfig.getInstance().getSolutionLink());
		}
		
		if((ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")))
		{
			tabProperty.put(bnd.getString("sdp.header.inventory"),"InventoryHome.do");
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))
		{
			tabProperty.put(bnd.getString("ae.cmdb"),"CMDBAction.do?mode=listView");
		}
		// The purchase tab appears with ViewPurchaseOrder, or for anyone once purchase requests
		// are enabled, as long as the Purchase module is on.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder") || ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()))
		{
			tabProperty.put(bnd.getString("sdp.header.purchase"),"PurchaseOrderList.do");
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract"))
		{
			tabProperty.put(bnd.getString("sdp.header.contracts"),"ContractView.do?contractMode=contractListView");
		}
		// Site admins see the admin tab only when getSites returns at least one site for the
		// "ForHeader" use. SDAdmin sees it unconditionally.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().getSites((Long) null,"ForHeader").isEmpty()))
		{
			Criteria crit1 = new Criteria( Column.getColumn("GlobalConfig","CATEGORY"), "ADMIN", QueryConstants.EQUAL);
			Criteria crit2 = new Criteria( Column.getColumn("GlobalConfig","PARAMETER"), "LANDING_PAGE", QueryConstants.EQUAL);
			Criteria criteria = crit1.and(crit2);
			// Reads the ADMIN/LANDING_PAGE value from the cached GlobalConfig DataObject instead
			// of querying the table. The value may be null when no row matches.
			DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			String landingPage = "app#/admin"; // No I18N
			String landingPageValue=(String) globalConfigDO.getValue("GlobalConfig", "PARAMVALUE",criteria); //No i18N 
			if(landingPageValue!= null && landingPageValue.equals("true")){
				landingPage = "app#/admin"; // No I18N
			}
			tabProperty.put(bnd.getString("sdp.header.admin"), landingPage);
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewReports"))
		{
			tabProperty.put(bnd.getString("sdp.header.reports"),"CustomReportHandler.do");
		}
		if(utype != null && utype.equals("Requester"))
		{
			// "My details" is shown unless the option is null or exactly "Hide". The URL embeds
			// the current user id and opens the requester form in edit mode.
			String reqdetail = ServiceDeskUtil.getInstance().getReqDetailOption();
			if(reqdetail !=null && !"Hide".equals(reqdetail)) {
				tabProperty.put(bnd.getString("sdp.header.mydetails"),"RequesterDef.do?id="+HdServiceDeskUtil.getInstance().getUserId().toString()+"&showUserDetails=true&mode=edit");
			}
			// ADSELFSERVICE Plugin
      			if (IntegrationUtil.getInstance().isMEAppIntegrated("ADSelfService Plus") && IntegrationUtil.getInstance().isMEAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_REQ")) {
				// The tab target is whatever URL the integration settings hold. It is added only
				// when the app is integrated and its requester plugin is enabled.
				String appURL = IntegrationUtil.getInstance().getMEAppURL("ADSelfService Plus");
				tabProperty.put(bnd.getString("sdp.admin.adselfservice"), appURL);
			}
		}
		
		if(utype != null && utype.equals("Technician")){
			tabProperty.put(bnd.getString("sdp.header.community"),"app#/support");
		}
		return tabProperty;
	}

	/**
	 * The request argument is not consulted. The answer depends only on whether the current user
	 * holds a role named operationName.
	 */
	public boolean isUserPermitted(javax.servlet.http.HttpServletRequest request, java.lang.String operationName) throws Exception
	{
        return ServiceDeskUtil.getInstance().isUserContainsRole(operationName);
	}

  /**
   * Matches the request attribute tabName against localized header labels. Any exception, such as
   * a null tabName or user type, is caught and turns into a denial.
   */
  public boolean checkIfAuthorizedPage(javax.servlet.http.HttpServletRequest request)
  {
	  try
	  {
		HdServiceDeskUtil hdsdutil = HdServiceDeskUtil.getInstance();
		String utype = hdsdutil.getUserType();
		String tabName = (String)request.getAttribute("tabName");
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request); 
		// Requesters, except account managers under the MSP license, take this branch. All other
		// users take the per-tab role checks in the else branch.
		if(utype.equals("Requester") && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))) 
		{
			// These five tabs are always refused to such requesters, whatever roles they hold.
			if(tabName.equals(bnd.getString("sdp.header.community")) || tabName.equals(bnd.getString("sdp.header.reports")) || tabName.equals(bnd.getString("sdp.header.inventory")) || tabName.equals(bnd.getString("sdp.header.purchase")) || tabName.equals(bnd.getString("sdp.header.contracts")))
			{
				logger.log(Level.INFO, "<h1> You are not authorized to view this page"+"<h1><br><br><a href=javascript:history.go(-1)>Go Back</a> ");
				return false;
			}
			if(tabName.equals(bnd.getString("sdp.header.admin")))
			{	
				// For requesters the admin tab is allowed with any one of SDAdmin, SDSiteAdmin or
				// SDOrgAdmin. A requester asking for any tab not checked here falls through to
				// return true.
				if(!hdsdutil.isUserContainsRole("SDAdmin") && !hdsdutil.isUserContainsRole("SDSiteAdmin") && !hdsdutil.isUserContainsRole("SDOrgAdmin"))
				{
					logger.log(Level.INFO, "<h1> You are not authorized to view this page"+"<h1><br><br><a href=javascript:history.go(-1)>Go Back</a> ");
					return false;
				}
				else {													  
					return true;																															
				}
			}
		}
		else 
		{
			if(tabName.equals(bnd.getString("sdp.header.home")) && tabName.equals(bnd.getString("sdp.header.community"))) 
			{
				return true;
			}
			// Each tab check below is independent and denies only on its own label. A tab name
			// that matches none of them is allowed.
			if(tabName.equals(bnd.getString("sdp.header.requests")))
			{	
				if(!hdsdutil.isUserContainsRole("ViewRequests"))
				{
					logger.log(Level.INFO, "2 You are not authorized to view this page");
					return false;
				}
			}
			if(tabName.equals(bnd.getString("sdp.header.solutions")))
			{	
				if(!hdsdutil.isUserContainsRole("ViewSolutions"))
				{
					logger.log(Level.INFO, "3 You are not authorized to view this page");
					return false;
				}
			}
			if(tabName.equals(bnd.getString("sdp.header.inventory")))
			{	
				if(!hdsdutil.isUserContainsRole("ViewInventoryWS"))
				{
					logger.log(Level.INFO, "4 You are not authorized to view this page");
					return false;
				}
			}
			if(tabName.equals(bnd.getString("sdp.header.purchase")))
			{	
				// Purchase needs either purchase-order or purchase-request view rights.
				if(!hdsdutil.isUserContainsRole("ViewPurchaseOrder") && !hdsdutil.isUserContainsRole("ViewPR"))
				{
					logger.log(Level.INFO, "5 You are not authorized to view this page");
					return false;
				}
			}
			if(tabName.equals(bnd.getString("sdp.header.contracts")))
			{	
				if(!hdsdutil.isUserContainsRole("ViewContract"))
				{
					// Without ViewContract, the contracts tab is still allowed when the SCP
					// license is active and the user has ViewBillingContract. For example, no
					// ViewContract and no SCP license means denied.
					if(!ServiceDeskUtil.isSCPLicense() || !hdsdutil.isUserContainsRole("ViewBillingContract")) {
						logger.log(Level.INFO, "6 You are not authorized to view this page");
						return false;
					}
				}
			}
			if(tabName.equals(bnd.getString("sdp.header.admin")))
			{	
				// Admin is also allowed, with none of the three roles, when MDH is set up and
				// org-admin operations are enabled for the current thread.
				if(!hdsdutil.isUserContainsRole("SDAdmin") && !hdsdutil.isUserContainsRole("SDSiteAdmin") && !hdsdutil.isUserContainsRole("HelpdeskConfig") && !(MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isOrgAdminOperationEnabled()))
				{
					logger.log(Level.INFO, "7 You are not authorized to view this page");
					return false;
				}
			}
			if(tabName.equals(bnd.getString("sdp.header.reports")))
			{	
				// Reports passes with SDAdmin even without ViewReports.
				if(!hdsdutil.isUserContainsRole("SDAdmin") && !hdsdutil.isUserContainsRole("ViewReports"))
				{
					logger.log(Level.INFO, "8 You are not authorized to view this page");
					return false;
				}
			}
		}
		return true;
		}
		catch(Exception exp)
		{
		  // The trace goes to standard error, not to the logger, and the page is denied.
		  exp.printStackTrace();
		  return false;
		}
   }
  /**
   * Builds the credential from the account row for this login and domain under a fixed service
   * name and host. Without a login, this gives the thread an authenticated user.
   */
  public void loadUserCredential(String loginName, String domainName) throws Exception
  {	  				
	  logger.log(Level.FINE, "Going to load credential in the current thread (non login mode) for login : {0}, domain : {1}", new Object[]{loginName, domainName});
	  String serviceName = "AdventNetServiceDesk";
	  String hostName = "localhost";
	  WritableCredential wcr = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(loginName, serviceName, domainName));
	  wcr.setHostName(hostName);
	  // Roles are added to the writable credential before transform, so the Credential stored for
	  // the thread carries them.
	  MDHUsers.getInstance().addRolesForUser(wcr);
	  
	  Credential c = AuthUtil.transform(wcr);		
	  // Installs the credential for the current thread. Later role checks in this thread see this
	  // user.
	  AuthUtil.setUserCredential(c);
  }
  //Method to check login for the given user
  public Row hasLogin(Long userId) throws Exception
  {
	  // Stays null, and is returned as null, when no AaaLogin row exists for the user id.
	  Row loginRow = null;	
	  Criteria crit = new Criteria(Column.getColumn("AaaLogin","USER_ID"), userId,QueryConstants.EQUAL);
	  logger.log(Level.INFO,"Criteria to check login for the user : {0}",crit);
	  // Fetches only AaaLogin rows whose USER_ID equals userId. If several match, getRow hands
	  // back one of them.
	  DataObject dobj = DataAccessUtil.getInstance().get("AaaLogin",crit);	  	 	   
	  if(!dobj.isEmpty())
	  {	  
		  loginRow = dobj.getRow("AaaLogin");	  	 	  		  
	  }
	  return loginRow;
  }
  
  /**
   * True only when one row matches all three conditions: this work order, the current user as
   * editor, and EDITING_STATUS 1. For example, work order 5 edited by user 10 with status 0 gives
   * false.
   */
  public boolean isEditor(Long woId) throws Exception{
    Long userId = HdServiceDeskUtil.getInstance().getUserId();
    Criteria wosCrit = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woId, QueryConstants.EQUAL);
    Criteria editorCrit = new Criteria(Column.getColumn("WorkOrderStates","EDITORID"), userId, QueryConstants.EQUAL);
    Criteria editingStatusCrit = new Criteria(Column.getColumn("WorkOrderStates","EDITING_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
    // The three criteria are joined by AND, so a row for another editor or a finished edit does
    // not count.
    DataObject wosDo = DataAccessUtil.getInstance().get("WorkOrderStates",(wosCrit.and(editorCrit.and(editingStatusCrit))));
    
    if(wosDo.isEmpty()){
      return false;
    }
    return true;
  }
  
  /**
   * Unlike isEditor, this ignores EDITING_STATUS and returns whoever is recorded as editor. It
   * also returns null when the work order has no state row.
   */
  public Long getEditorId(Long woId) throws Exception{
    Criteria wosCrit = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woId, QueryConstants.EQUAL);
    DataObject wosDo = DataAccessUtil.getInstance().get("WorkOrderStates",wosCrit);
    
    if(wosDo.isEmpty()){
      return null;
    }
    // Guards getRow so that a non-empty DataObject without a WorkOrderStates table yields null
    // instead of a failed lookup.
    if (wosDo.containsTable("WorkOrderStates")) {
    Row workorderStatesRow = wosDo.getRow("WorkOrderStates");
    // The stored EDITORID is cast to Long and may itself be null.
    return (Long)workorderStatesRow.get("EDITORID");
    }
    return null;
  }
}
