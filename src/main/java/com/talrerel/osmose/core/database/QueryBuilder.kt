/*
 * Builds SQL statement text by appending fragments to one StringBuilder, in exactly the order the
 * fluent methods are called, so callers must call select, from, joins, where, group, having and
 * order methods in the order SQL expects. Private flags on the builder decide whether each call
 * writes its keyword (SELECT, FROM, WHERE, ORDER BY) or only a separator. Condition collects AND
 * and OR terms plus nested groups and renders them as one parenthesised WHERE or ON fragment. Join
 * collects ON terms that appendJoin renders. The companion's quote, containsLike and appendValues
 * turn raw values into SQL literals for all three.
 */
package com.talrerel.osmose.core.database

import com.talrerel.osmose.core.util.Pair

/**
 * Instances come only from SqlUtils.create, whose size argument becomes the initial StringBuilder
 * capacity; a builder is mutable and every method returns the same instance for chaining.
 */
class QueryBuilder private constructor(capacity: Int) {

    /**
     * The operator text is inserted verbatim between column and value with no padding, except
     * LIKE, which carries its own spaces: EQUAL gives "t.c=5" and LIKE gives "t.c LIKE '%x%'".
     */
    enum class Operator(internal val operator: String) {
        EQUAL("="),
        NOTEQUAL("!="),
        LESS("<"),
        LESS_OR_EQUAL("<="),
        LIKE(" LIKE "),
        MORE(">"),
        MORE_OR_EQUAL(">=");

        override fun toString(): String = operator
    }

    /**
     * A group of terms that appendTo renders as one parenthesised block. orMode only chooses which
     * lists the add methods fill; it is fixed at construction by the factory.
     */
    class Condition private constructor(private val orMode: Boolean) {

        companion object ConditionFactory {
            /**
             * newOr routes added terms into the OR-joined lists; newAnd routes them into the
             * AND-joined lists.
             */
            fun newOr(): Condition {
                return Condition(true)
            }

            fun newAnd(): Condition {
                return Condition(false)
            }
        }

        /**
         * Each entry is (operator, (qualified "table.column", rendered SQL value or null)); a null
         * value is rendered as IS NULL whatever the operator.
         */
        private val andConditions = ArrayList<Pair<Operator, Pair<String, String?>>>()
        private val orConditions = ArrayList<Pair<Operator, Pair<String, String?>>>()
        private val andInConditions = ArrayList<Pair<Operator, Pair<String, Iterable<*>?>>>()
        private val orInConditions = ArrayList<Pair<Operator, Pair<String, Iterable<*>?>>>()
        /**
         * Nested groups added by callers; appendTo writes each one after this group's own terms,
         * joined with " OR (".
         */
        val subConditions = ArrayList<Condition>()
        /**
         * Chosen once from orMode, so every addToTarget call lands in the OR list for an OR group
         * and the AND list for an AND group.
         */
        private val targetConditions: MutableList<Pair<Operator, Pair<String, String?>>> =
            if (orMode) orConditions else andConditions
        /**
         * Public so callers can add IN terms directly; entries with a null iterable render as IS
         * NULL, otherwise as "col IN(...)" through appendValues.
         */
        val targetInConditions: MutableList<Pair<Operator, Pair<String, Iterable<*>?>>> =
            if (orMode) orInConditions else andInConditions

        private val hasSubConditions: Boolean
            get() = subConditions.isNotEmpty()

        /**
         * Qualifies the column as "table.column" and stores the already rendered value; no quoting
         * happens here, so callers must pass SQL-ready text.
         */
        private fun addTo(
            l: MutableList<Pair<Operator, Pair<String, String?>>>,
            table: String,
            column: String,
            operator: Operator,
            value: String?
        ): Condition {
            val colName = StringBuilder(16)
            colName.append(table).append('.').append(column)
            l.add(Pair(operator, Pair(colName.toString(), value)))
            return this
        }

        private fun addToTarget(
            table: String, column: String,
            operator: Operator, value: String?
        ): Condition {
            return addTo(targetConditions, table, column, operator, value)
        }

        /**
         * Quotes the value as a string literal, or for LIKE wraps it as '%value%'; numbers passed
         * here therefore become quoted text such as '5', so use addLong or addFloat for unquoted
         * numbers.
         */
        fun addCondition(
            table: String,
            column: String,
            operator: Operator,
            value: String?
        ): Condition {
            val quoted: String? = if (operator == Operator.LIKE) containsLike(value) else quote(value)
            return addToTarget(table, column, operator, quoted)
        }

