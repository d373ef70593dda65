/*
 * Wraps a criteria JSON, normally checked by RuleParser.getRule, and turns it into a query
 * Criteria on demand through RuleParser.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * A search over an entity, held as its criteria JSON (see RuleParser).
 */
public class Rule
{
    /**
     * Held exactly as the Builder received it.
     */
    private final JSONObject expression;

    /**
     * Private, so rules come only from Builder. build does not check the expression; getRule
     * validates it first.
     */
    private Rule(JSONObject expression)
    {
        this.expression = expression;
    }

    /** The criteria on the entity's table; joins that dotted fields need are added to the query. */
    public Criteria getCriteria(Entity entity, SelectQuery query) throws Exception
    {
        // The query passed here must be the one that runs with the returned criteria, since it is
        // the query that receives the joins.
        return RuleParser.getCriteria(entity, expression, query);
    }

    public static class Builder
    {
        private JSONObject expression;

        public Builder withExpression(JSONObject expression)
        {
            this.expression = expression;
            return this;
        }

        public Rule build()
        {
            return new Rule(expression);
        }
    }
}
