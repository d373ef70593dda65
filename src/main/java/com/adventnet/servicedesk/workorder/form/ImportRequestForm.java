/*
 * Carries the import wizard's posted values: the step to run, the sheet count and the uploaded
 * Excel file. Struts binds them through the setters by property name.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * The form of ImportRequest.do: the wizard's operation, the sheet count of the uploaded file and
 * the file field (chooseXLS), which Struts fills from a multipart request.
 */
public class ImportRequestForm extends ActionForm
{
	private String operation;
	private int sheetCount;
	/**
	 * Bound from the multipart field of the same name; null until a file is posted.
	 */
	private FormFile chooseXLS;

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	public void setSheetCount(int sheetCount)
	{
		this.sheetCount = sheetCount;
	}

	public FormFile getChooseXLS()
	{
		return chooseXLS;
	}

	public void setChooseXLS(FormFile chooseXLS)
	{
		this.chooseXLS = chooseXLS;
	}
}