        /**
         * Always uses EQUAL; the number is written unquoted, and null becomes "table.column IS
         * NULL ".
         */
        fun addLong(table: String, column: String, value: Long?): Condition {
            return addToTarget(table, column, Operator.EQUAL, value?.toString())
        }

        fun addFloat(
            table: String,
            column: String,
            operator: Operator,
            value: Float?
        ): Condition {
            return addToTarget(table, column, operator, value?.toString())
        }

        /**
         * Maps true to 1 and false to 0 and stores them through addLong, so the column is compared
         * numerically; null stays null and renders as IS NULL.
         */
        fun addBoolean(table: String, column: String, value: Boolean?): Condition {
            val asNumber =
                if (value == null) null else (if (value) 1.toLong() else 0.toLong())
            return addLong(table, column, asNumber)
        }

        fun addLike(table: String, colum: String, value: String): Condition {
            return addToTarget(table, colum, Operator.LIKE, containsLike(value))
        }

        /**
         * Splits on single spaces and adds one LIKE term per word to the AND list even in an OR
         * group, so every word must match: "red car" gives "t.c LIKE '%red%' AND t.c LIKE
         * '%car%'".
         */
        fun addLikeWords(table: String, colum: String, value: String): Condition {
            for (word in value.split(" ".toRegex()).dropLastWhile { it.isEmpty() }) {
                addTo(andConditions, table, colum, Operator.LIKE, containsLike(word))
            }
            return this
        }

        /**
         * Writes this group into query and returns the caller's new "conditions present" flag. The
         * prefix is " WHERE (" when hasPrevious is false, else " AND (" or " OR (" by useOr.
         * Example for an AND group with addLong("t","a",1) and addLong("t","b",2) and no previous
         * terms: " WHERE (t.a=1 AND t.b=2)".
         */
        fun appendTo(
            query: StringBuilder,
            hasPrevious: Boolean,
            useOr: Boolean
        ): Boolean {
            var use = hasPrevious
            // An entirely empty group writes nothing and returns hasPrevious unchanged, so empty
            // groups can be passed without producing "WHERE ()".
            if (!andConditions.isEmpty() || !orConditions.isEmpty()
                || !andInConditions.isEmpty() || !orInConditions.isEmpty()
                || !subConditions.isEmpty()
            ) {
                use = true
                if (hasPrevious) {
                    query.append(if (useOr) " OR (" else " AND (")
                } else {
                    query.append(" WHERE (")
                }
                // With sub-conditions, an extra "(" wraps this group's own terms. The matching ")"
                // is written before the sub-conditions are appended.
                // A group with no own terms writes 0 there, which is false and leaves the OR-joined
                // sub-conditions to decide.
                query.append(if (!hasSubConditions) "" else if (andConditions.isEmpty() && orConditions.isEmpty()
                    && andInConditions.isEmpty() && orInConditions.isEmpty()) "(0" else "(")
                // Null values become "col IS NULL " with a trailing space; other terms are column,
                // operator text and value concatenated, e.g. "t.a=1".
                var iter = andConditions.iterator()
                while (iter.hasNext()) {
                    val e = iter.next()
                    if (e.second.second == null) {
                        query.append(e.second.first)
                        query.append(" IS NULL ")
                    } else {
                        query.append(e.second.first)
                        query.append(e.first)
                        query.append(e.second.second)
                    }
                    if (iter.hasNext()) {
                        query.append(" AND ")
                    }
                }
                // The AND terms are joined to the OR terms with AND. A mixed group therefore reads
                // "a AND b AND (x OR y...)", with the OR terms kept together in parentheses.
                if (!andConditions.isEmpty() && !orConditions.isEmpty()) {
                    query.append(" AND (")
                }

                iter = orConditions.iterator()
                while (iter.hasNext()) {
                    val e = iter.next()
                    if (e.second.second == null) {
                        query.append(e.second.first)
                        query.append(" IS NULL ")
                    } else {
                        query.append(e.second.first)
                        query.append(e.first)
                        query.append(e.second.second)
                    }
                    if (iter.hasNext()) {
                        query.append(" OR ")
                    }
                }
                if (!andConditions.isEmpty() && !orConditions.isEmpty()) {
                    query.append(")")
                }
                // The connector before the IN terms is " OR " whenever the OR list has entries and
                // " AND " otherwise, regardless of whether the AND list is also filled.
                if ((!andConditions.isEmpty() || !orConditions.isEmpty()) && !andInConditions.isEmpty()) {
                    if (orConditions.isEmpty()) {
                        query.append(" AND ")
                    } else {
                        query.append(" OR ")
                    }
                }

                val inIter = andInConditions.iterator()
                while (inIter.hasNext()) {
                    val e = inIter.next()
                    if (e.second.second == null) {
                        query.append(e.second.first)
                        query.append(" IS NULL ")
                    } else {
                        query.append(e.second.first)
                        query.append(" IN(")
                        appendValues(query, e.second.second!!)
                        query.append(")")
                    }
                    if (inIter.hasNext()) {
                        query.append(" AND ")
                    }
                }
                // Same connector rule as above before the OR-joined IN terms: " OR " only when the
                // plain OR list is non-empty.
                if ((!andConditions.isEmpty() || !orConditions.isEmpty()
                            || !andInConditions.isEmpty()) && !orInConditions.isEmpty()
                ) {
                    if (orConditions.isEmpty()) {
                        query.append(" AND ")
                    } else {
                        query.append(" OR ")
                    }
                }

                val orInIter = orInConditions.iterator()
                while (orInIter.hasNext()) {
                    val e = orInIter.next()
                    if (e.second.second == null) {
                        query.append(e.second.first)
                        query.append(" IS NULL ")
                    } else {
                        query.append(e.second.first)
                        query.append(" IN(")
                        appendValues(query, e.second.second!!)
                        query.append(")")
                    }
                    if (orInIter.hasNext()) {
                        query.append(" OR ")
                    }
                }

                // Each sub-condition is appended with hasPrevious true and useOr true, so it joins
                // the group's terms with " OR (" inside the parentheses.
                if (hasSubConditions) {
                    query.append(")")
                    if (!subConditions.isEmpty()) {
                        for (e in subConditions) {
                            e.appendTo(query, true, true)
                        }
                    }
                }
                query.append(")")
            }
            // True once anything was written, so the caller's next term is joined with AND or OR
            // instead of starting a new WHERE.
            return use
        }
    }

