/*
 * Tells whether a technician belongs to a support group of a site by querying SupportGroupTechs
 * joined to SupportGroup.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Site, group and technician checks.
 */
public class SGTValidator
{
    /**
     * True when the technician is in a support group of the site (groups without a site serve a
     * null site), and in the given group when one is given.
     */
    public static boolean validateSGT(Long siteId, Long groupId, Long technicianId) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SupportGroupTechs"));
        query.addSelectColumn(Column.getColumn("SupportGroupTechs", "*"));
        // This is an inner join, so a membership whose group has no SupportGroup row is not
        // counted.
        query.addJoin(new Join("SupportGroupTechs", "SupportGroup", new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
        // The technician and the site must both match. The site criterion is built even when
        // siteId is null.
        Criteria criteria = new Criteria(Column.getColumn("SupportGroupTechs", "TECHID"), technicianId, 0).and(new Criteria(Column.getColumn("SupportGroup", "SITEID"), siteId, 0));
        // A null groupId accepts any group of the site. Otherwise the group must also match.
        query.setCriteria(groupId == null ? criteria : criteria.and(new Criteria(Column.getColumn("SupportGroup", "GROUPID"), groupId, 0)));
        // Only whether some row exists matters, not how many.
        return !DataAccessUtil.getInstance().get(query).isEmpty();
    }
}
