/*
 * Imports requests from one Excel sheet; the caller supplies the sheet, its header row as a list,
 * and the mapping from request fields to header names. getExtraFieldsImportReq checks beforehand
 * that the mapping covers subject and requester. addRequestFromXls then turns each data row into a
 * WorkOrder row through getRequestRow, which reads cells through value and rejects a row by
 * throwing. Rejected rows are copied, with their error, into an .xls and a CSV, and the success
 * and failure counts are set on the request for the result view.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;

/**
 * Requests from the rows of an Excel sheet. The mapping (XLSTemplate.properties) names, for each
 * request field (subject, description, requester, resolution, createdtime), the header of its column.
 */
public class WorkOrderOperationUtil
{
	private static WorkOrderOperationUtil workOrderOperationUtil = new WorkOrderOperationUtil();
	/**
	 * Every row must fill these fields; they are checked in this order, so a row lacking both
	 * reports subject.
	 */
	private static final String[] MANDATORY = {"subject", "requester"};

	public static WorkOrderOperationUtil getInstance()
	{
		return workOrderOperationUtil;
	}

	/** The labels of the mandatory fields that the mapping leaves out or maps to no header. */
	public StringBuffer getExtraFieldsImportReq(HttpServletRequest req, Properties importProp, Sheet xlsSheet, ArrayList headers)
	{
		SDResourceBundle bnd = new SDResourceBundle(req);
		StringBuffer missed = new StringBuffer();
		for (String field : MANDATORY)
		{
			String header = importProp.getProperty(field, "");
			// A field is missing when the mapping has no key for it, maps it to "", or maps it to
			// a header the sheet lacks; e.g. requester=Name with no Name header lists the
			// requester label.
			if ("".equals(header) || !headers.contains(header))
			{
				// Labels come from sdp.request.import.field.<field> and are joined by ", "; an
				// empty buffer means every mandatory field is covered.
				missed.append(missed.length() == 0 ? "" : ", ").append(bnd.getString("sdp.request.import.field." + field));
			}
		}
		return missed;
	}

	/**
	 * Adds one request per row below the header row. Rows that fail go to failedRequestsList.xls
	 * and, with their error, to failedRequestsListWithErrors.csv beside the imported file.
	 */
	public String addRequestFromXls(HttpServletRequest req, String xlsfile, int sheetNo, Sheet xlsSheet, ArrayList headers, Properties importProp) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(req);
		// Both failure files go in the uploaded file's folder, under fixed names, so a later
		// import writes over them.
		File folder = new File(xlsfile).getParentFile();
		WritableWorkbook failedXLS = Workbook.createWorkbook(new File(folder, "failedRequestsList.xls"));
		WritableSheet failedSheet = failedXLS.createSheet(xlsSheet.getName(), 0);
		StringBuilder failedCSV = new StringBuilder();
		// Both outputs start with the sheet's headers; the CSV adds a final error column.
		for (int i = 0; i < headers.size(); i++)
		{
			failedSheet.addCell(new Label(i, 0, headers.get(i).toString()));
			failedCSV.append(csv(headers.get(i).toString())).append(',');
		}
		failedCSV.append(csv(bnd.getString("sdp.request.import.error"))).append('\n');
		int added = 0;
		int failed = 0;
		// Row 0 is the header row and each later row is one request; a sheet with only headers
		// adds nothing but still writes both files.
		for (int r = 1; r < xlsSheet.getRows(); r++)
		{
			Cell[] cells = xlsSheet.getRow(r);
			// Each row is added on its own, so a failing row leaves the rows added before it in
			// place; any exception, a bad date included, fails only that row.
			try
			{
				DataObject woDO = new DataObject();
				woDO.addRow(getRequestRow(bnd, cells, headers, importProp));
				DataAccessUtil.getInstance().add(woDO);
				added++;
			}
			catch (Exception e)
			{
				failed++;
				for (int i = 0; i < headers.size(); i++)
				{
					String value = i < cells.length ? cells[i].getContents() : "";
					// failed doubles as the output row: the first failure goes to row 1, just
					// below the copied headers. Columns beyond a short row are written as "".
					failedSheet.addCell(new Label(i, failed, value));
					failedCSV.append(csv(value)).append(',');
				}
				// The exception message becomes the error column; a null message is written as
				// "null", because csv goes through String.valueOf.
				failedCSV.append(csv(e.getMessage())).append('\n');
			}
		}
		// The workbook is written to disk before close; a close without the write leaves no sheet
		// contents in the file.
		failedXLS.write();
		failedXLS.close();
		FileUtils.writeStringToFile(new File(folder, "failedRequestsListWithErrors.csv"), failedCSV.toString(), "UTF-8");
		// The counts are for the result page; the returned name selects the view.
		req.setAttribute("successcount", added);
		req.setAttribute("failurecount", failed);
		return "importRequests";
	}

	private Row getRequestRow(SDResourceBundle bnd, Cell[] cells, ArrayList headers, Properties importProp) throws Exception
	{
		// Mandatory fields are checked first, so a blank subject or requester fails before any
		// lookup.
		for (String field : MANDATORY)
		{
			if (value(cells, headers, importProp, field).isEmpty())
			{
				throw new Exception(MessageFormat.format(bnd.getString("sdp.request.import.mandatory"), bnd.getString("sdp.request.import.field." + field)));
			}
		}
		String requester = value(cells, headers, importProp, "requester");
		// The requester is matched on an exact FIRST_NAME; when several users share it, the first
		// one's USER_ID is used.
		DataObject userDO = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), requester, QueryConstants.EQUAL));
		if (userDO.isEmpty())
		{
			throw new Exception(MessageFormat.format(bnd.getString("sdp.request.import.norequester"), requester));
		}
		String created = value(cells, headers, importProp, "createdtime");
		Row wo = new Row("WorkOrder");
		// The request belongs to the thread's current helpdesk, or to none when none is set.
		wo.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		wo.set("TITLE", value(cells, headers, importProp, "subject"));
		wo.set("DESCRIPTION", value(cells, headers, importProp, "description"));
		wo.set("RESOLUTION", value(cells, headers, importProp, "resolution"));
		wo.set("REQUESTERID", userDO.getFirstValue("AaaUser", "USER_ID"));
		// The importing user becomes the creator; this is null without a signed-in user.
		wo.set("CREATEDBYID", ServiceDeskUtil.getInstance().getUserId());
		// A blank createdtime means now. Otherwise the text must match a two-digit day, a month
		// abbreviation, a four-digit year, a comma and a 24-hour time, in the JVM's default locale
		// and time zone, or parse throws and the row fails.
		wo.set("CREATEDTIME", created.isEmpty() ? System.currentTimeMillis() : new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").parse(created).getTime());
		return wo;
	}

	/** The trimmed cell of the column mapped to the field; "" when unmapped or empty. */
	private String value(Cell[] cells, ArrayList headers, Properties importProp, String field)
	{
		String header = importProp.getProperty(field, "");
		// indexOf finds the first header equal to the mapped name, so with duplicate headers the
		// leftmost column wins.
		int column = "".equals(header) ? -1 : headers.indexOf(header);
		// A row with fewer cells than the mapped column index reads as "", like an unmapped field.
		return column < 0 || column >= cells.length ? "" : cells[column].getContents().trim();
	}

	private static String csv(String value)
	{
		// Wraps the value in double quotes and doubles the quotes inside it, e.g. a"b becomes
		// "a""b"; commas and line breaks stay inside the quotes.
		return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
	}
}