    /**
     * Describes one joined table and the terms of its ON clause; appendJoin in the outer builder
     * renders it. The primary constructor is internal, so outside callers use the four-argument
     * constructor, which leaves alias null.
     */
    class Join internal constructor(
        val tableToJoin: String,
        val alias: String?,
        val onColumn: String,
        joinOn: String,
        joinOnColumn: String
    ) {

        /**
         * Holds the table for the MATCH term and the accumulated search terms; the table is taken
         * from the first matchTerms call only, and later calls append to the same text.
         */
        var tableAlias: Pair<String, String>? = null
        val joinOnRef: String
        /**
         * Lists rendered by appendJoin: orClauses joined with OR to the key equality, andClauses
         * and nullableClauses joined with AND, inClauses as (qualified column, pre-rendered
         * "(...)" list).
         */
        val orClauses = ArrayList<Pair<Operator, Pair<String, String?>>>()
        val andClauses = ArrayList<Pair<Operator, Pair<String, String?>>>()
        val nullableClauses = ArrayList<Pair<Operator, Pair<String, String?>>>()
        val inClauses = ArrayList<Pair<String, String>>()
        /**
         * conditions are rendered as " AND (...)" groups, nestedConditions as " OR (...)" groups,
         * after all other ON terms.
         */
        val conditions = ArrayList<Condition>()
        val nestedConditions = ArrayList<Condition>()

        /**
         * joinOnRef is the qualified column on the already-present side of the join, e.g.
         * "a.b_id", written unquoted on the right of the key equality.
         */
        init {
            val on = StringBuilder(16)
            on.append(joinOn).append('.').append(joinOnColumn)
            this.joinOnRef = on.toString()
        }

        constructor(
            toJoin: String,
            toJoinColumn: String,
            joinOn: String,
            joinOnColumn: String
        ) : this(toJoin, null, toJoinColumn, joinOn, joinOnColumn)

        /**
         * Each space-separated word gets the optional "prefix:" and a trailing "* ", then is
         * appended to earlier terms. Example: prefix "title" and value "foo bar" give "title:foo*
         * title:bar* "; a null prefix gives "foo* bar* ". Trailing empty pieces are dropped by
         * dropLastWhile.
         */
        fun matchTerms(table: String, prefix: String?, value: String): Join {
            if (tableAlias == null) {
                tableAlias = Pair(table, "")
            }
            val v = tableAlias!!
            val matchTerms = StringBuilder(v.second)
            val prefixTerm = if (prefix != null) "$prefix:" else null
            for (term in value.split(" ".toRegex()).dropLastWhile { it.isEmpty() }) {
                if (prefixTerm != null) {
                    matchTerms.append(prefixTerm)
                }
                matchTerms.append(term)
                matchTerms.append("* ")
            }
            v.second = matchTerms.toString()
            return this
        }

        /**
         * The right side is an unquoted column reference, giving a term such as "t1.c1=t2.c2" in
         * the AND list.
         */
        fun onColumns(
            firstTable: String,
            firstColumn: String,
            secondTable: String,
            secondColumn: String
        ): Join {
            val otherColumn = StringBuilder(16)
            otherColumn.append(secondTable).append('.').append(secondColumn)
            return addOnCondition(
                firstTable,
                firstColumn,
                Operator.EQUAL,
                otherColumn.toString()
            )
        }

        /**
         * Quotes the value as a string literal; null becomes "table.column IS NULL ".
         */
        fun onEquals(table: String, column: String, value: String?): Join {
            return addOnCondition(table, column, Operator.EQUAL, quote(value))
        }

        fun onLong(table: String, column: String, value: Long?): Join {
            return onLong(table, column, Operator.EQUAL, value)
        }

        fun onLong(
            table: String, column: String,
            operator: Operator, value: Long?
        ): Join {
            return addOnCondition(table, column, operator, value.toString())
        }

        fun onBoolean(table: String, column: String, value: Boolean): Join {
            return onLong(table, column, if (value) 1 else 0)
        }

        /**
         * The value list is rendered once, now, so later changes to values do not affect the join;
         * an empty iterable yields "()".
         */
        fun onIn(table: String, column: String, values: Iterable<*>): Join {
            val valueQuery = StringBuilder(40)
            valueQuery.append("(")
            appendValues(valueQuery, values)
            valueQuery.append(")")
            val colName = StringBuilder(16)
            colName.append(table).append('.').append(column)
            inClauses.add(Pair(colName.toString(), valueQuery.toString()))
            return this
        }

        /**
         * Every term added through the on* methods lands in andClauses. LIKE values are wrapped
         * here as '%value%'; other values must already be SQL-ready.
         */
        private fun addOnCondition(
            table: String, column: String,
            operator: Operator, value: String?
        ): Join {
            var mutableValue = value
            if (operator == Operator.LIKE) {
                mutableValue = containsLike(value)
            }
            val colName = StringBuilder(16)
            colName.append(table).append('.').append(column)
            andClauses.add(Pair(operator, Pair(colName.toString(), mutableValue)))
            return this
        }

        fun addCondition(condition: Condition): Join {
            conditions.add(condition)
            return this
        }
    }

