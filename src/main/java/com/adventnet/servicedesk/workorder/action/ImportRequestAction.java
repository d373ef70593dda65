/*
 * Runs a multi-step request import from Excel workbooks, with access restricted to users holding
 * the ViewRequests role. The upload step stores the file under ../importxls, then reads its header
 * row and per-sheet row counts for the mapping page. The check step saves the submitted column
 * mapping to XLSTemplate.properties and validates extra fields. The import step reloads that saved
 * mapping and passes the chosen sheet to WorkOrderOperationUtil.addRequestFromXls. The steps must
 * run in that order, because each later step reads the file name and properties written by an
 * earlier one. Separate operations stream the failed-request list or a generated sample workbook
 * straight to the response.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.ImportRequestForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.util.XLSParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class ImportRequestAction extends Action {
	private Logger logger = Logger.getLogger(ImportRequestAction.class.getName());

	/**
	 * Dispatches on the form's operation value and returns the forward named by the local forward
	 * variable. Every import step except the downloads also requires the SDAdmin role. If an
	 * operation does not match, or the user lacks SDAdmin, the result falls through to AuthError.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")){
            return mapping.findForward("AuthError");
        }
		SDResourceBundle bnd = new SDResourceBundle(req);
		String forward = "default";
		// Default failure text, used by the outer catch and by the oversized-download log entry.
		String message = bnd.getString("sdp.request.import.adderror");
		XLSParser xlsParser = new XLSParser();
		try{
			req.setAttribute("tabName", bnd.getString("sdp.header.requests"));
			ImportRequestForm f = (ImportRequestForm)form;	    
			String operation = f.getOperation();
			/*
			 * Get headers of Excel and display it for mapping with SD- Fields.
			 */
			String filePath = new StringBuffer("..").append(File.separator).append("importxls").append(File.separator).toString();

			req.setAttribute("operation", operation);

			// The first wizard step only shows the upload page, so the operation name itself is
			// used as the forward.
			if ("importRequestWizard1".equals(operation) && (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))
			{			
				forward = operation;
			}
			else if("parseXLSFile".equals(operation) && (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))
			{
				String fileName = "";
				// With no multipart attribute, fileName stays empty, so opening the file below
				// fails and the generic catch reports a parse failure.
				if(req.getAttribute("MULTIPART_FORM_REQUEST") != null){
					ArrayList<UploadedFileItem> fileList = ((ArrayList)req.getAttribute("MULTIPART_FORM_REQUEST"));
					UploadedFileItem uploadedFileItem = fileList.get(0);
					if(uploadedFileItem.getException()!=null){
						String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
						// On an upload error the user is sent back to wizard step one with the
						// message in operation_failed_simple; the same pattern is used for every
						// early exit in this branch.
						operation = "importRequestWizard1";
						req.setAttribute("operation_failed_simple",str);
						req.setAttribute("forward", operation);
						return mapping.findForward(operation);
					}
					fileName = uploadedFileItem.getFileName();
					/*Checking for the traversals char in Filename*/
					fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
					new File(filePath).mkdirs();
					AttachmentUtil.getInstance();
					// The name returned here, not the uploaded name, is the one written to disk
					// and echoed to the page as xlsfile, and later steps use it to find the file.
					fileName = AttachmentUtil.checkAndUpdateFileName(filePath,fileName);
					try{
						FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath,fileName));
					}catch(Exception e){
						e.printStackTrace();
						String str = bnd.getString("sdp.common.file.notmoved");
						operation = "importRequestWizard1";
						req.setAttribute("operation_failed_simple",str);
						req.setAttribute("forward", operation);
						return mapping.findForward(operation);
					}
					req.setAttribute("xlsfile", fileName);
				}
				FileInputStream fis = null;//preparing headers
				try
				{
					fis = new FileInputStream(new File(filePath, fileName));
					Sheet xlsSheet = xlsParser.getSheet(fis);
					Vector parsedHeaderVec = xlsParser.getHeaders(xlsSheet);
					if (parsedHeaderVec == null || parsedHeaderVec.isEmpty())
					{
						operation = "importRequestWizard1";
						req.setAttribute("operation_failed_simple", bnd.getString("sdp.request.import.noHeader"));
						req.setAttribute("forward", operation);
						return mapping.findForward(operation);
					}
					// Blank header cells are dropped so the mapping page only lists named columns.
					// Each blank entry in the original triggers removal of one blank from the
					// copy, so all blanks are removed: for headers [A, "", B, ""] the result is
					// [A, B].
					Vector headerVec = (Vector) parsedHeaderVec.clone();
					for (Object s : parsedHeaderVec)
					{
						if ("".equals(s.toString()))
						{
							headerVec.remove(s.toString());
						}
					}
					ArrayList headers = new ArrayList(headerVec);
					StringBuffer rowCountMap = new StringBuffer();
					fis = new FileInputStream(new File(filePath, fileName));
					// The sheet count is read from a static XLSParser field, not from the workbook
					// opened in this method.
					int totalSheetCount = XLSParser.xlsSheetCount;

					req.setAttribute("totalsheetcount", totalSheetCount);
					f.setSheetCount(totalSheetCount);
					int rowCount=0;
					for (int i = 0; i < totalSheetCount; i++)
					{
						// Row counts are gathered for every sheet into a "sheet=rows," string; for
						// example, two sheets of 10 and 5 rows give "1=10,2=5," with sheets
						// numbered from 1.
						Workbook workbook = Workbook.getWorkbook(new File(filePath,fileName));
						Sheet sheet = workbook.getSheet(i);
						rowCount = xlsParser.getCurrentSheetRowCount(sheet);
						workbook.close();
						rowCountMap.append(i + 1);
						rowCountMap.append('=');
						rowCountMap.append(rowCount);
						rowCountMap.append(',');
					}
					req.setAttribute("rowcount", rowCountMap);
					req.setAttribute("headers", headers);
				}
				catch (BiffException e)
				{
					String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
					logger.log(Level.SEVERE, str, e);
					operation = "importRequestWizard1";
					req.setAttribute("operation_failed_simple", str);
				}
				catch (Exception e)
				{
					String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
					logger.log(Level.SEVERE, str, e);
					operation = "importRequestWizard1";
					req.setAttribute("operation_failed_simple", str);
				}
				finally
				{
					if (fis != null)
					{
						fis.close();
					}
				}
				// Passes the forwardTo flag on so the next page can tell it was reached with that
				// parameter.
				if (req.getParameter("forwardTo") != null)
				{
					req.setAttribute("forwardTo", "true");
				}
				// On a parse failure, operation has already been reset to importRequestWizard1, so
				// the user returns to the upload step instead of the mapping page.
				req.setAttribute("forward",operation);
				forward = operation;
			}
			else if ("importRequestsCheck".equals(operation) && (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))
			{
				Properties importProp = new Properties();
				String column = null;
				String value = null;
				OutputStreamWriter propFileWriter = null;
				Enumeration e = req.getParameterNames();
				while (e.hasMoreElements())
				{
					column = (String) e.nextElement();
					// Every other parameter, including the column mappings, xlsfile and
					// sheetcount, is kept; importRequests later reads xlsfile and sheetcount back
					// from this saved file.
					if (!"operation".equals(column) && !"chooseXLS".equals(column))
					{
						value = req.getParameter(column);
						importProp.put(column, value);
					}
				}
				try
				{

					File file = new File(new StringBuffer("..").append(File.separator).append("importxls").append(File.separator).append("XLSTemplate.properties").toString());
					// Deleting and recreating the file ensures the template holds only this
					// submission's mapping.
					file.delete();
					file.createNewFile();
					propFileWriter = new OutputStreamWriter(new FileOutputStream(file),"UTF8");
					importProp.store(propFileWriter, null);
					propFileWriter.flush();
					String fileName = req.getParameter("xlsfile");
					// filePath already ends with a separator, so plain concatenation yields
					// ../importxls/<name> after traversal characters are stripped.
					String xlsfile = filePath + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
					int sheetNo = 0;
					// "-1" selects the first sheet; any other value is a 1-based sheet number
					// converted to a 0-based index, so "3" becomes 2.
					if (!"-1".equals(req.getParameter("sheetcount").toString()))
					{
						sheetNo = Integer.parseInt(req.getParameter("sheetcount").toString());
						sheetNo--;
					}
					Sheet sheetHeader = xlsParser.getSheet(new FileInputStream(xlsfile),0);
					Sheet xlsSheet = xlsParser.getSheet(new FileInputStream(xlsfile),sheetNo);
					// Header names are always taken from sheet 0, while the rows come from the
					// selected sheet.
					ArrayList headers = new ArrayList(xlsParser.getHeaders(sheetHeader));
					if (!ServiceDeskUtil.getInstance().isMSPOrSCP())
					{
						// Only non-MSP/SCP editions run this field check; a non-empty result shows
						// the missing fields on the check page and imports nothing.
						StringBuffer missedReqfield = WorkOrderOperationUtil.getInstance().getExtraFieldsImportReq(req, importProp, xlsSheet, headers);
						if (missedReqfield.length() != 0)
						{
							req.setAttribute("requestcheck", missedReqfield.toString());
							forward = "check";
							return (mapping.findForward(forward));
						}
					}
					// The helper both imports the rows and chooses the next forward name.
					forward = WorkOrderOperationUtil.getInstance().addRequestFromXls(req, xlsfile, sheetNo, xlsSheet, headers, importProp);
				}
				catch (Exception e1)
				{
					String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
					logger.log(Level.SEVERE, str, e1);
					req.setAttribute("operation_failed_simple", str);
				}
				finally{
					if(propFileWriter != null){
						propFileWriter.close();
					}
				}				
			}
			else if("importRequests".equals(operation) && (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))
			{
				Properties importProp = new Properties();
				InputStreamReader propFileReader = null;
				File file = new File(new StringBuffer("..").append(File.separator).append("importxls").append(File.separator).append("XLSTemplate.properties").toString());
				try{
					// If no template has been saved, importProp stays empty, the sheetcount lookup
					// returns null and its toString throws, which the catch reports as a parse
					// failure.
					if(file.exists()){
						propFileReader = new InputStreamReader(new FileInputStream(file),"UTF8");
						importProp.load(propFileReader);
						propFileReader.close();
					}
					int sheetNo = 0;
					// Uses the same sheet numbering as the check step: "-1" means sheet 0,
					// otherwise a 1-based number is decremented.
					if(!"-1".equals(importProp.getProperty("sheetcount").toString())){
						sheetNo = Integer.parseInt(importProp.getProperty("sheetcount").toString());
						sheetNo--;
					}
					String fileName = importProp.getProperty("xlsfile").toString();
					String xlsfile = filePath + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
					Sheet xlsSheet = xlsParser.getSheet(new FileInputStream(xlsfile),sheetNo);
					// Unlike the check step, headers here are read from the selected sheet itself.
					ArrayList headers = new ArrayList(xlsParser.getHeaders(xlsSheet));
					forward = WorkOrderOperationUtil.getInstance().addRequestFromXls(req, xlsfile, sheetNo, xlsSheet, headers, importProp);
				}
				catch (Exception e)
				{
					String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
					logger.log(Level.SEVERE, str, e);
					req.setAttribute("operation_failed_simple", str);
				}
				finally{
					if(propFileReader != null){
						propFileReader.close();
					}
				}

			}
			else if("failedRequestsListWithErrors".equals(operation) || "failedRequestsList".equals(operation) || "sampleXLS".equals(operation))
			{
				String extension = ".xls";
				// Only the errors list is a CSV; the failed list and the sample use .xls, and the
				// download name is the operation name plus this extension.
				if("failedRequestsListWithErrors".equals(operation)){
					extension = ".csv";
				}
				File file = new File(new StringBuffer("..").append(File.separator).append("importxls").append(File.separator).append(operation).append(extension).toString());
				// The sample workbook is built once and reused on later downloads; the
				// failed-request files are only read here.
				if ("sampleXLS".equals(operation) && !file.exists())
				{
					File inputPath = new File(filePath);
					inputPath.mkdirs();
					WritableWorkbook workbook = Workbook.createWorkbook(file);
					workbook.createSheet("Sample List", 0);
					WritableSheet excelSheet = workbook.getSheet(0);
					ArrayList headers = new ArrayList();
					headers.add("Subject");
					headers.add("Description");
					// MSP-licensed installs add Account and Site columns, and the example row
					// below adds matching values at the same positions, so the two rows stay
					// aligned.
					if (ServiceDeskUtil.getInstance().isMSPLicense())
					{
						headers.add("Account");
						headers.add("Site");
					}
					headers.add("Requester Name");
					headers.add("Resolution");
					headers.add("Created Date");


					for (int i = 0; i < headers.size(); i++)
					{
						Label label = new Label(i, 0, headers.get(i).toString());
						excelSheet.addCell(label);
					}
					ArrayList firstRow=new ArrayList();
					firstRow.add("Test Title");
					firstRow.add("Test Description");

					if (ServiceDeskUtil.getInstance().isMSPLicense())
					{
						firstRow.add("Sample Account");
						firstRow.add("Sample Site");
					}
					firstRow.add("Guest");
					firstRow.add("Test Resolution");
					SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
					Date now = new Date();
					String strDate = sdfDate.format(now);
					firstRow.add(strDate);
					for(int i=0;i<firstRow.size();i++){
						Label label = new Label(i, 1, firstRow.get(i).toString());
						excelSheet.addCell(label);
					}
					workbook.write();
					workbook.close();
				}
				InputStream is = new FileInputStream(file);

				// The buffer is sized to the file length, and the loop keeps reading because a
				// single read may return fewer bytes than requested.
				byte[] bytes = new byte[(int)file.length()];
				int offset = 0;
				int numRead = 0;
				while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
					offset += numRead;
				}
				is.close();
				// On a short read nothing is sent, and only an INFO log records it.
				if(offset < bytes.length){
					logger.log(Level.INFO, message + " File is too large to process");
				}else{
					res.setContentLength(bytes.length);
					res.setHeader("Content-disposition", "attachment; filename="+operation+extension);
					res.setHeader("Pragma", "public");
					res.setHeader("Cache-Control", "max-age=0");
					OutputStream responseOut = res.getOutputStream();
					responseOut.write(bytes);
					responseOut.close();
				}
				// Returning null tells Struts the response has already been written, so no forward
				// is performed.
				return null;
			}
			else
			{
				// Reached when the operation is unknown or when the user lacks SDAdmin for an
				// import step.
				forward="AuthError";
			}
		}catch(Exception e){
			// Any uncaught error rolls back the current transaction and adds the default failure
			// message before the forward is resolved.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, import request.");
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(req, message, true);
		}
		return (mapping.findForward(forward));
	}
}
