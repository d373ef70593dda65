/*
 * Builds query joins and link rows that tie stored attachments to one module record, and reads
 * saved request history files back as text. addModuleJoins extends a SelectQuery rooted at
 * SDeskAttachment with an inner join to the module's link table and filters on the module ID. The
 * Chat case instead builds a new query from Chat_Info. addModuleRow adds a matching link row to a
 * caller's DataObject for a new attachment. readHistoryFiles builds a path under the
 * fileAttachments History tree from the diff, position and request IDs and returns the file's
 * contents, or an empty or partial string on failure.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AttachmentUtilInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HdAttachmentUtil implements AttachmentUtilInterface
{
	/**
	 * Shared instance created on the first getInstance call and returned by every later call.
	 */
	public static HdAttachmentUtil util = null;
	public static Logger logger = Logger.getLogger(HdAttachmentUtil.class.getName());

	public HdAttachmentUtil() throws Exception {
		logger.log(Level.INFO," HdAttachmentUtil ");
	}

	public static HdAttachmentUtil getInstance() throws Exception {
		if(util==null){
			util = new HdAttachmentUtil();
		}
		return util;
	}

	/**
	 * Expects sql to select from SDeskAttachment, since each non-Chat join's left side is that
	 * table. A module name with no branch, including Product without an SCP license, returns sql
	 * with no join and no criteria added.
	 */
	public SelectQuery  addModuleJoins(SelectQuery sql, String moduleName,Long modID)
	{
            Join join = null;
            // Each branch pairs a link table with its owning-ID column, for example Change uses
            // ChangeFileAttachment.CHANGEID = modID.
            if (moduleName.equals("Solutions")) {
                join = new Join("SDeskAttachment","SolutionsAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"},Join.INNER_JOIN);
                sql.setCriteria(new Criteria(Column.getColumn("SolutionsAttachment", "SOLUTIONID"),modID, QueryConstants.EQUAL));
            } else if (ServiceDeskUtil.isSCPLicense() && moduleName.equals("Product")) {
                join = new Join("SDeskAttachment","ComponentAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"},Join.INNER_JOIN);
                sql.setCriteria(new Criteria(Column.getColumn("ComponentAttachment", "COMPONENTID"),modID, QueryConstants.EQUAL));
            }
            else if (moduleName.equals("Change")) {
                join = new Join("SDeskAttachment", "ChangeFileAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
                sql.setCriteria(new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), modID, QueryConstants.EQUAL));
            } 
            else if (moduleName.equals("ChangeAssess")) {
                join = new Join("SDeskAttachment", "AssessmentFileAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
                sql.setCriteria(new Criteria(Column.getColumn("AssessmentFileAttachment", "ASSESSMENTID"), modID, QueryConstants.EQUAL));
            } 
            else if (moduleName.equals("ReleaseNotifications")){
                join = new Join("SDeskAttachment", "ReleaseNotify_Attachments", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
                sql.setCriteria(new Criteria(Column.getColumn("ReleaseNotify_Attachments", "NOTIFICATIONID"), modID, QueryConstants.EQUAL));
            } else if (moduleName.equals("Chat")) {
            	// The caller's query is dropped and a new one rooted at Chat_Info is returned, so
            	// whatever was on sql is lost. Left joins keep chat rows that have no attachments.
            	sql=null;
            	Table chatInfoTable=new Table("Chat_Info");
            	sql= new SelectQueryImpl(chatInfoTable);
        		Join chatAttachmentsJoin=new Join("Chat_Info","ChatAttachments",new String[] {"CHAT_INFOID"},new String[] {"CHAT_INFOID"},Join.LEFT_JOIN);
        		sql.addJoin(chatAttachmentsJoin);
        		Join attachmentJoin=new Join("ChatAttachments","SDeskAttachment",new String[] {"ATTACHMENTID"},new String[] {"ATTACHMENTID"},Join.LEFT_JOIN);
        		sql.addJoin(attachmentJoin);  
        		sql.addSelectColumn(new Column("Chat_Info", "*"));
        		sql.addSelectColumn(new Column("ChatAttachments", "*"));
        		sql.setCriteria(new Criteria(new Column("Chat_Info","CHATID"),modID,QueryConstants.EQUAL));
            }
            // Stays null for Chat and for unmatched names, where nothing is joined here.
            if(join!=null){
            sql.addJoin(join);
            }
            return sql;
	}

	public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow, Long userID,Long time,String desc) throws Exception
	{
		// Forwards with isDescAsAtachment set to false; the longer overload does not read that
		// flag.
		return addModuleRow(attDO,moduleName, modId, attachmentRow,userID,time,desc,false);

	}
	/**
	 * Adds one link row pointing at attachmentRow's ATTACHMENTID for the module. An unmatched module
	 * name returns attDO with no row added. Only Product and ChangeAssess record who attached the
	 * file and when.
	 */
	public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow, Long userID,Long time,String desc,boolean isDescAsAtachment) throws Exception
	{

		// The attachment row must already carry its ATTACHMENTID, which each link row copies.
		// Release is handled here but has no branch in addModuleJoins.
		if(moduleName.equals("Solutions"))
		{
			Row attRow= new Row("SolutionsAttachment");
			attRow.set("SOLUTIONID", modId);
			attRow.set("ATTACHMENTID",attachmentRow.get("ATTACHMENTID"));
			attDO.addRow(attRow);
		}
		
		else if (ServiceDeskUtil.isSCPLicense() && moduleName.equals("Product"))
				{
					Row attRow= new Row("ComponentAttachment");
					attRow.set("COMPONENTID", modId);
					attRow.set("ATTACHMENTID",attachmentRow.get("ATTACHMENTID"));
					attRow.set("ATTACHED_BY", userID);
					attRow.set("ATTACHED_ON", time);
					attDO.addRow(attRow);
				}
        else if(moduleName.equals("Change"))
        {
            Row attRow= new Row("ChangeFileAttachment");
            attRow.set("CHANGEID", modId);
            attRow.set("ATTACHMENTID",attachmentRow.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        }
        else if(moduleName.equals("Release"))
        {
            Row attRow= new Row("ReleaseAttachments");
            attRow.set("RELEASEID", modId);
            attRow.set("ATTACHMENTID",attachmentRow.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        }
        else if(moduleName.equals("ReleaseNotifications"))
        {
            Row attRow= new Row("ReleaseNotify_Attachments");
            attRow.set("NOTIFICATIONID", modId);
            attRow.set("ATTACHMENTID",attachmentRow.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        }
        
        else if(moduleName.equals("ChangeAssess")){
            Row attRow= new Row("AssessmentFileAttachment");
            attRow.set("ASSESSMENTID", modId);
            attRow.set("ATTACHMENTID",attachmentRow.get("ATTACHMENTID"));
            attRow.set("ATTACHEDBY", userID);
            attRow.set("ATTACHEDON", time);
            attRow.set("TITLE", desc);
            attDO.addRow(attRow);
        }
        
        
                
        return attDO;
	}
        
    /**
     * Returns an empty string when the file is missing or unreadable, because every exception is
     * logged at INFO and swallowed.
     */
    public String readHistoryFiles(Long diffId,String position,Long woID,String columnName){
        StringBuilder content=new StringBuilder();
        try{
            // Position goes through SecurityUtil's removeDirectoryTraversalChars before it becomes
            // part of the file name.
            position=SecurityUtil.getInstance().removeDirectoryTraversalChars(position);
        // For example, diffId 42 and position "old" give 42_old.html.
        String filename=diffId+"_"+position+".html";
        ServiceDeskUtil.getInstance().getAttachmentPath();        
        String fileRange=AttachmentUtil.getInstance().getFolderNameForID(woID);
        String portalBasedPath=ServiceDeskUtil.getInstance().getPortalBasedPath();
        // No separator is inserted between portalBasedPath and History, so any separator must come
        // from that value. With woID 7 the path ends in History/Request/<fileRange>/7/42_old.html,
        // where fileRange comes from getFolderNameForID(woID).
        String filePath=".."+File.separator+"fileAttachments"+File.separator+portalBasedPath+"History"+  File.separator+"Request"+File.separator + fileRange+  File.separator+woID+File.separator+filename;
        // Only the exact value RESOLUTION switches the folder to Resolution; null or any other
        // column keeps Request.
        if(columnName!=null && columnName.equals("RESOLUTION")){
            filePath=".."+File.separator+"fileAttachments"+File.separator+portalBasedPath+"History"+  File.separator+"Resolution"+File.separator + fileRange+  File.separator+woID+File.separator+filename;
        }
        // The relative path built above is turned into an absolute file path by AttachmentUtil
        // before it is opened.
        filePath=AttachmentUtil.getInstance().getAbsolutePath(filePath);
        FileReader fr=new FileReader(filePath);
        // The file is read in 2048-char chunks, and only the count returned by each read is
        // appended, so a short final chunk adds no stale characters.
        int bufferSize=2*1024;
        char buffer[]=new char[bufferSize];
        int byteRead=-1;
        while((byteRead=fr.read(buffer,0,bufferSize)) != -1){
            content.append(new String(buffer,0,byteRead));
            }
        fr.close();
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while reading the description history file::"+e);
        }        
        return content.toString();
    }   
}
