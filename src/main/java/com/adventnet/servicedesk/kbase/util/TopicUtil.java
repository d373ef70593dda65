/*
 * Collects all the descendants of a topic by following PARENTID downward through TopicDetails.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Solution topics (TopicDetails, PARENTID is the parent topic).
 */
public class TopicUtil
{
	private static TopicUtil topicUtil = new TopicUtil();

	public static TopicUtil getInstance()
	{
		return topicUtil;
	}

	/** The ids of every topic under the topic, at any depth. */
	public ArrayList getSubTopicIds(Long topicId) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<>();
		// There is one query per topic visited, and each child's subtree follows the child
		// directly, so ids come in depth-first pre-order; a leaf topic returns an empty list.
		DataObject topicDO = DataAccessUtil.getInstance().get("TopicDetails", new Criteria(Column.getColumn("TopicDetails", "PARENTID"), topicId, QueryConstants.EQUAL));
		for (Iterator<Row> it = topicDO.getRows("TopicDetails"); it.hasNext();)
		{
			Long childId = it.next().getLong("TOPICID");
			ids.add(childId);
			// The recursion ends only if the PARENTID links contain no cycle.
			ids.addAll(getSubTopicIds(childId));
		}
		return ids;
	}
}