    /**
     * Public and mutable: text appended directly by callers is kept in order, and toString returns
     * its current contents.
     */
    val query: StringBuilder

    /**
     * Each flag flips to true after the first call of its clause family so later calls write a
     * separator instead of repeating the keyword; nothing resets them.
     */
    private var selectStarted = false
    private var fromStarted = false
    private var orderStarted = false
    /**
     * Public and shared by all where methods and whereCondition; true means the next term is
     * prefixed " AND " rather than " WHERE ".
     */
    var conditionsAdded = false

    init {
        query = StringBuilder(capacity)
    }

    /* SELECT */

    fun selectColumns(
        tableName: String, distinct: Boolean,
        vararg columns: String
    ): QueryBuilder {
        // Example: selectColumns("t", false, "a", "b") gives " SELECT t.a,t.b"; a following
        // selectColumns("u", false, "c") adds ",u.c". distinct only matters on the first select
        // call.
        if (!selectStarted) {
            query.append(if (distinct) " SELECT DISTINCT " else " SELECT ")
        } else {
            query.append(",")
        }
        // With no column names the whole table is selected as "t.* ".
        if (columns.isEmpty()) {
            query.append(tableName).append(".* ")
        }
        var loop = 0
        while (loop < columns.size) {
            val c = columns[loop]
            appendQualified(query, tableName, c)
            if (loop + 1 < columns.size) {
                query.append(",")
            }
            ++loop
        }
        selectStarted = true
        return this
    }

    /**
     * Writes the number as a literal select column, e.g. " SELECT 1".
     */
    fun selectValue(value: Long, distinct: Boolean = false): QueryBuilder {
        if (!selectStarted) {
            query.append(if (distinct) " SELECT DISTINCT " else " SELECT ")
        } else {
            query.append(",")
        }
        query.append(value)
        selectStarted = true
        return this
    }

