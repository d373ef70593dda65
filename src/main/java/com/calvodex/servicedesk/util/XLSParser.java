/*
 * Opens a workbook from a stream with jxl, returns one sheet, and reads that sheet's header row
 * and data-row count. getSheet must run first, and it also records the workbook's sheet count in a
 * static field.
 */
package com.calvodex.servicedesk.util;

import java.io.FileInputStream;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Reads the sheets of an Excel (.xls) file: the first row holds the headers, the rows below the data.
 */
public class XLSParser
{
	/** The number of sheets of the workbook read last. */
	public static int xlsSheetCount;

	public Sheet getSheet(FileInputStream fis) throws Exception
	{
		return getSheet(fis, 0);
	}

	public Sheet getSheet(FileInputStream fis, int sheetNo) throws Exception
	{
		Workbook workbook = Workbook.getWorkbook(fis);
		// The field is static, so each call overwrites the count for every instance and thread.
		xlsSheetCount = workbook.getNumberOfSheets();
		return workbook.getSheet(sheetNo);
	}

	/** The trimmed texts of the first row; an empty cell gives "". */
	public Vector getHeaders(Sheet sheet)
	{
		Vector<String> headers = new Vector<>();
		if (sheet.getRows() > 0)
		{
			for (Cell cell : sheet.getRow(0))
			{
				headers.add(cell.getContents().trim());
			}
		}
		return headers;
	}

	/** The rows below the header row. */
	public int getCurrentSheetRowCount(Sheet sheet)
	{
		// An empty sheet gives 0 rather than -1, and a sheet of 5 rows gives 4.
		return Math.max(sheet.getRows() - 1, 0);
	}
}
