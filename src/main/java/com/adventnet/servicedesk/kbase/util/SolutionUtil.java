/*
 * Holds the SCP-edition hook for requester solution queries; with no SCP rule, the hook hands the
 * query back untouched and leaves requesterCriteria unused.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

/**
 * Solution rules of the SCP edition.
 */
public class SolutionUtil
{
	private static SolutionUtil solutionUtil = new SolutionUtil();

	public static SolutionUtil getInstance()
	{
		return solutionUtil;
	}

	/**
	 * The requester's query under an SCP licence. There is no licence here (isSCPLicense is always
	 * false), so no SCP rule exists: the query is returned as it is and the caller adds the criteria.
	 */
	public SelectQuery setCriteriaForRequesterforSCP(SelectQuery query, Criteria requesterCriteria)
	{
		return query;
	}
}