    /**
     * Embeds the other builder's current text, producing " CAST((subquery) AS type)"; later
     * changes to toCast do not show up here.
     */
    fun selectCast(toCast: QueryBuilder, type: String): QueryBuilder {
        if (!selectStarted) {
            query.append(" SELECT ")
        } else {
            query.append(",")
        }
        query.append(" CAST((").append(toCast.toString()).append(") AS ").append(type).append(")")
        selectStarted = true
        return this
    }

    fun selectSum(tableName: String, column: String): QueryBuilder {
        if (!selectStarted) {
            query.append(" SELECT ")
        } else {
            query.append(",")
        }
        query.append(" SUM(")
        appendQualified(query, tableName, column).append(")")
        selectStarted = true
        return this
    }

    /**
     * Qualifies the column and delegates, e.g. " SELECT COUNT(DISTINCT t.c)" when distinct is
     * true.
     */
    fun selectCount(tableName: String, column: String, distinct: Boolean): QueryBuilder {
        val toCount = StringBuilder(16)
        appendQualified(toCount, tableName, column)
        return selectCountOf(toCount.toString(), distinct)
    }

    /**
     * toCount is inserted as given, so callers may pass any expression such as "*".
     */
    fun selectCountOf(toCount: String, distinct: Boolean): QueryBuilder {
        if (!selectStarted) {
            query.append(" SELECT ")
        } else {
            query.append(",")
        }
        query.append("COUNT(")
        query.append(if (distinct) "DISTINCT " else "")
        query.append(toCount)
        query.append(")")
        selectStarted = true
        return this
    }

    fun selectMax(tableName: String, column: String): QueryBuilder {
        if (!selectStarted) {
            query.append(" SELECT ")
        } else {
            query.append(",")
        }
        query.append("MAX(")
        appendQualified(query, tableName, column).append(")")
        selectStarted = true
        return this
    }

    fun selectMin(tableName: String, column: String): QueryBuilder {
        if (!selectStarted) {
            query.append(" SELECT ")
        } else {
            query.append(",")
        }
        query.append("MIN(")
        appendQualified(query, tableName, column).append(")")
        selectStarted = true
        return this
    }

    /* FROM */

    fun from(vararg tableNames: String): QueryBuilder {
        // Table names are joined with commas, and a second call adds another comma-separated list
        // to the same FROM.
        if (!fromStarted) {
            query.append(" FROM ")
        } else {
            query.append(",")
        }
        query.append(tableNames.joinToString(","))
        fromStarted = true
        return this
    }


    /**
     * Compares two columns, giving "t1.c1=t2.c2"; the right side is not quoted.
     */
    fun whereColumnEquals(
        firstTable: String, firstColumn: String,
        secondTable: String, secondColumn: String
    ): QueryBuilder {
        val otherColumn = StringBuilder(16)
        otherColumn.append(secondTable).append('.').append(secondColumn)
        return appendCondition(firstTable, firstColumn, Operator.EQUAL, otherColumn.toString())
    }

    /**
     * Example: true gives "t.c=1", false "t.c=0", null "t.c IS NULL".
     */
    fun whereBoolean(table: String, column: String, value: Boolean?): QueryBuilder {
        val bool = if (value == null) null else if (value) 1 else 0
        return appendCondition(table, column, Operator.EQUAL, bool?.toString())
    }

    fun whereFloat(
        table: String, column: String,
        operator: Operator, value: Float?
    ): QueryBuilder {
        return appendCondition(table, column, operator, value?.toString())
    }

    /**
     * Still joined with " AND " to earlier terms; the OR is inside the term, e.g. LESS with 2.5f
     * as the first term gives " WHERE (t.p<2.5 OR t.p IS NULL )".
     */
    fun orWhereFloat(
        table: String, column: String,
        operator: Operator, value: Float?
    ): QueryBuilder {
        return appendOrCondition(table, column, operator, value?.toString())
    }

    fun whereLong(table: String, column: String, value: Long?): QueryBuilder {
        return whereLong(table, column, Operator.EQUAL, value)
    }

    fun whereLong(
        table: String, column: String,
        operator: Operator, value: Long?
    ): QueryBuilder {
        return appendCondition(table, column, operator, value?.toString())
    }

    /**
     * Quotes and escapes the value; null becomes "t.c IS NULL".
     */
    fun whereString(table: String, column: String, value: String?): QueryBuilder {
        return appendCondition(table, column, Operator.EQUAL, quote(value))
    }

