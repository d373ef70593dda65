/*
 * Builds the query behind the solutions list view and answers its JSON requests.
 * fetchAndCacheSelectQuery picks a view name from request parameters, user preferences, state
 * parameters or request attributes, and passes it to getSolutionsListQuery. That method stacks
 * criteria onto a base query: a status or custom-view filter, then topic, search, requester
 * visibility and a permission check. When a JSON request carries requestID,
 * getSolutionAssociationDetails runs first. It stores request attributes and state that the later
 * steps read. setSortColumn and setCriteria read the alias map that fetchAndCacheSelectQuery
 * rebuilds on each call.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SolutionsListViewController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(SolutionsListViewController.class.getName());
	/**
	 * Keys are column aliases; each value is a table, a column and a third name, passed to
	 * SearchSortController when sorting and filtering. initAliasMap fills it.
	 */
	private HashMap alisesMap=null;
	private static SolutionsListViewController solutionsListViewController = null;
	private static MessageUtil messageUtil = MessageUtil.getInstance();
	
	/**
	 * Creates one shared instance on first call and returns that same instance afterwards.
	 */
	public static SolutionsListViewController getInstance() throws Exception {
		if (solutionsListViewController == null) {
			solutionsListViewController = new SolutionsListViewController();
		}
		return solutionsListViewController;
	}
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
        throws java.lang.Exception
	{
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS",null); 
		// Rebuilds the alias map here so that setSortColumn and setCriteria, which run against
		// this instance, see a filled map.
		initAliasMap();
       
        String dataFor = null;
        // JSON path. The association step must run before getListFilter, because it can set the
        // SearchString, TopicId and viewName request attributes that later steps read.
        if("true".equals(viewCtx.getRequest().getParameter("getasjson"))){
			if(viewCtx.getRequest().getParameter("requestID") != null){
				getSolutionAssociationDetails(viewCtx);
			}
            dataFor = getListFilter(viewCtx);
        }
        else {
            // Non-JSON path. A logged-in user's chosen viewName is first saved as the
            // Solution_List_PREFERENCE preference and then read back, so the last saved choice
            // wins. An anonymous user gets the state parameter directly.
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            if (viewCtx.getStateParameter("viewName")!=null) {
                if (userID == null) {
                    dataFor = (String)viewCtx.getStateParameter("viewName");
                } else {
                    ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(), "Solution_List_PREFERENCE",(String)viewCtx.getStateParameter("viewName"));
                }
            }
            if (userID != null) {
                dataFor = ServiceDeskUtil.getInstance().getUserPreference(viewCtx.getRequest(), "Solution_List_PREFERENCE");
            }
        }
        
        // If nothing is chosen, the viewName request attribute is used, which the association step
        // may have set to AllApprovedSolutions. The last fallback is AllSolutions.
        if(dataFor == null){
            dataFor = (String)viewCtx.getRequest().getAttribute("viewName");
        }
        if (dataFor == null) {
            dataFor = "AllSolutions";
        }
        return getSolutionsListQuery(dataFor, viewCtx);
    }

    /**
     * Maps a user-facing filter word to an internal view name, ignoring case. For example,
     * filter=Approved becomes "approved" and then AllApprovedSolutions. An unknown or empty filter
     * returns null, so the caller's fallbacks decide.
     */
    private String getListFilter(ViewContext viewCtx) throws Exception
	{
        HttpServletRequest request = viewCtx.getRequest();
        // Called only from the JSON path, where getasjson is set, so the JSON names search_string
        // and filter are the ones read.
        String searchParamName = request.getParameter("getasjson")!=null?"search_string":"SearchString";
        String filterParamName = request.getParameter("getasjson")!=null?"filter":"viewName";
		// Copies a real search string into the SearchString attribute, which applySearchCriteria
		// reads first. Empty strings and the literal "null" are ignored.
		if ((request.getParameter(searchParamName) != null)&& (!"".equals(request.getParameter(searchParamName)))&& (!"null".equals(request.getParameter(searchParamName)))){
			String searchString = request.getParameter(searchParamName);
			request.setAttribute("SearchString", searchString);
        }
        if(request.getParameter(filterParamName)!=null && !"".equals(request.getParameter(filterParamName))){
            Map list_StatusFilterMap = new HashMap();
            list_StatusFilterMap.put("approved", "AllApprovedSolutions");
            list_StatusFilterMap.put("unapproved", "AllUnApprovedSolutions");
            list_StatusFilterMap.put("approval pending", "Approval_PendingSolutions");
            list_StatusFilterMap.put("rejected", "RejectedSolutions");
            String filter = request.getParameter(filterParamName).toLowerCase();
            if(list_StatusFilterMap.containsKey(filter)){
                return (String)list_StatusFilterMap.get(filter);
            }
        }
        return null;
    }
    // The last Criteria argument is a comparator code of the query API.
    private SelectQuery getSolutionCustomViewCriteria(SelectQuery sqImpl,String filterType) throws Exception{
        if("DueForReviewSolutions".equalsIgnoreCase(filterType)){
                Criteria crit = new Criteria(Column.getColumn("SolutionInfo", "REVIEW_DATE"), 0, QueryConstants.GREATER_THAN);
                sqImpl.setCriteria(sqImpl.getCriteria().and(crit.and(new Criteria(Column.getColumn("SolutionInfo", "REVIEW_DATE"),System.currentTimeMillis(),QueryConstants.LESS_THAN))));
        }
        else if("DueForReviewNext30DaysSolutions".equalsIgnoreCase(filterType)){
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH,30);
                Criteria crit = new Criteria(Column.getColumn("SolutionInfo", "REVIEW_DATE"), System.currentTimeMillis(), QueryConstants.GREATER_THAN);
                sqImpl.setCriteria(sqImpl.getCriteria().and(crit.and(new Criteria(Column.getColumn("SolutionInfo", "REVIEW_DATE"),cal.getTimeInMillis(),QueryConstants.LESS_THAN))));
        }
        else if("ExpiringNext15DaysSolutions".equalsIgnoreCase(filterType)){
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH,15);
                Criteria crit = new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), System.currentTimeMillis(), QueryConstants.GREATER_THAN);
                sqImpl.setCriteria(sqImpl.getCriteria().and(crit.and(new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"),cal.getTimeInMillis(),QueryConstants.LESS_THAN))));
        }
        else if("ExpiryNotSetSolutions".equalsIgnoreCase(filterType)){
                // The "not set" views match rows whose date column holds -1.
                sqImpl.setCriteria(sqImpl.getCriteria().and(new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), -1, QueryConstants.EQUAL)));
        }
        else if("ReviewNotSetSolutions".equalsIgnoreCase(filterType)){
                sqImpl.setCriteria(sqImpl.getCriteria().and(new Criteria(Column.getColumn("SolutionInfo", "REVIEW_DATE"), -1, QueryConstants.EQUAL)));
        }
        return sqImpl;
    }
    /**
     * A null filter returns null instead of a query. All added criteria are AND-ed onto the base
     * query from SolutionDetailsUtil, and the result goes through getModifiedQuery.
     */
    protected SelectQuery getSolutionsListQuery(String filterType, ViewContext viewCtx)
        throws Exception
	{ 
        if (filterType == null) {
            return null;
        }
        SelectQuery sqImpl = SolutionDetailsUtil.getInstance().getSolutionsSelectQuery();
        Map list_StatusFilterMap = new HashMap();
            list_StatusFilterMap.put("AllApprovedSolutions", "Approved");
            list_StatusFilterMap.put("AllUnApprovedSolutions", "UnApproved");
            list_StatusFilterMap.put("Approval_PendingSolutions", "Approval Pending");
            list_StatusFilterMap.put("RejectedSolutions", "Rejected");
            list_StatusFilterMap.put("ExpiredSolutions", "Expired");
        Map customViewList = new HashMap();
            customViewList.put("DueForReviewSolutions", "Due for Review");
            customViewList.put("ExpiringNext15DaysSolutions", "Expiring in next 15 days");
            customViewList.put("DueForReviewNext30DaysSolutions", "Due for Review in next 30 days");
            customViewList.put("ExpiryNotSetSolutions", "Solutions without expiry date");
            customViewList.put("ReviewNotSetSolutions", "Solutions without review date");
            
            Long listViewFilterStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId((String)list_StatusFilterMap.get(filterType));
               // A status view filters on that single STATUSID. Any other view excludes Expired
               // solutions, unless an apiForm request attribute is present. It then applies the
               // custom-view date filter when the name is one of those views.
               if(list_StatusFilterMap.containsKey(filterType)){
                    sqImpl.setCriteria(sqImpl.getCriteria().and(new Criteria(Column.getColumn("Solution", "STATUSID"), listViewFilterStatus, QueryConstants.EQUAL)));
               }
               else {
				//If invoked by API, don't call this criteria
				if(viewCtx.getRequest().getAttribute("apiForm") == null){
                   sqImpl.setCriteria(sqImpl.getCriteria().and(new Criteria(Column.getColumn("Solution", "STATUSID"), SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired"), QueryConstants.NOT_EQUAL)));
				}
                   if(customViewList.containsKey(filterType)){
                        sqImpl = getSolutionCustomViewCriteria(sqImpl, filterType);
                   }
               } 
		String forwardedFromSearch = (String) viewCtx.getRequest().getAttribute("forwardedFromSearch");
        // When isMSPOrSCP holds and a TopicGroupId attribute exists, the topic-group hook replaces
        // the topic filter. Otherwise the topic filter is skipped for the two mobile client
        // headers and for requests forwarded from search.
        if(ServiceDeskUtil.isMSPOrSCP() && viewCtx.getRequest().getAttribute("TopicGroupId")!=null){
            applyTopicGroupCriteria(sqImpl, viewCtx);
        }
        else {
			// The APICLIENT header takes precedence over the requestFrom header.
			String apiClient = viewCtx.getRequest().getHeader("APICLIENT");
			if(apiClient==null){
				apiClient = viewCtx.getRequest().getHeader("requestFrom");
			}
			if(!"sdp_mobile".equalsIgnoreCase(apiClient) && !"sdpmobilenative".equalsIgnoreCase(apiClient) && forwardedFromSearch == null)
            {
              applyTopicCriteria(sqImpl, viewCtx);
            }
        }
      
        applySearchCriteria(sqImpl, viewCtx);
        	// Only non-technician users get the visibility restriction for public, group-permitted
        	// and approved solutions.
        	if (!"Technician".equals(HdServiceDeskUtil.getInstance().getUserType())) {
            applyRequesterCriteria(sqImpl); 
        	}
      
        // Replaces the whole criteria rather than AND-ing it. Every earlier filter is dropped and
        // only SOLUTIONID -1 matches. This happens when a logged-in user lacks the ViewSolutions
        // role, or when the association step set solutionid to "-1" after a failure.
        if ( (ServiceDeskUtil.getInstance().getUserId() != null && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")) || (viewCtx.getStateParameter("solutionid") != null && viewCtx.getStateParameter("solutionid").equals("-1")) ) {
		Criteria crit = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), new Long(-1), QueryConstants.EQUAL);
            sqImpl.setCriteria(crit);
            
        }
        	return getModifiedQuery(sqImpl);
		}
    
    
	 /**
	  * Passes the query through RelationalAPI's getModifiedQuery. It then limits the result to a
	  * range of 25 rows starting at index 1, whatever the caller asked for.
	  */
	 private SelectQuery getModifiedQuery(SelectQuery solutionQuery)
	        throws Exception
	    {
	        SelectQuery modifiedQuery = RelationalAPI.getInstance().getModifiedQuery(solutionQuery);
	                
	        RelationalAPI.getInstance().getSelectSQL(modifiedQuery);
	        
	        modifiedQuery.setRange(new Range(1, 25));//No I18N
	
	        return modifiedQuery;
	    }
    /**
     * Resolves the topic in order from the first non-null source: request attribute, session
     * attribute keyed by the current helpdesk, the PerferedTopicId preference for logged-in users,
     * then the TopicId state parameter. A topic of 0 or none applies no topic filter.
     */
    private void applyTopicCriteria(SelectQuery solutionListQuery, ViewContext viewCtx) throws Exception {
        Long topicID = (Long) viewCtx.getRequest().getAttribute("TopicId");
		ArrayList<Long> associatedSolution =(ArrayList)  viewCtx.getRequest().getAttribute("associatedSolutionIDs");

        if (topicID == null) {
            topicID = (Long) viewCtx.getRequest().getSession().getAttribute("TopicId_" + MDHThreadLocal.getHelpdesk());
        }
        if (topicID == null && HdServiceDeskUtil.getInstance().getUserId() != null && ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "PerferedTopicId") != null) {
            topicID = new Long(ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "PerferedTopicId"));
        }
        if (topicID == null && viewCtx.getStateParameter("TopicId") != null) {
        	topicID = new Long((String) viewCtx.getStateParameter("TopicId"));
        }
        if (topicID != null && topicID.longValue() != 0) {
        	// Stores the resolved topic as a state parameter, so the later state-parameter
        	// fallback can find it again.
        	viewCtx.setStateParameter("TopicId", topicID.toString());
			ArrayList subTopicIDs = TopicUtil.getInstance().getSubTopicIds(topicID);
            // The topic itself goes at index 0, so the IN list covers the topic and all its
            // sub-topics.
            subTopicIDs.add(0, topicID);
			
			if (subTopicIDs != null) {
			    Criteria browseCriteria = new Criteria(Column.getColumn("Solution", "TOPICID"), 
			    							subTopicIDs.toArray(), QueryConstants.IN);
			    
	           // Here and below, the new criteria is AND-ed with any existing criteria, or becomes
	           // the criteria if there is none yet.
	           solutionListQuery.setCriteria(solutionListQuery.getCriteria() != null ? solutionListQuery.getCriteria().and(browseCriteria) : browseCriteria);
		}
	}
		// Excludes solutions already associated with the request. The association step stores this
		// list for JSON requests that carry requestID.
		if(associatedSolution!=null && !associatedSolution.isEmpty()){
			Criteria criteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"),associatedSolution.toArray(), QueryConstants.NOT_IN);
			 solutionListQuery.setCriteria(solutionListQuery.getCriteria() != null ? solutionListQuery.getCriteria().and(criteria) : criteria);
		}
      
    }
    /**
     * Leaves the query unchanged. Being protected, a subclass can override it to add a topic-group
     * filter.
     */
    protected void applyTopicGroupCriteria(SelectQuery solutionListQuery, ViewContext viewCtx) throws Exception {
      return;
    }
    /**
     * The search text comes from the request attribute, falling back to the SearchString state
     * parameter. Without text, the SDSolutionsListView view only gets a sort by SOLUTIONID.
     */
    private void applySearchCriteria(SelectQuery solutionListQuery, ViewContext viewCtx)
		throws Exception {
		String searchText = (String) viewCtx.getRequest().getAttribute("SearchString");
        String searchField = null;
		if (searchText == null) {
			searchText = (String) viewCtx.getStateParameter("SearchString");
		}
		if (searchText != null) {
			 // The field prefix comes from the request attribute, then the user's saved preference
			 // (both only for logged-in users), then the session. It is joined onto the text. For
			 // example, "Entire_Content:" plus "printer" gives "Entire_Content:printer".
			 if(HdServiceDeskUtil.getInstance().getUserId() != null && viewCtx.getRequest().getAttribute("Solution_Search_Fields") != null) {
                 searchField = (String) viewCtx.getRequest().getAttribute("Solution_Search_Fields");
                 searchText = searchField.concat(searchText);
             }
             else if (HdServiceDeskUtil.getInstance().getUserId() != null && ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(),"Solution_Search_Fields") != null){
                     searchField = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(),"Solution_Search_Fields");
                     searchText = searchField.concat(searchText);
                 } 
              else if (viewCtx.getRequest().getSession().getAttribute("Solution_Search_Fields") != null ){
                  searchField = (String) viewCtx.getRequest().getSession().getAttribute("Solution_Search_Fields");
                  searchText = searchField.concat(searchText);
              } 
			// Saves the prefixed text for later requests. invokeSearch is expected to leave its
			// criteria in the SearchCriteria request attribute, which is read right after.
			viewCtx.setStateParameter("SearchString", searchText);
			TopicDetailsAction.getInstance().invokeSearch(searchText, viewCtx.getRequest(),viewCtx);
			Criteria searchCriteria = (Criteria) viewCtx.getRequest().getAttribute("SearchCriteria");
			if (searchCriteria == null) {
				//Just add impossible criteria
				searchCriteria = new Criteria(Column.getColumn("Solution", "TOPICID"), -1, QueryConstants.EQUAL);
			}
            solutionListQuery.setCriteria(solutionListQuery.getCriteria() != null ? solutionListQuery.getCriteria().and(searchCriteria) : searchCriteria);
        } else if ("SDSolutionsListView".equals(viewCtx.getUniqueId())) {
             // The second argument false sorts by SOLUTIONID in descending order.
             solutionListQuery.addSortColumn(new SortColumn(Column.getColumn("Solution", "SOLUTIONID"), false));
        }
	}

    /**
     * Applies the restriction for the logged-in user's groups; the two-argument form takes an
     * explicit user.
     */
    public void applyRequesterCriteria(SelectQuery solutionListQuery) throws Exception
    {
        applyRequesterCriteria(solutionListQuery, null);
    }
    /**
     * Without the SCP license, the criteria is built as ISPUBLIC true AND (HAS_USER_GROUP false OR
     * SOLUTIONID in the user's permitted set) AND status Approved. The OR branch is added only
     * when the user has at least one group.
     */
    public void applyRequesterCriteria(SelectQuery solutionListQuery, Long userId) throws Exception
    {
        Criteria requesterCriteria =new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
        
        if (!ServiceDeskUtil.isSCPLicense())
		{
			ArrayList usergp = new ArrayList();
			
			if(userId==null){
				usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
			}
			else {
				usergp = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
			}
			
			logger.log(Level.FINE,"Permitted user groups:: {0}",usergp); //No I18N

			Criteria userGroupCrit = new Criteria(Column.getColumn("SolutionInfo", "HAS_USER_GROUP"), Boolean.FALSE, QueryConstants.EQUAL);
	
			if(usergp !=null && !usergp.isEmpty()){
				DerivedColumn solList = SolutionPermissionUtil.getInstance().getUserPermittedSolutions(usergp);
					userGroupCrit = userGroupCrit.or(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solList, QueryConstants.IN));
			}
			requesterCriteria = requesterCriteria.and(userGroupCrit);
		}
		else {
			// Under the SCP license, SolutionUtil adjusts the query and the result is reassigned.
			// The final AND below then applies the ISPUBLIC criterion to the returned query, with
			// no group or status terms.
			solutionListQuery = SolutionUtil.getInstance().setCriteriaForRequesterforSCP(solutionListQuery,requesterCriteria);
			logger.log(Level.FINE,"SCP solutionListQuery:: {0}",solutionListQuery); //No I18N
		}
        if (!ServiceDeskUtil.isSCPLicense()) {
	        Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
	        requesterCriteria = requesterCriteria.and(new Criteria(Column.getColumn("Solution", "STATUSID"), approveStatus, QueryConstants.EQUAL));
        }
        solutionListQuery.setCriteria(solutionListQuery.getCriteria() != null ? solutionListQuery.getCriteria().and(requesterCriteria) : requesterCriteria);      
       
    }
    

  
    
    public String getTitle(ViewContext vc) {
    	return SDDataManager.getInstance().getProductName();
    }
    
	/**
	 * Both overrides first run the superclass behaviour, then let SearchSortController map aliased
	 * columns through alisesMap.
	 */
	public void setSortColumn(SelectQuery query, ViewContext viewCtx)throws Exception {
		super.setSortColumn(query, viewCtx);
		SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
	}
	
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		super.setCriteria(query, viewCtx);
		SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
	}

	/**
	 * Each entry maps an alias to a table, a column and a third name, for example TOPICID to
	 * Solution, TOPICID, TopicName.
	 */
	private void initAliasMap() throws Exception
	{
		alisesMap = new HashMap();
		alisesMap.put("LASTUPDATEDBY",new String[]{"SolutionInfo","LASTUPDATEDBY","UserName"});
		alisesMap.put("CREATEDBY",new String[]{"SolutionInfo","CREATEDBY","UserName"});
		alisesMap.put("TOPICID",new String[]{"Solution","TOPICID","TopicName"});
		alisesMap.put("STATUSID",new String[]{"Solution","STATUSID","SolutionStatus"});
	}
	
	/**
	 * Prepares request attributes for suggesting solutions for one request. requestID is parsed
	 * before the try block, so a non-numeric value throws out of this method rather than being
	 * caught below.
	 */
	private void getSolutionAssociationDetails(ViewContext viewCtx) throws Exception
	{
		Long statusID = null;
		String status = null;
		Long requestID = new Long(viewCtx.getRequest().getParameter("requestID"));
		SDPAPIForm apiForm = (SDPAPIForm) viewCtx.getRequest().getAttribute("apiForm");
		Long topicID = null;
		
		DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(requestID);
		// The request's status name is read only when its personality data contains a
		// WorkOrderStates row; otherwise status stays null and the closed check below is skipped.
		if(personalityDO.containsTable("WorkOrderStates")){
			Row wosRow = personalityDO.getRow("WorkOrderStates");
			statusID = (Long)wosRow.get("STATUSID");
			status = SDUtil.getInstance().getStatusInternalName(statusID, null);
		}
		
		// An explicit TopicId is copied into a request attribute, where applyTopicCriteria reads
		// it first. It also suppresses the default search below.
		if(viewCtx.getRequest().getParameter("TopicId") != null){
			topicID = new Long(viewCtx.getRequest().getParameter("TopicId"));
			viewCtx.getRequest().setAttribute("TopicId",topicID);
		}
		
		apiForm.setEntity("solutions");
		
		try{
			// Requires all three: technician user type, the ViewRequests role and the
			// ViewSolutions role.
			if(!HdServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Technician") || !HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") || !HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")){
				
				logger.log(Level.INFO,"UNAUTHORIZED ACCESS");
				throw MessageUtil.getInstance().constructNotAuthorizedSDException();
			}
			
			// Requests whose status is Resolved or Closed, compared ignoring case, get an error
			// message instead of suggestions.
			if(status != null && ("Resolved".equalsIgnoreCase(status) || "closed".equalsIgnoreCase(status))){
				ServiceDeskException sde = new ServiceDeskException();
				sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.resolvedorclosed"));
				logger.log(Level.INFO,"SOLUTION SUGGESTIONS NOT LISTED FOR RESOLVED/CLOSED REQUEST");
				throw sde;
			}
			
			// Only a viewable request that is neither in trash nor archived gets the exclusion
			// list, the default search and the approved-only view. Otherwise nothing is set and
			// the usual fallbacks apply.
			if(SolutionAssociationUtil.getInstance().isRequestViewable(requestID) && !SolutionAssociationUtil.getInstance().isTrashRequest(requestID) && !SolutionAssociationUtil.getInstance().isArchiveRequest(requestID)){
				ArrayList<Long> solutionIDs = SolutionAssociationUtil.getInstance().getAssociatedSolutionIDs(requestID);
				viewCtx.getRequest().setAttribute("associatedSolutionIDs",solutionIDs);

				// With no usable search_string and no TopicId, a search string derived from the
				// request is used. Its field prefix comes from the user's preference, defaulting
				// to Entire_Content:.
				if(((viewCtx.getRequest().getParameter("search_string") == null) || ("".equals(viewCtx.getRequest().getParameter("search_string")))|| ("null".equals(viewCtx.getRequest().getParameter("search_string")))) && topicID==null){
					String searchString = SolutionAssociationUtil.getInstance().getSearchString(requestID);
					viewCtx.getRequest().setAttribute("SearchString", searchString);
					String searchField = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "Solution_Search_Fields"); 
					if(searchField == null){
						searchField = "Entire_Content:";//NO I18N
					}
					viewCtx.getRequest().setAttribute("Solution_Search_Fields", searchField);
				}

				viewCtx.getRequest().setAttribute("viewName","AllApprovedSolutions");
			}
			
		}catch(Exception e){
			// A ServiceDeskException becomes an operation status "0" on the API form; other
			// exceptions are only logged. In both cases solutionid is set to "-1", so
			// getSolutionsListQuery collapses its criteria to SOLUTIONID -1.
			if(e instanceof ServiceDeskException){
				apiForm.addOperationStatus("0",((ServiceDeskException) e).getStatusMessageForm());
			}
			else{
				logger.log(Level.INFO,"Exception in get_all operation of solution to request association ---> "+e.getMessage());//No I18N
				e.printStackTrace();
			}
			viewCtx.setStateParameter("solutionid", "-1");
		}
	}
}
