/*
 * Stand-in for the maker's query framework: a condition on a column, or two conditions joined by
 * AND / OR. It renders itself as parameterised SQL and can also be checked against a Row in memory.
 * Comparators: 0 equal, 1 not equal (null value: IS NULL / IS NOT NULL), 2 like, 5 greater than,
 * 7 less than, 8 in, 9 not in (an array, a collection or a DerivedColumn sub-query), 12 contains
 * (the text holds the value, in any case).
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria
{
    private Column column;
    private Object value;
    private int comparator;
    private Criteria left;
    private Criteria right;
    private String operator;

    public Criteria(Column column, Object value, int comparator)
    {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, String operator, Criteria right)
    {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other)
    {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria and(Column column, Object value, int comparator)
    {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other)
    {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public Column getColumn()
    {
        return column;
    }

    static List<Object> values(Object value)
    {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection)
        {
            list.addAll((Collection<?>) value);
        }
        else if (value != null && value.getClass().isArray())
        {
            for (int i = 0; i < Array.getLength(value); i++)
            {
                list.add(Array.get(value, i));
            }
        }
        else
        {
            list.add(value);
        }
        return list;
    }

    public String toSQL(List<Object> params)
    {
        if (operator != null)
        {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        String col = column.getTableAlias() + "." + column.getColumnName();
        switch (comparator)
        {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                if (value == null)
                {
                    return col + (comparator == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
                }
                return col + (comparator == QueryConstants.EQUAL ? " = " : " <> ") + operand(value, params);
            case QueryConstants.LIKE:
                return col + " ILIKE " + operand(String.valueOf(value).replace('*', '%'), params);
            case QueryConstants.GREATER_THAN:
                return col + " > " + operand(value, params);
            case QueryConstants.LESS_THAN:
                return col + " < " + operand(value, params);
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                String not = comparator == QueryConstants.NOT_IN ? " NOT IN " : " IN ";
                if (value instanceof DerivedColumn)
                {
                    return col + not + "(" + ((SelectQueryImpl) ((DerivedColumn) value).subQuery).toSQL(params) + ")";
                }
                List<Object> list = values(value);
                if (list.isEmpty())
                {
                    return comparator == QueryConstants.IN ? "1 = 0" : "1 = 1";
                }
                StringBuilder in = new StringBuilder(col).append(not).append('(');
                for (int i = 0; i < list.size(); i++)
                {
                    in.append(i > 0 ? ", " : "").append(operand(list.get(i), params));
                }
                return in.append(')').toString();
            case QueryConstants.CONTAINS:
                return "strpos(lower(" + col + "), lower(" + operand(String.valueOf(value), params) + ")) > 0";
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    private static String operand(Object value, List<Object> params)
    {
        if (value instanceof Column)
        {
            return value.toString();
        }
        params.add(value);
        return "?";
    }

    /** Checks the criteria against a row held in memory; columns of other tables are ignored. */
    public boolean matches(Row row)
    {
        if (operator != null)
        {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        if (!column.getTableAlias().equalsIgnoreCase(row.getTableName()))
        {
            return true;
        }
        Object actual = row.get(column.getColumnName());
        switch (comparator)
        {
            case QueryConstants.EQUAL:
                return compare(actual, value) == 0;
            case QueryConstants.NOT_EQUAL:
                return compare(actual, value) != 0;
            case QueryConstants.LIKE:
                return actual != null && actual.toString().toLowerCase().matches(String.valueOf(value).toLowerCase().replace("*", ".*").replace("%", ".*"));
            case QueryConstants.GREATER_THAN:
                return actual != null && compare(actual, value) > 0;
            case QueryConstants.LESS_THAN:
                return actual != null && compare(actual, value) < 0;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean found = false;
                for (Object candidate : values(value))
                {
                    found |= compare(actual, candidate) == 0;
                }
                return found == (comparator == QueryConstants.IN);
            case QueryConstants.CONTAINS:
                return actual != null && actual.toString().toLowerCase().contains(String.valueOf(value).toLowerCase());
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    static int compare(Object a, Object b)
    {
        if (a == null || b == null)
        {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number)
        {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean)
        {
            return a.toString().equals(b.toString()) ? 0 : a.toString().compareTo(b.toString());
        }
        return a.toString().compareTo(b.toString());
    }

    public String toString()
    {
        List<Object> params = new ArrayList<>();
        return toSQL(params) + " " + params;
    }
}