    /**
     * Writes the test directly rather than through appendComparison, which cannot produce IS NOT
     * NULL.
     */
    fun whereNotNull(table: String, column: String): QueryBuilder {
        query.append(if (conditionsAdded) " AND " else " WHERE ")
        appendQualified(query, table, column).append(" IS NOT NULL ")
        conditionsAdded = true
        return this
    }

    /**
     * value is inserted as given, so callers must pass a literal already quoted or numeric text.
     */
    fun appendCondition(
        table: String,
        column: String,
        operator: Operator,
        value: String?
    ): QueryBuilder {
        appendWhere(query, table, column, operator, value, conditionsAdded)
        conditionsAdded = true
        return this
    }

    fun appendOrCondition(
        table: String, column: String,
        operator: Operator, value: String?
    ): QueryBuilder {
        appendOrWhere(query, table, column, operator, value, conditionsAdded)
        conditionsAdded = true
        return this
    }

    /**
     * Nulls in values are skipped; numbers are unquoted and everything else is quoted, e.g. [1,
     * "a"] gives " WHERE t.c IN(1,'a')".
     */
    fun whereIn(table: String, column: String, values: Iterable<*>): QueryBuilder {
        query.append(if (conditionsAdded) " AND " else " WHERE ")
        appendQualified(query, table, column)
        query.append(" IN(")
        appendValues(query, values)
        query.append(")")
        conditionsAdded = true
        return this
    }

    /**
     * The group joins earlier terms with AND; if the group is empty nothing is written and the
     * flag keeps its earlier value.
     */
    fun whereCondition(condition: Condition): QueryBuilder {
        conditionsAdded = condition.appendTo(query, conditionsAdded, false)
        return this
    }

    /**
     * Like whereCondition but joins the group to earlier terms with " OR (".
     */
    fun orWhereCondition(condition: Condition): QueryBuilder {
        conditionsAdded = condition.appendTo(query, conditionsAdded, true)
        return this
    }

    /**
     * Embeds the subquery's text at the time of the call inside EXISTS(...).
     */
    fun whereExists(condition: QueryBuilder): QueryBuilder {
        query.append(if (conditionsAdded) " AND EXISTS (" else " WHERE EXISTS (")
            .append(condition.toString()).append(")")
        conditionsAdded = true
        return this
    }

    fun whereNotExists(condition: QueryBuilder): QueryBuilder {
        query.append(if (conditionsAdded) " AND NOT EXISTS (" else " WHERE NOT EXISTS (")
            .append(condition.toString()).append(")")
        conditionsAdded = true
        return this
    }

    /**
     * Writes a 0/1 expression without a comma or SELECT and without touching any flag, so callers
     * must place it where a select column is expected.
     */
    fun caseWhenExists(condition: QueryBuilder): QueryBuilder {
        query.append(" CASE WHEN EXISTS (").append(condition.toString()).append(") THEN 1 ELSE 0 END ")
        return this
    }

    /**
     * Generate the GROUP BY statement
     * @param tableName
     * @param column
     * @return this querybuilder, for cascaded calls
     */
    fun groupBy(tableName: String, column: String): QueryBuilder {
        // No flag tracks this clause, so a second call writes a second " GROUP BY " rather than a
        // comma.
        query.append(" GROUP BY ")
        appendQualified(query, tableName, column)
        return this
    }

    /**
     * Generate the HAVING statement
     * @param operator the operator to use with the second param,
     * @param value
     * @return this querybuilder, for cascaded calls
     */
    fun having(operator: Operator, value: Long): QueryBuilder {
        // The count is always COUNT(*); e.g. MORE with 1 gives " HAVING COUNT(*)>1".
        query.append(" HAVING COUNT(*)").append(operator).append(value)
        return this
    }

    /**
     * Appends the other builder's text; this builder's flags are unchanged, so later where calls
     * still follow this builder's own state.
     */
    fun union(otherQuery: QueryBuilder): QueryBuilder {
        query.append(" UNION ").append(otherQuery.toString())
        return this
    }

    /* JOINS */

    fun innerJoin(condition: Join): QueryBuilder {
        return appendJoin(condition, " INNER JOIN ")
    }

    fun leftJoin(condition: Join): QueryBuilder {
        return appendJoin(condition, " LEFT OUTER JOIN ")
    }

