/*
 * Turns a knowledge-base search string into one OR-ed LIKE criteria over the Solution TITLE and
 * CONTENT columns, and leaves it on the request.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import javax.servlet.http.HttpServletRequest;

/**
 * Search of the solutions of the topics.
 */
public class TopicDetailsAction
{
	private static TopicDetailsAction topicDetailsAction = new TopicDetailsAction();

	public static TopicDetailsAction getInstance()
	{
		return topicDetailsAction;
	}

	/**
	 * Leaves the criteria of a search in the SearchCriteria attribute: a solution matches when one of
	 * the words is in one of the searched fields. A "Title:" or "Content:" prefix searches that field,
	 * "Entire_Content:" (or no known prefix) both. Words of fewer than three letters are not searched;
	 * without a word no attribute is set.
	 */
	public void invokeSearch(String searchText, HttpServletRequest request, ViewContext viewCtx)
	{
		String[] columns = {"TITLE", "CONTENT"};
		int colon = searchText.indexOf(':');
		// Only the text before the first colon is a candidate prefix, so for "Title:vpn setup" the
		// field is Title and the searched text becomes "vpn setup".
		String field = colon < 0 ? "" : searchText.substring(0, colon);
		if ("Title".equals(field) || "Content".equals(field) || "Entire_Content".equals(field))
		{
			// An unknown prefix keeps both columns and leaves the colon text in the words
			// searched.
			columns = "Entire_Content".equals(field) ? columns : new String[]{field.toUpperCase()};
			searchText = searchText.substring(colon + 1);
		}
		Criteria searchCriteria = null;
		for (String word : searchText.trim().split("\\s+"))
		{
			// A short word gets an empty column list and adds nothing, while a longer word adds
			// one criteria per column; with both columns, "vpn on" gives two criteria.
			for (String column : word.length() < 3 ? new String[0] : columns)
			{
				Criteria crit = new Criteria(Column.getColumn("Solution", column), "*" + word + "*", QueryConstants.LIKE);
				searchCriteria = searchCriteria == null ? crit : searchCriteria.or(crit);
			}
		}
		if (searchCriteria != null)
		{
			request.setAttribute("SearchCriteria", searchCriteria);
		}
	}
}
