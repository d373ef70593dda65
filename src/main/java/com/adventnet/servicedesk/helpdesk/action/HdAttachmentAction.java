/*
 * Serves one Struts request per call, chosen by the operation parameter. Attach moves the uploaded
 * files into the record's folder and saves SDeskAttachment rows together with the module rows from
 * HdAttachmentUtil. List runs the record's attachment query, and history prints a snapshot. Attach
 * and list both finish through write, so they answer with plain-text rows rather than a view.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Attachments of a module's record (HdAttachment.do, operation = attach, list or history; module
 * and id name the record). Files go to fileAttachments/<portal><module>/<id folder>/<id>/.
 */
public class HdAttachmentAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String operation = request.getParameter("operation");
		if ("attach".equals(operation))
		{
			return attach(mapping, form, request, response);
		}
		// Any other operation, including none, lists; only attach and history are matched exactly.
		return "history".equals(operation) ? history(mapping, form, request, response) : list(mapping, form, request, response);
	}

	/** Saves the uploaded files as SDeskAttachment rows linked to the record. */
	public ActionForward attach(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String module = request.getParameter("module");
		// A missing or non-numeric id throws NumberFormatException before any folder is made.
		Long modId = Long.valueOf(request.getParameter("id"));
		// The leading .. makes getAbsolutePath resolve the folder under the parent of the working
		// directory, and this same relative string is stored in ATTACHMENTPATH; id 12 puts the
		// files in .../0_5000/12.
		String folder = ".." + File.separator + "fileAttachments" + File.separator + ServiceDeskUtil.getInstance().getPortalBasedPath() + SecurityUtil.getInstance().removeDirectoryTraversalChars(module)
			+ File.separator + AttachmentUtil.getInstance().getFolderNameForID(modId) + File.separator + modId;
		File dir = new File(AttachmentUtil.getInstance().getAbsolutePath(folder));
		dir.mkdirs();
		DataObject attDO = new DataObject();
		// Items come from the multipart filter's request attribute. An item's exception is
		// rethrown, so nothing reaches the database, though files already moved for earlier items
		// stay on disk.
		for (UploadedFileItem item : (List<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST"))
		{
			if (item.getException() != null)
			{
				throw item.getException();
			}
			String name = SecurityUtil.getInstance().removeDirectoryTraversalChars(item.getFileName());
			File file = new File(dir, name);
			// A file already of that name is overwritten, while a new row still points at the same
			// path.
			Files.move(item.getUploadedFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Row attRow = new Row("SDeskAttachment");
			attRow.set("ATTACHMENTNAME", name);
			attRow.set("ATTACHMENTPATH", folder + File.separator + name);
			attRow.set("FILESIZE", file.length());
			attDO.addRow(attRow);
			// attDO is the one object added after the loop, so the rows placed in it for every
			// file are saved by a single add.
			HdAttachmentUtil.getInstance().addModuleRow(attDO, module, modId, attRow, ServiceDeskUtil.getInstance().getUserId(), System.currentTimeMillis(), request.getParameter("description"));
		}
		DataAccessUtil.getInstance().add(attDO);
		return write(response, attDO);
	}

	/** The rows of the record's attachments query, one a line. */
	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
		query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
		query = HdAttachmentUtil.getInstance().addModuleJoins(query, request.getParameter("module"), Long.valueOf(request.getParameter("id")));
		return write(response, DataAccessUtil.getInstance().get(query));
	}

	/** A request's history snapshot (diffId, position, woID and the column). */
	public ActionForward history(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		response.setContentType("text/html;charset=UTF-8");
		// diffId and woID must be numeric, or Long.valueOf throws before anything is written.
		response.getWriter().print(HdAttachmentUtil.getInstance().readHistoryFiles(Long.valueOf(request.getParameter("diffId")), request.getParameter("position"), Long.valueOf(request.getParameter("woID")), request.getParameter("column")));
		return null;
	}

	/**
	 * Prints each row's text on its own line, table by table; returning null tells Struts the
	 * response is already complete.
	 */
	private ActionForward write(HttpServletResponse response, DataObject dobj) throws Exception
	{
		response.setContentType("text/plain;charset=UTF-8");
		for (String table : dobj.getTableNames())
		{
			for (Iterator<Row> it = dobj.getRows(table); it.hasNext();)
			{
				response.getWriter().println(it.next());
			}
		}
		return null;
	}
}