    /**
     * Renders " INNER JOIN b ON (b.id = a.b_id AND b.x=5)" for a Join("b", "id", "a", "b_id") with
     * onLong("b", "x", 5). The key column is qualified by the alias when one is set.
     */
    private fun appendJoin(join: Join, joinType: String): QueryBuilder {
        val alias = join.alias
        query.append(joinType).append(join.tableToJoin)
            .append(if (alias != null) " AS $alias" else "")
            .append(" ON (")
        val tableOrAlias = alias ?: join.tableToJoin
        val tableAlias = join.tableAlias
        val hasOrClause = !join.orClauses.isEmpty()
        // When OR clauses exist, the key equality, the MATCH term and the OR clauses are wrapped
        // together so the later AND terms apply to all of them.
        if (hasOrClause) {
            query.append("(")
        }
        appendQualified(query, tableOrAlias, join.onColumn).append(" = ").append(join.joinOnRef)
        // The accumulated search text is quoted, e.g. " AND t MATCH 'foo* bar* '".
        if (tableAlias != null) {
            query.append(" AND ").append(tableAlias.first)
                .append(" MATCH ")
            query.append(quote(tableAlias.second))
        }
        for (c in join.orClauses) {
            query.append(" OR ").append(c.second.first)
            if (c.second.second == null) {
                query.append(" IS NULL ")
            } else {
                query.append(c.first.toString()).append(c.second.second)
            }
        }
        if (hasOrClause) {
            query.append(")")
        }
        for (c in join.andClauses) {
            query.append(" AND ").append(c.second.first)
            if (c.second.second == null) {
                query.append(" IS NULL ")
            } else {
                query.append(c.first.toString()).append(c.second.second)
            }
        }
        // Non-null entries also accept rows whose column is null: "(t.c=5 OR t.c IS NULL )".
        for (c in join.nullableClauses) {
            query.append(" AND ")
            if (c.second.second == null) {
                query.append(c.second.first).append(" IS NULL ")
            } else {
                query.append("(")
                    .append(c.second.first)
                    .append(c.first.toString())
                    .append(c.second.second)
                    .append(" OR ")
                    .append(c.second.first)
                    .append(" IS NULL )")
            }
        }
        for (c in join.inClauses) {
            query.append(" AND ").append(c.first).append(" IN ").append(c.second)
        }
        // hasPrevious is true because the key equality is already written, so each group begins
        // with " AND (" or, for nested conditions, " OR (".
        for (c in join.conditions) {
            c.appendTo(query, true, false)
        }
        for (c in join.nestedConditions) {
            c.appendTo(query, true, true)
        }
        query.append(")")
        return this
    }

    /**
     * First call writes " ORDER BY ", later calls " , "; for example two calls give " ORDER BY t.a
     * ASC  , t.b DESC ".
     */
    fun orderBy(table: String, colum: String, orderBy: SortOrder): QueryBuilder {
        query.append(if (orderStarted) " , " else " ORDER BY ")
        appendQualified(query, table, colum)
        when (orderBy) {
            SortOrder.DESC -> query.append(" DESC ")
            SortOrder.ASC -> query.append(" ASC ")
            else -> query.append(" ASC ")
        }
        orderStarted = true
        return this
    }

    /**
     * Will generate an insert intoquery, which will then be followed by any query that returns
     * values to be inserted into columns, for example other selects using [QueryBuilder]
     * @param table
     * @param values the following query, which needs to correspond to all parameters that are being
     * inserted into the table columns
     * @param columns
     * @return this querybuilder, for cascaded calls
     */
    fun insertInto(table: String, values: QueryBuilder, vararg columns: String): QueryBuilder {
        // Example: insertInto("t", sel, "a", "b") gives "INSERT INTO t(a,b) " followed by sel's
        // text. Unlike the other methods no leading space is written, so it is meant to start the
        // statement.
        query.append("INSERT INTO ").append(table)
        query.append("(")
        var loop = 0
        while (loop < columns.size) {
            query.append(columns[loop])
            // The closing parenthesis is written after the last column name instead of a comma.
            if (++loop < columns.size) {
                query.append(",")
            } else {
                query.append(")")
            }
        }
        query.append(" ").append(values.toString())
        return this
    }

    override fun toString(): String {
        return query.toString()
    }

    companion object SqlUtils {

        /**
         * size is only the initial buffer capacity; the text can grow beyond it.
         */
        fun create(size: Int): QueryBuilder {
            return QueryBuilder(size)
        }

        /**
         * Joins already rendered fragments with " AND "; no parentheses are added and no arguments
         * give "".
         */
        fun and(vararg conditions: String): String {
            val andClause = StringBuilder(conditions.size * 30)
            var hasPrevious = false
            for (s in conditions) {
                if (hasPrevious) {
                    andClause.append(" AND ")
                }
                andClause.append(s)
                hasPrevious = true
            }
            return andClause.toString()
        }

        /**
         * Returns a standalone fragment such as "t.c IN(1,'a')" without WHERE or AND.
         */
        fun inClause(tableName: String, column: String, values: Collection<*>): String {
            val clause = StringBuilder(values.size * 3)
            appendQualified(clause, tableName, column)
            clause.append(" IN(")
            appendValues(clause, values)
            clause.append(")")
            return clause.toString()
        }

        /**
         * A null value gives "t.c IS NULL", otherwise "t.c=5".
         */
        fun equalsLong(tableName: String, column: String, value: Long?): String {
            val query = StringBuilder(20)
            appendComparison(query, tableName, column, Operator.EQUAL, value?.toString(), false)
            return query.toString()
        }

        fun equalsString(tableName: String, column: String, value: String): String {
            val query = StringBuilder(20)
            appendComparison(query, tableName, column, Operator.EQUAL, quote(value), false)
            return query.toString()
        }

        fun appendQualified(
            query: StringBuilder,
            table: String,
            column: String
        ): StringBuilder {
            return query.append(table).append('.').append(column)
        }

        /**
         * Wraps the value in % on both sides and then quotes it: "ab" becomes "'%ab%'".
         */
        fun containsLike(value: String?): String? {
            return if (value == null) null else quote("%$value%")
        }

        /**
         * Produces a single-quoted SQL string literal by doubling embedded quotes: it's becomes
         * 'it''s'. Null stays null so callers can render IS NULL.
         */
        fun quote(value: String?): String? {
            if (value == null) {
                return null
            }
            val toReturn = StringBuilder(value.length + 4)
            toReturn.append('\'')
            // The character-by-character copy runs only when a quote is present; otherwise the
            // value is appended whole.
            val idx = value.indexOf('\'')
            if (idx == -1) {
                toReturn.append(value)
            } else {
                for (c in value.toCharArray()) {
                    if (c == '\'') {
                        toReturn.append('\'')
                    }
                    toReturn.append(c)
                }
            }
            toReturn.append('\'')
            return toReturn.toString()
        }

        /**
         * Null values always render as "t.c IS NULL" whatever the operator. With useOr the
         * comparison also accepts nulls: "(t.c=5 OR t.c IS NULL )".
         */
        private fun appendComparison(
            query: StringBuilder, table: String, column: String,
            operator: Operator, value: String?, useOr: Boolean
        ) {
            if (value == null) {
                appendQualified(query, table, column).append(" IS NULL")
            } else {
                if (useOr) {
                    query.append("(")
                }
                appendQualified(query, table, column)
                query.append(operator.toString()).append(value)
                if (useOr) {
                    query.append(" OR ")
                    appendQualified(query, table, column).append(" IS NULL )")
                }
            }
        }

        /**
         * Writes a comma-separated list into sql and returns the same builder. Numbers are written
         * with toString and unquoted; every other value is converted with toString and quoted,
         * e.g. [1, "x"] gives "1,'x'".
         */
        fun appendValues(
            sql: StringBuilder,
            values: Iterable<*>
        ): StringBuilder {
            val it = values.iterator()
            var needComma = false
            while (it.hasNext()) {
                val v = it.next()
                if (v != null) {
                    if (needComma) {
                        sql.append(",")
                    }
                    if (v is Number) {
                        sql.append(v.toString())
                    } else {
                        sql.append(quote(v.toString()))
                    }
                    // The comma is written before each element after the first written one, so
                    // skipped nulls leave no dangling comma, e.g. [1, null] gives "1".
                    needComma = true
                }
            }
            return sql
        }

        /**
         * Prefixes " AND " when earlier terms exist, else " WHERE ", then writes a plain
         * comparison.
         */
        fun appendWhere(
            query: StringBuilder, table: String,
            column: String, operator: Operator,
            value: String?, hasPrevious: Boolean
        ) {
            query.append(if (hasPrevious) " AND " else " WHERE ")
            appendComparison(query, table, column, operator, value, false)
        }

        /**
         * Uses the same AND/WHERE prefix as appendWhere; only the term itself also accepts null
         * values.
         */
        fun appendOrWhere(
            query: StringBuilder, table: String,
            column: String, operator: Operator,
            value: String?, hasPrevious: Boolean
        ) {
            query.append(if (hasPrevious) " AND " else " WHERE ")
            appendComparison(query, table, column, operator, value, true)
        }
    }

    /**
     * Direction for orderBy, written as " ASC " or " DESC ".
     */
    enum class SortOrder {
        ASC, DESC
    }
}
