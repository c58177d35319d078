/*
 * Builds Condition objects for one entity container. Each condition answers two questions: whether
 * an in-memory Entity fits (YES, NO or DONT_KNOW, through fits) and which SQL where-clause
 * fragment selects the same rows (getWhereClause, given the outer query's table alias). Factory
 * methods wrap a slot identifier and its operands in private inner classes, and the non-static
 * ones read the generator's container, module and metadata to resolve slot indexes, columns,
 * relation tables and SQL type handlers. The static and, or and not combinators fold the
 * ALWAYS_TRUE and ALWAYS_FALSE constants away before building Conjunction, Alternative or Negation
 * trees, which evaluate both fits and SQL recursively over their children. Path conditions
 * (Exists, Conforms) walk an Accessor's slot path across related containers and build correlated
 * subqueries, caching table names and generated aliases on the first SQL request.
 */
package torn.bo.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import torn.bo.Accessor;
import torn.bo.BOSettings;
import torn.bo.Condition;
import torn.bo.DBException;
import torn.bo.DatabaseModule;
import torn.bo.Entity;
import torn.bo.EntityCollection;
import torn.bo.EntityContainer;
import torn.bo.IllegalOperationException;
import torn.bo.Relation;
import torn.bo.Side;
import torn.bo.meta.ColumnMetaData;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.RelationMetaData;
import torn.bo.meta.SlotMetaData;
import torn.bo.meta.SlotType;
import torn.bo.types.SQLTypeHandler;
import torn.bo.util.BOUtils;
import torn.bo.util.SQLUtils;
import torn.bo.util.Symbols;

/** Generates conditions concerning slots of the entities held by a given container.
 *  A generated condition can be evaluated against an entity in memory
 *  (<code>fits</code> returns 1 when the entity fits, -1 when it does not fit
 *  and 0 when this cannot be determined) or turned into an SQL where clause.
 */
public class ConditionGenerator {

    /**
     * The container whose entities the generated conditions test; inner condition classes resolve
     * their slots against its metadata.
     */
    private final EntityContainer container;
    /**
     * Supplies Relation objects by relation id, so collection slots and accessor paths can find
     * the relation table and its side columns.
     */
    private final DatabaseModule module;
    /**
     * Cached from the container at construction; every BaseCondition looks up its slot index here,
     * so slot ids must belong to this container.
     */
    private final EntityMetaData metaData;

    /**
     * Shared default settings; only the maximum list size for key IN-lists is read from it, by
     * KeyOneOf and KeyNotOneOf.
     */
    private static final BOSettings settings = BOSettings.getDefaultSettings();

    /**
     * Creates new ConditionGenerator instance.
     */
    public ConditionGenerator(EntityContainer container)
    {
        // Both checks run before any field is assigned, so a generator never exists without a
        // module, which is needed to resolve relations for collection slots and accessor paths.
        if (container == null)
            throw new IllegalArgumentException("Null container");

        if (container.getModule() == null)
            throw new IllegalArgumentException("Null module");
        this.container = container;
        this.module = container.getModule();
        this.metaData = container.getMetaData();
    }

    private static String field(String tableAlias, String fieldName)
    {
        // A null alias yields the bare column name, for queries that do not alias the table;
        // otherwise alias and column are joined with a dot, so alias T and column ID give T.ID.
        if (tableAlias == null)
            return fieldName;
        else
            return tableAlias + "." + fieldName;
    }

    /** Creates condition that matches all entities with the specified slot not null*/
    public Condition notNull(Object slotInd)
    {
        // What counts as not null depends on the slot type: a non-null field, a reference with a
        // key, or a non-empty collection.
        return new NotNull(slotInd);
    }


    /** Creates condition that matches all entities with the specified slot null*/
    public Condition isNull(Object slotInd)
    {
        // For a collection slot this also serves as a "has no related entities" test, because an
        // empty collection counts as null.
        return new Null(slotInd);
    }


    /**
     * Holds for a null field, a reference whose key is null, or an empty collection; in SQL the
     * first two become IS NULL and the collection case becomes a NOT EXISTS subquery over the
     * relation table.
     */
    private final class Null extends BaseCondition {

        public Null(Object slotInd)
        {
            super(slotInd);
        }

        public final int fits(Entity ent, boolean scheduled)
        {
            // The type is read from slot metadata on every call; LOB slots never reach here
            // because the BaseCondition constructor rejects them.
            SlotType type = slotMetaData.getType();
            if (type == SlotType.FIELD)
            {
                return (ent.getField(slotIndex) == null) ? Condition.YES : Condition.NO;
            } else if (type == SlotType.REFERENCE)
            {
                // Only the reference's key is inspected, not the referenced entity itself.
                return (ent.getRef(slotIndex).getKey() == null) ? Condition.YES : Condition.NO;
            } else if (type == SlotType.COLLECTION)
            {
                // An empty collection counts as null; the test uses whatever the entity's
                // collection currently holds, and the scheduled flag is not consulted.
                return (ent.getCollection(slotIndex).size() == 0) ? Condition.YES : Condition.NO;
            } else
                throw new InternalError();
        }


        public final String getWhereClause(String tableName)
        {
            SlotType type = slotMetaData.getType();
            if (type == SlotType.FIELD || type == SlotType.REFERENCE)
            {
                // Field and reference slots both map to one column in this entity's table, so the
                // same IS NULL test serves both.
                ColumnMetaData columnMetaData = slotMetaData.getColumnMetaData();
                String columnRef = ConditionGenerator.field(tableName, columnMetaData.getColumnName());
                return columnRef + " IS NULL";
            } else if (type == SlotType.COLLECTION)
            {
                // A collection has no column in this table, so the relation table is searched
                // instead for a row whose this-side column equals the entity key.
                String keyField = ConditionGenerator.field(tableName, metaData.getKeyColumnName());
                RelationMetaData relationMetaData = module.getRelation(slotMetaData.getRelationId()).getMetaData();
                // thisColumn is the relation-table column on this slot's side of the relation and
                // otherColumn the one on the opposite side; swapping them would test the wrong end
                // of the relation.
                boolean leftSide = slotMetaData.getRelationSide() == Side.LEFT;
                ColumnMetaData thisColumn = leftSide ? relationMetaData.getColumnMetaData(Side.LEFT) : relationMetaData.getColumnMetaData(Side.RIGHT);
                ColumnMetaData otherColumn = leftSide ? relationMetaData.getColumnMetaData(Side.RIGHT) : relationMetaData.getColumnMetaData(Side.LEFT);

                // An alias is generated for the relation table inside the subquery. With outer
                // alias T, key column ID and relation alias R, the result reads NOT EXISTS (
                // SELECT R.other FROM rel R WHERE R.this = T.ID ).
                String subTableAlias = Symbols.genTableName();

                StringBuffer str = new StringBuffer();
                str.append("NOT EXISTS ( SELECT ");
                str.append(subTableAlias).append('.').append(otherColumn.getColumnName());
                str.append(" FROM ");
                str.append(relationMetaData.getTableName());
                str.append(' ').append(subTableAlias);
                str.append(" WHERE ");
                str.append(subTableAlias).append('.').append(thisColumn.getColumnName());
                str.append(" = ");
                str.append(keyField);

                str.append(" )");
                return str.toString();
            } else
                throw new InternalError();
        }

    }

    /** Creates condition that matches all entities with value of the specified slot greater than given number(int, long, float, double, short, Integer, ...)*/
    public Condition greaterThan(Object slotInd, Number number)
    {
        // Numeric comparisons run in memory through doubleValue, so any Number subtype can be
        // compared with any other; a null slot never fits.
        return new Greater(slotInd, number);
    }

    /** Creates condition that matches all entities with value of the specified slot greater or equal to given number*/
    public Condition greaterOrEqual(Object slotInd, Number number)
    {
        return new GreaterOrEqual(slotInd, number);
    }

    /** Creates condition that matches all entities with value of the specified slot less than given number*/
    public Condition lesserThan(Object slotInd, Number number)
    {
        return new Lesser(slotInd, number);
    }

    /** Creates condition that matches all entities with value of the specified slot less than or equal to given number*/
    public Condition lesserOrEqual(Object slotInd, Number number)
    {
        return new LesserOrEqual(slotInd, number);
    }

    /** Creates condition that matches all entities with value of the specified slot equal to given value.*/
    public Condition equal(Object slotInd, Object value)
    {
        // Equality in memory uses equals on the stored value, so the operand must be of the same
        // class as the slot value: an Integer 5 does not equal a Long 5.
        return new Equals(slotInd, value);
    }

    /** Creates condition that matches all entities with value of the specified slot equal to given value.*/
    public Condition isEqual(Object slotInd, Object value)
    {
        // Identical to equal; both names create an Equals condition.
        return new Equals(slotInd, value);
    }

    /** Creates condition that matches all entities with value of the specified slot not equal to given value.*/
    public Condition notEqual(Object slotInd, Object value)
    {
        // Unlike equal, a null slot fits here, and the SQL adds OR column IS NULL to agree with
        // fits.
        return new NotEquals(slotInd, value);
    }

    /** Creates condition that matches all entities with value of the specified slot date not earlier than the given date*/
    public Condition afterDate(Object slotInd, Date date)
    {
        // afterDate is inclusive (LaterOrEqual) while beforeDate is exclusive (Earlier), so the
        // two with the same date split the non-null values with no overlap and no gap.
        return new LaterOrEqual(slotInd, date);
    }

    /** Creates condition that matches all entities with value of the specified slot date earlier than the given date*/
    public Condition beforeDate(Object slotInd, Date date)
    {
        return new Earlier(slotInd, date);
    }

    public Condition later(Object slotInd, Date date)
    {
        // Strictly after the date, compared by millisecond time; a null slot never fits.
        return new Later(slotInd, date);
    }
    public Condition laterOrEqual(Object slotInd, Date date)
    {
        return new LaterOrEqual(slotInd, date);
    }
    public Condition earlier(Object slotInd, Date date)
    {
        return new Earlier(slotInd, date);
    }
    public Condition earlierOrEqual(Object slotInd, Date date)
    {
        return new EarlierOrEqual(slotInd, date);
    }
    /** Creates condition that matches all entities with value of the specified slot between to given dates*/
    public Condition betweenDates(Object slotInd, Date date1, Date date2)
    {
        // Both bounds are inclusive and are not reordered, so date1 should not be later than
        // date2; a null slot never fits.
        return new BetweenDates(slotInd, date1, date2);
    }

    /** Creates condition that matches all entities with value of the specified slot not between to given dates*/
    public Condition notBetweenDates(Object slotInd, Date date1, Date date2)
    {
        // A null slot fits neither BetweenDates nor NotBetweenDates, which matches SQL, where NOT
        // BETWEEN on null is unknown and the row is dropped.
        return new NotBetweenDates(slotInd, date1, date2);
    }

    public Condition like(Object slotInd, String template, boolean ignoreCase)
    {
        // When BOUtils.isLike reports that the empty string matches the template, the template is
        // taken to match everything and ALWAYS_TRUE is returned, which also lets rows with a null
        // slot through. Otherwise the template is used exactly, with no percent signs added.
        if (BOUtils.isLike("", template, ignoreCase))
            return ALWAYS_TRUE;
        else
            return like(slotInd, template, ignoreCase, true);
    }

    /** creates condition that matches all entities with value of the specified slot between the two given numbers*/
    public Condition between(Object slotInd, Number number1, Number number2)
    {
        // Bounds are inclusive at both ends; see Between for the null and reversed-bound cases.
        return new Between(slotInd, number1, number2);
    }

    /** creates condition that matches all entities with value of the specified slot not between the two given numbers*/
    public Condition notBetween(Object slotInd, Number number1, Number number2)
    {
        return new NotBetween(slotInd, number1, number2);
    }

    /** Creates condition that matches all entities with the specified collection more than the number specified.*/
    public Condition hasMore(Object slotInd, int number)
    {
        // Strict: a collection with exactly number elements does not fit. The SQL counts
        // relation-table rows per parent.
        return new HasMore(slotInd, number);
    }

    /** Creates condition that matches all entities with the specified collection less than the number specified.*/
    public Condition hasLess(Object slotInd, int number)
    {
        // Strict: a collection with exactly number elements does not fit. Parents with no relation
        // rows at all fit for any positive number.
        return new HasLess(slotInd, number);
    }

    private static String makePartialMatch(String expression)
    {
        // Percent signs are added only at the ends that lack one: abc becomes %abc%, abc% becomes
        // %abc%, and %abc% is returned unchanged, while an empty expression becomes %%. A percent
        // sign inside the expression is left alone.
        final boolean addStartingPercent = !expression.startsWith("%");
        final boolean addTrailingPercent = !expression.endsWith("%");
        if (addStartingPercent && addTrailingPercent)
            return new StringBuffer().append('%').append(expression).append('%').toString();
        else if (addStartingPercent)
            return new StringBuffer().append('%').append(expression).toString();
        else if (addTrailingPercent)
            return new StringBuffer().append(expression).append('%').toString();
        else return expression;
    }

    /** Creates condition that matches all entities with value of the specified slot
     * matching the given SQL-like <code>template</code>. If <code>exact</code> parameter
     * is set no percent signs (%) will be added - this means that the query string
     * has to match the pattern exactly.
     * If <code>ignoreCase</code> parameter is set, both strings are converted first to
     * uppercase representations. This causes the condition to ignore case differences.
     * @see #equal(Object , Object)
     */
    public Condition like(Object slotInd, final String template, boolean ignoreCase, boolean exact)
    {
        // The exact flag only controls the percent-sign padding; the template is not escaped, so
        // in SQL its own underscore and percent characters act as wildcards.
        final String pattern = exact ? template : makePartialMatch(template);
        // Case-insensitive matching uses LikeIgnoreCase, which wraps both sides in upper() in SQL;
        // the case-sensitive Like follows the SimpleCondition rules for null values.
        Condition cond = ignoreCase ? (Condition) new LikeIgnoreCase(slotInd, pattern) : (Condition) new Like(slotInd, pattern);
        return cond;
    }

    public Condition notLike(Object slotInd, final String template, boolean ignoreCase)
    {
        // Mirror of like: if the empty string matches the template, every value is taken to match,
        // so the negation matches nothing and ALWAYS_FALSE is returned.
        if (BOUtils.isLike("", template, ignoreCase))
            return ALWAYS_FALSE;
        else
            return notLike(slotInd, template, ignoreCase, true);
    }

    /** Creates condition that matches all entities with value of the specified slot
     * not matching the given SQL-like <code>template</code>. If <code>exact</code> parameter
     * is set no percent signs (%) will be added - this means that the query string
     * has to match the pattern exactly.
     * If <code>ignoreCase</code> parameter is set, both strings are converted first to
     * uppercase representations. This causes the condition to ignore case differences.
     * @see #notEqual(Object , Object)
     */
    public Condition notLike(Object slotInd, final String template, boolean ignoreCase, boolean exact)
    {
        final String pattern = exact ? template : makePartialMatch(template);
        // NotLike and NotLikeIgnoreCase both let a null slot fit, so their SQL adds OR column IS
        // NULL.
        Condition cond = ignoreCase ? (Condition) new NotLikeIgnoreCase(slotInd, pattern) : (Condition) new NotLike(slotInd, pattern);
        return cond;
    }



    /** Creates condition that matches all entities whose slot indicated by
     * <code>slotInd</code> has an entity among those referenced mapped with key
     * <code>key</code>
     */
    public Condition containsKey(Object slotInd, Object key)
    {
        // The key belongs to an entity in the collection slot, not to this entity; the SQL looks
        // it up in the relation table.
        return new ContainsKey(slotInd, key);
    }

    /** Creates condition that matches all entities whose slot indicated by
     * <code>slotInd</code> has among referenced entities one or more of the entities
     * mapped with key one of <code>keys</code>
     */
    public Condition containsAnyOfKeys(Object slotInd, Collection keys)
    {
        // Fits when at least one element's key is in keys; an empty keys collection never fits in
        // memory.
        return new ContainsAnyOfKeys(slotInd, keys);
    }

    /** Creates condition that matches all entities whose simple
     * slot indicated by <code>slotInd</code> has value among given objects.
     */
    public Condition isOneOf(Object slotInd, Collection values)
    {
        // Membership uses the collection's contains, so a null slot fits only if values holds
        // null, and element classes must match the class of the slot value.
        return new IsOneOf(slotInd, values);
    }

    /** Creates condition that matches all entities with primary key equal to the
     * speciffied value.
     */
    public Condition keyEquals(Object value)
    {
        // Compares against this container's primary key; fits requires the entity's key to be
        // non-null.
        return new KeyEquals(value);
    }


    /** Creates condition that matches all entities with primary key one of
     * the specified values.
     */
    public Condition keyOneOf(Collection values)
    {
        return new KeyOneOf(values);
    }
    /** Creates condition that matches all entities with primary key not one of
     * the specified values.
     */
    public Condition keyNotOneOf(Collection values)
    {
        // An entity fits when its key is absent from values, so every entity fits when values is
        // empty.
        return new KeyNotOneOf(values);
    }
    /** Creates condition that matches only entities matching primary key gerater or equal to specified
     *@see #keyEquals(Object)
     */
    public Condition keyGreaterOrEqual(Number value)
    {
        // Keys are compared as doubles in memory, so this applies only to containers with numeric
        // keys.
        return new KeyGreaterOrEqual(value);
    }

    /** Condition that always holds true. */
    public static final Condition ALWAYS_TRUE = new Condition() {

        // Every entity fits, whether or not scheduled loading is allowed.
        public int fits(Entity ent, boolean scheduled)
        {
            return Condition.YES;
        }


        // ALWAYS_TRUE has no SQL form; callers must test isEmpty and omit the where clause
        // instead. The combinators in this class strip it from the composites they build.
        public String getWhereClause(String tableName)
        {
            throw new IllegalOperationException("Empty condition has no where clause");
        }

        // isEmpty is how the combinators recognise a condition that holds for every entity; among
        // the conditions in this class only this one returns true.
        public boolean isEmpty()
        {
            return true;
        }

    };

    /** Condition that always holds false. */
    public static final Condition ALWAYS_FALSE = new Condition() {

        public int fits(Entity ent, boolean scheduled)
        {
            return Condition.NO;

        }


        public String getWhereClause(String tableName)
        {
            // A predicate that is false for every row, so the query returns nothing while staying
            // syntactically valid.
            return "0 <> 0";
        }

        public boolean isEmpty()
        {
            // ALWAYS_FALSE is recognised by identity, not by isEmpty, so the combinators compare
            // against this very instance.
            return false;
        }
    };

    /** Equivalent to <code>ALWAYS_TRUE</code> in all aspects.
     */
    public static final Condition empty = ALWAYS_TRUE;

    /** Creates negation of the condition */
    public static Condition not(Condition arg)
    {
        // The negation of an empty condition is ALWAYS_FALSE, and that of ALWAYS_FALSE is
        // ALWAYS_TRUE, so the constants are never wrapped. Any other condition, including an
        // existing Negation, is wrapped again rather than unwrapped.
        if (arg.isEmpty())
            return ALWAYS_FALSE;
        else if (arg == ALWAYS_FALSE)
            return ALWAYS_TRUE;
        else
            return new Negation(arg);
    }

    /** Creates an alternative condition of two arguments, ommiting the ALWAYS_FALSE conditions */
    public static Condition or(Condition arg1, Condition arg2)
    {
        // ALWAYS_FALSE is dropped first, so or(ALWAYS_FALSE, ALWAYS_TRUE) returns ALWAYS_TRUE;
        // only after that does an empty argument make the whole alternative empty.
        if (arg1 == ALWAYS_FALSE)
            return arg2;

        if (arg2 == ALWAYS_FALSE)
            return arg1;

        if (arg1.isEmpty() || arg2.isEmpty())
            return empty;
        else
        {
            // Exactly two non-constant conditions remain here; Alternative evaluates them in order
            // and stops at the first YES.
            return new Alternative(new Condition[] { arg1, arg2 });
        }
    }

    /** Creates alternative of conditions collection passed
     * @param args Array of conditions being alternated
     */
    public static Condition or(Condition[] args)
    {
        // Arrays.asList wraps the array without copying; an empty array throws, just as an empty
        // collection does.
        return or(Arrays.asList(args));
    }

    /** Creates alternative from conditions collection passed. */
    public static Condition or(Collection args)
    {
        // An empty list is rejected rather than read as false, so callers must handle the
        // no-condition case themselves.
        if (args.size() == 0)
            throw new IllegalArgumentException("Condition list must not be empty");

        ArrayList condList = new ArrayList(args.size());

        for (Iterator it = args.iterator(); it.hasNext();)
        {
            Condition cond = (Condition) it.next();
            // Any empty member makes the whole alternative true, so the loop can stop there;
            // ALWAYS_FALSE members add nothing and are skipped.
            if (cond.isEmpty())
                return ALWAYS_TRUE;
            else if (cond != ALWAYS_FALSE)
                condList.add(cond);
        }

        Condition cond = null;
        // After filtering, no members means every input was ALWAYS_FALSE, one member is returned
        // unwrapped, and two or more build an Alternative. For example [ALWAYS_FALSE, c] yields c
        // itself.
        switch (condList.size())
        {
            case 0 :
                cond = ALWAYS_FALSE;
                break;
            case 1 :
                cond = (Condition) condList.get(0);
                break;
            default :
                cond = new Alternative((Condition[]) condList.toArray(new Condition[condList.size()]));
        }
        return cond;
    }

    /** Creates conjunction of two conditions, ommiting the <CODE>ALWAYS_TRUE</CODE>
     * conditions.
     */
    public static Condition and(Condition arg1, Condition arg2)
    {
        // Empty arguments are dropped before ALWAYS_FALSE is checked, so and(ALWAYS_TRUE,
        // ALWAYS_FALSE) returns ALWAYS_FALSE through arg2.
        if (arg1.isEmpty())
            return arg2;
        if (arg2.isEmpty())
            return arg1;

        if (arg1 == ALWAYS_FALSE || arg2 == ALWAYS_FALSE)
            return ALWAYS_FALSE;
        else
        {
            // Exactly two non-constant conditions remain here; Conjunction evaluates them in order
            // and stops at the first NO.
            return new Conjunction(new Condition[] { arg1, arg2 });
        }
    }

    /** Creates conjunction of conditions given.
     */
    public static Condition and(Condition[] args)
    {
        return and(Arrays.asList(args));
    }

    /** Creates conjunction of conditions given.
     */
    public static Condition and(Collection args)
    {
        // As in or, an empty list is rejected instead of being read as true.
        if (args.size() == 0)
            throw new IllegalArgumentException("Condition list must not be empty");

        ArrayList condList = new ArrayList(args.size());
        for (Iterator it = args.iterator(); it.hasNext();)
        {
            Condition cond = (Condition) it.next();
            // A single ALWAYS_FALSE makes the conjunction false and ends the loop; empty members
            // are skipped.
            if (cond == ALWAYS_FALSE)
                return ALWAYS_FALSE;
            else if (!cond.isEmpty())
                condList.add(cond);
        }
        Condition cond = null;
        // No member left means every input was empty, so the result is ALWAYS_TRUE; one member is
        // returned as is, and more build a Conjunction.
        switch (condList.size())
        {
            case 0 :
                cond = ALWAYS_TRUE;
                break;
            case 1 :
                cond = (Condition) condList.get(0);
                break;
            default :
                cond = new Conjunction((Condition[]) condList.toArray(new Condition[condList.size()]));
        }
        return cond;
    }

    /** Creates condition matching the objects to which the <CODE>accessor</CODE>
     * points.
     */
    public Condition accessedObjectConforms(Accessor accessor, Condition condition)
    {
        // An empty inner condition makes the whole condition true, even for entities whose
        // accessed object is null, where Conforms itself would answer NO.
        if (condition.isEmpty())
            return ALWAYS_TRUE;
        else if (condition == ALWAYS_FALSE)
            return ALWAYS_FALSE;
        else
            return new Conforms(condition, accessor);
    }

    /** Creates condition matching the objects that have points accessed
     * by accessor fitting the condition.
     */
    public Condition existsThatConforms(Accessor accessor, Condition condition)
    {
        // An empty inner condition yields ALWAYS_TRUE, which also matches entities whose accessed
        // collection is empty or null; Exists itself would answer NO for them.
        if (condition.isEmpty())
            return ALWAYS_TRUE;
        else if (condition == ALWAYS_FALSE)
            return ALWAYS_FALSE;
        else
            return new Exists(condition, accessor);
    }

    /** Entity container associated with this condition generator */
    public EntityContainer getContainer()
    {
        return this.container;
    }


    /**
     * Holds when at least one entity reached through a collection-valued accessor path fits the
     * inner condition. The path is an array of slot indexes, one per hop. Index 0 of the parallel
     * arrays describes this container and index i the container reached after i hops. The last hop
     * may go through a many-to-many relation table, which adds one more table and join.
     */
    private final class Exists implements Condition {
        final Accessor accessor;
        final Condition condition;
        /**
         * tableNames, tableAliases and keyColumnNames have one entry per container on the path,
         * path length plus one; refColumnNames has one entry per hop and holds the column of that
         * hop's slot in the table before it.
         */
        String tableNames[];
        String tableAliases[];
        String keyColumnNames[];
        String refColumnNames[];
        /**
         * lastRelation and the relation fields describe only the final hop; relationRefColumnName1
         * is the relation-table column on the far side and relationRefColumnName2 the one on this
         * slot's side.
         */
        Relation lastRelation;
        String relationTableName;
        String relationTableAlias;
        String relationRefColumnName1;
        String relationRefColumnName2;
        boolean relationIsManyToMany;

        /**
         * Set once prepare has filled the arrays; fits does not use them and never triggers
         * preparation.
         */
        boolean prepared = false;

        public Exists(Condition condition, Accessor accessor)
        {
            this.accessor = accessor;
            this.condition = condition;
        }

        private void prepare()
        {
            // Walks the path from this container, at each hop resolving the slot's relation and,
            // through BOUtils.getReferencedContainer, the container it leads to, so cont always
            // describes the table at index i.
            int path[] = accessor.getPath();
            int len = path.length;
            tableNames = new String[len + 1];
            tableAliases = new String[len + 1];
            keyColumnNames = new String[len + 1];
            refColumnNames = new String[len];

            int i;
            EntityContainer cont = container;
            for (i = 0; i <= len; i++)
            {
                EntityMetaData metaData = cont.getMetaData();

                tableNames[i] = metaData.getTableName();
                keyColumnNames[i] = metaData.getKeyColumnName();
                // Aliases are generated once and reused by every later getWhereClause call on this
                // instance; entry 0 is replaced by the caller's alias at query time.
                tableAliases[i] = Symbols.genTableName();

                if (i < len)
                {
                    Relation relation = module.getRelation(metaData.getSlotMetaData(path[i]).getRelationId());
                    lastRelation = relation;

                    refColumnNames[i] = metaData.getColumnName(path[i]);
                    cont = BOUtils.getReferencedContainer(module, metaData.getSlotMetaData(path[i]));

                    // Only the last hop's relation table and side columns are kept; the earlier
                    // hops are joined through refColumnNames.
                    if (i == len - 1)
                    {
                        Side thisSide = metaData.getSlotMetaData(path[i]).getRelationSide();
                        Side otherSide = thisSide.other();

                        RelationMetaData relMetaData = relation.getMetaData();

                        relationTableName = relMetaData.getTableName();
                        relationTableAlias = Symbols.genTableName();
                        relationRefColumnName1 = relMetaData.getColumnMetaData(otherSide).getColumnName();
                        relationRefColumnName2 = relMetaData.getColumnMetaData(thisSide).getColumnName();
                        // A many-to-many relation adds the relation table to the FROM list;
                        // otherwise the last table carries the this-side column, and the final
                        // join compares it directly with a key.
                        relationIsManyToMany = relation.getMetaData().getType() == RelationMetaData.MANY_TO_MANY;

                    }
                }
            }// for i

            prepared = true;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            boolean anyNonDetermined = false;
            try
            {
                Collection part;
                // With scheduled set, the accessor may load data and can throw DBException;
                // without it, only cached data is read.
                if (scheduled)
                {
                    part = (Collection) accessor.get(ent);
                } else
                {
                    Object partObj = accessor.getCached(ent);
                    // When the path is not loaded, a collection accessor can still supply the
                    // elements already available. A YES among them is definite, but a miss can
                    // only be DONT_KNOW, hence the flag. Any other accessor gives up at once.
                    if (partObj == Accessor.NOT_ACCESSIBLE)
                    {
                        if (accessor instanceof EntityCollectionAccessor)
                        {
                            anyNonDetermined = true;
                            part = ((EntityCollectionAccessor) accessor).getAvailable(ent);
                        } else
                        {
                            return Condition.DONT_KNOW;
                        }
                    } else
                        part = (Collection) partObj;
                }

                // A null collection leaves nothing to search, so the condition fails.
                if (part == null)
                    return Condition.NO;

                for (Iterator it = part.iterator(); it.hasNext();)
                {
                    Entity entity = (Entity) it.next();
                    // A null element counts as not fitting. The loop is an OR over the elements:
                    // the first YES wins, DONT_KNOW is remembered and NO is skipped. Answers NO,
                    // DONT_KNOW, NO give DONT_KNOW, while NO, YES give YES.
                    int cond = entity == null ? Condition.NO : condition.fits(entity, scheduled);
                    switch (cond)
                    {
                        case Condition.NO :
                            break;
                        case Condition.YES :
                            return Condition.YES;
                        case Condition.DONT_KNOW :
                            anyNonDetermined = true;
                            break;
                    } // switch
                }
            } catch (DBException ex)
            {
                // A database failure while loading is reported as undetermined rather than
                // propagated.
                return Condition.DONT_KNOW;
            }

            return anyNonDetermined ? Condition.DONT_KNOW : Condition.NO;
        }

        /**
         * Single-hop form: this entity's key must appear among the this-side keys of related rows
         * that fit. For many-to-many, with caller alias T, relation alias R and target alias A, it
         * reads T.key IN ( SELECT DISTINCT R.ref2 FROM rel R, target A WHERE R.ref1 = A.key AND
         * cond(A) ); otherwise it selects A.ref2 FROM target A WHERE cond(A).
         */
        private String getWhereClauseForShortPath(String tableName)
        {
            // For this call the caller's alias takes slot 0, replacing the generated one.
            tableAliases[0] = tableName;

            StringBuffer str = new StringBuffer(100);
            str.append(ConditionGenerator.field(tableName, keyColumnNames[0]));

            str.append(" IN ( SELECT DISTINCT ");
            if (relationIsManyToMany)
                str.append(ConditionGenerator.field(relationTableAlias, relationRefColumnName2));
            else
                str.append(ConditionGenerator.field(tableAliases[1], relationRefColumnName2));

            str.append(" FROM ");
            if (relationIsManyToMany)
            {
                str.append(relationTableName).append(' ').append(relationTableAlias);
                str.append(", ");
            }
            str.append(tableNames[1]).append(' ').append(tableAliases[1]);

            str.append(" WHERE ");
            if (relationIsManyToMany)
            {
                str.append(ConditionGenerator.field(relationTableAlias, relationRefColumnName1));
                str.append(" = ").append(ConditionGenerator.field(tableAliases[1], keyColumnNames[1]));
                str.append(" AND ");
            }
            // The inner condition is rendered against the target alias, so its columns refer to
            // the related table.
            str.append(condition.getWhereClause(tableAliases[1]));
            str.append(" )");

            return str.toString();
        } // getWhereClauseForShortPath


        public String getWhereClause(String tableName)
        {
            // Preparation is lazy and happens on the first SQL request; it must finish before the
            // arrays are read below.
            if (!prepared)
                prepare();

            int len = accessor.getPath().length;


            // A one-hop path is delegated to the IN-subquery form; longer paths use the EXISTS
            // form below.
            if (len == 1)
                return getWhereClauseForShortPath(tableName);

            tableAliases[0] = tableName;

            StringBuffer str = new StringBuffer(100);
            // For EXISTS the selected column does not affect the result; the last table's key is
            // used.
            str.append("EXISTS ( SELECT ").append(ConditionGenerator.field(tableAliases[len], keyColumnNames[len]));

            str.append(" FROM ");
            // The FROM list starts at index 1 because index 0 is the outer query's table,
            // referenced through the caller's alias. For a path of length 2 with aliases A1 and A2
            // this yields FROM t1 A1, t2 A2.
            for (int i = 1; i <= len; i++)
            {
                if (i > 1)
                    str.append(", ");
                str.append(tableNames[i]).append(' ').append(tableAliases[i]);
            }

            if (relationIsManyToMany)
                str.append(", ").append(relationTableName).append(' ').append(relationTableAlias);

            str.append(" WHERE ");
            // Joins every hop except the last through its reference column: the previous table's
            // refColumn equals the next table's key. For a path of length 2 this emits only T.ref0
            // = A1.key.
            for (int i = 1; i <= len - 1; i++)
            {
                if (i > 1)
                    str.append(" AND ");
                str.append(ConditionGenerator.field(tableAliases[i - 1], refColumnNames[i - 1]));
                str.append(" = ").append(ConditionGenerator.field(tableAliases[i], keyColumnNames[i]));
            }

            if (relationIsManyToMany)
            {

                // The last hop, from the table at len-1 to the table at len, is joined separately
                // because its form depends on the relation type.
                if (len > 1)
                    str.append(" AND ");

                // Many-to-many: the relation row's this-side column matches the key at len-1, and
                // its far-side column matches the key at len.
                str.append(ConditionGenerator.field(relationTableAlias, relationRefColumnName2));
                str.append(" = ").append(ConditionGenerator.field(tableAliases[len - 1], keyColumnNames[len - 1]));

                str.append(" AND ").append(ConditionGenerator.field(relationTableAlias, relationRefColumnName1));
                str.append(" = ").append(ConditionGenerator.field(tableAliases[len], keyColumnNames[len]));
            } else
            {
                if (len > 1)
                    str.append(" AND ");
                // Otherwise the last table itself carries the this-side column, which must equal
                // the key of the table at len-1.
                str.append(ConditionGenerator.field(tableAliases[len - 1], keyColumnNames[len - 1]));
                str.append(" = ").append(ConditionGenerator.field(tableAliases[len], relationRefColumnName2));
            }

            // The inner condition comes last, rendered against the final alias, so it is
            // correlated to the deepest table on the path.
            str.append(" AND ").append(condition.getWhereClause(tableAliases[len]));
            str.append(" )");

            return str.toString();
        }

        public boolean isEmpty()
        {
            // existsThatConforms creates this only for inner conditions that are neither empty nor
            // ALWAYS_FALSE.
            return false;
        }
    } //Exists

    /**
     * Holds when the single entity reached through a reference accessor path fits the inner
     * condition; a null target does not fit. It keeps the same per-container arrays as Exists, but
     * every hop, the last one included, is joined through a reference column, so no relation table
     * is involved.
     */
    private final class Conforms implements Condition {
        final Accessor accessor;
        final Condition condition;

        String tableNames[];
        String tableAliases[];
        String keyColumnNames[];
        String refColumnNames[];

        boolean prepared = false;

        public Conforms(Condition condition, Accessor accessor)
        {
            this.accessor = accessor;
            this.condition = condition;
        }

        /**
         * Like Exists.prepare but without relation details; refColumnNames[i] is the column of
         * slot path[i] in the table at index i.
         */
        private void prepare()
        {
            int path[] = accessor.getPath();
            int len = path.length;
            tableNames = new String[len + 1];
            tableAliases = new String[len + 1];
            keyColumnNames = new String[len + 1];
            refColumnNames = new String[len];
            int i;
            EntityContainer cont = container;
            for (i = 0; i <= len; i++)
            {
                EntityMetaData metaData = cont.getMetaData();
                tableNames[i] = metaData.getTableName();
                keyColumnNames[i] = metaData.getKeyColumnName();
                tableAliases[i] = Symbols.genTableName();

                if (i < len)
                {
                    refColumnNames[i] = metaData.getColumnName(path[i]);
                    cont = BOUtils.getReferencedContainer(module, metaData.getSlotMetaData(path[i]));
                }
            }
            prepared = true;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            try
            {
                Entity part;
                if (scheduled)
                {
                    part = (Entity) accessor.get(ent);
                } else
                {
                    // Without scheduled loading, an uncached target yields DONT_KNOW; unlike
                    // collections, there is no partial fallback here.
                    Object partObj = accessor.getCached(ent);
                    if (partObj == Accessor.NOT_ACCESSIBLE)
                    {
                        return Condition.DONT_KNOW;
                    } else
                        part = (Entity) partObj;
                }

                // The inner condition is evaluated with the same scheduled flag, so deeper
                // accessors follow the same loading rule.
                return part == null ? Condition.NO : condition.fits(part, scheduled);
            } catch (DBException ex)
            {
                return Condition.DONT_KNOW;
            }
        } //fits

        /**
         * Single hop: T.ref0 IN ( SELECT DISTINCT A1.key FROM t1 A1 WHERE cond(A1) ), where T is
         * the caller's alias.
         */
        private String getWhereClauseForShortPath(String tableName)
        {
            tableAliases[0] = tableName;

            StringBuffer str = new StringBuffer(100);
            str.append(ConditionGenerator.field(tableName, refColumnNames[0])).append(" IN ( SELECT DISTINCT ");
            str.append(ConditionGenerator.field(tableAliases[1], keyColumnNames[1])).append(" FROM ");
            str.append(tableNames[1]).append(' ').append(tableAliases[1]);
            str.append(" WHERE ").append(condition.getWhereClause(tableAliases[1])).append(" )");

            return str.toString();
        }//getWhereClauseForShortPath

        public String getWhereClause(String tableName)
        {
            if (!prepared)
                prepare();

            // Preparation is lazy; a one-hop path uses the IN form, and longer paths use the
            // EXISTS form below.
            int len = accessor.getPath().length;
            if (len == 1)
                return getWhereClauseForShortPath(tableName);
            tableAliases[0] = tableName;
            StringBuffer str = new StringBuffer(100);
            str.append("EXISTS (SELECT ").append(ConditionGenerator.field(tableAliases[len], keyColumnNames[len]));
            str.append(" FROM ");
            // The FROM list covers tables 1 to len, separated by commas; the outer table is
            // correlated through the caller's alias rather than listed.
            for (int i = 1; i <= len; i++)
            {
                str.append(tableNames[i]).append(' ').append(tableAliases[i]);
                if (i < len)
                    str.append(", ");
            }
            str.append(" WHERE ");
            // Unlike Exists, all len hops, the last one included, join the previous refColumn to
            // the next key. For length 2 this gives T.ref0 = A1.key AND A1.ref1 = A2.key.
            for (int i = 1; i <= len; i++)
            {
                str.append(ConditionGenerator.field(tableAliases[i - 1], refColumnNames[i - 1]));
                str.append(" = ").append(ConditionGenerator.field(tableAliases[i], keyColumnNames[i]));
                if (i < len)
                    str.append(" AND ");
            }

            // The inner condition is applied to the deepest alias, which is the entity the
            // accessor returns.
            str.append(" AND ").append(condition.getWhereClause(tableAliases[len]));
            str.append(" )");
            return str.toString();
        }// getWhereClause

        public boolean isEmpty()
        {
            return false;
        }

    } //Conforms


    /**
     * AND of two or more conditions in three-valued logic; only and() builds it, after removing
     * empty and ALWAYS_FALSE members.
     */
    private static class Conjunction implements Condition {

        Condition conds[];

        public Conjunction(Condition[] conditions)
        {
            this.conds = conditions;
        }


        public int fits(Entity ent, boolean scheduled)
        {
            boolean anyNonDetermined = false;
            for (int i = 0; i < conds.length; i++)
            {
                // NO ends evaluation at once, while DONT_KNOW is remembered and the loop goes on
                // in case a later member says NO. YES, DONT_KNOW, NO gives NO, and YES, DONT_KNOW
                // gives DONT_KNOW.
                int cond = conds[i].fits(ent, scheduled);
                switch (cond)
                {
                    case Condition.NO :
                        return Condition.NO;
                    case Condition.YES :
                        continue;
                    case Condition.DONT_KNOW :
                        anyNonDetermined = true;
                        break;
                }
            }
            return anyNonDetermined ? Condition.DONT_KNOW : Condition.YES;
        }

        public String getWhereClause(String tableName)
        {
            // Members are joined with AND inside parentheses so the result can be nested in a
            // larger clause; each member gets the same outer alias.
            StringBuffer str = new StringBuffer(20 * conds.length);
            str.append("(");
            for (int i = 0; i < conds.length; i++)
            {
                if (i > 0)
                    str.append(" AND ");
                str.append(conds[i].getWhereClause(tableName));
            }
            str.append(")");
            return str.toString();
        }

        public boolean isEmpty()
        {
            return false;
        }
    }

    /**
     * OR of two or more conditions in three-valued logic, the mirror of Conjunction; only or()
     * builds it.
     */
    private static class Alternative implements Condition {

        final Condition[] conds;

        public Alternative(Condition[] conditions)
        {
            this.conds = conditions;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            boolean anyNonDetermined = false;
            for (int i = 0; i < conds.length; i++)
            {
                // YES ends evaluation, NO is skipped, and DONT_KNOW is remembered, so the answer
                // is DONT_KNOW only if no member says YES. NO, DONT_KNOW gives DONT_KNOW.
                int cond = conds[i].fits(ent, scheduled);
                switch (cond)
                {
                    case Condition.NO :
                        continue;
                    case Condition.YES :
                        return Condition.YES;
                    case Condition.DONT_KNOW :
                        anyNonDetermined = true;
                        break;
                }
            }
            return anyNonDetermined ? Condition.DONT_KNOW : Condition.NO;
        }

        public String getWhereClause(String tableName)
        {
            // The parentheses keep the ORs from binding with an AND in the surrounding clause.
            StringBuffer str = new StringBuffer(20 * conds.length);
            str.append("(");
            for (int i = 0; i < conds.length; i++)
            {
                if (i > 0)
                    str.append(" OR ");
                str.append(conds[i].getWhereClause(tableName));
            }
            str.append(")");
            return str.toString();
        }
        public boolean isEmpty()
        {
            return false;
        }

    }

    /** Negates the given condition. This class is not intended to be used directly */
    private static class Negation implements Condition {

        final Condition cond;

        public Negation(Condition cond)
        {
            this.cond = cond;
        }


        public int fits(Entity ent, boolean scheduled)
        {
            // YES and NO swap, while DONT_KNOW stays undetermined; any other return code is
            // treated as DONT_KNOW as well.
            int fit = cond.fits(ent, scheduled);
            switch (fit)
            {
                case Condition.DONT_KNOW :
                    return Condition.DONT_KNOW;
                case Condition.YES :
                    return Condition.NO;
                case Condition.NO :
                    return Condition.YES;
                default :
                    return Condition.DONT_KNOW;
            }
        }

        public String getWhereClause(String tableName)
        {
            StringBuffer str = new StringBuffer();
            // two-valued like fits(): a row where the condition is UNKNOWN (nulls) does not fit it, so fits its negation
            str.append("CASE WHEN ").append(cond.getWhereClause(tableName)).append(" THEN 1 ELSE 0 END = 0");
            return str.toString();
        }

        public boolean isEmpty()
        {
            return false;
        }
    }



    /**
     * Base for conditions on one slot of this container; it resolves the slot identifier to an
     * index and metadata once, at construction. Being an inner class, it reads the generator's
     * metaData, so a condition is bound to the container of the generator that made it.
     */
    abstract private class BaseCondition implements Condition {
        protected int slotIndex;
        protected SlotType slotType;
        protected SlotMetaData slotMetaData;

        public BaseCondition(Object slotId)
        {
            // Unknown slot ids are rejected here with IllegalArgumentException, so every factory
            // method that takes a slot fails at once rather than at evaluation time.
            slotIndex = metaData.getSlotIndex(slotId);

            if (slotIndex == -1)
                throw new IllegalArgumentException("No such slot : " + slotId);

            slotMetaData = metaData.getSlotMetaData(slotIndex);
            slotType = slotMetaData.getType();
            // LOB slots are refused for every slot condition, so subclasses never see them.
            if (slotType == SlotType.LOB)
                throw new IllegalArgumentException("Cannot create conditions concerning LOB fields");
        }


        public boolean isEmpty()
        {
            return false;
        }



    } //BaseCondition

    /**
     * Binary comparison of a field value or a reference key with a fixed operand. Subclasses
     * supply the in-memory test (_fits) and the SQL operator, while this class decides through
     * nullFits how null slot values are handled, both in memory and in SQL.
     */
    abstract private class SimpleCondition extends BaseCondition
    {
        protected final Object value;
        protected EntityContainer container;
        /**
         * When true a null slot fits, and when false it does not; Equals and the ordered
         * comparisons pass false, while NotEquals and NotLike pass true.
         */
        protected final boolean nullFits;

        public SimpleCondition(Object slotId, Object value, boolean containable, boolean nullFits)
        {
            super(slotId);
            this.value = value;
            this.nullFits = nullFits;
        } //SimpleCondition

        protected abstract boolean _fits(Object fieldValue);

        public final int fits(Entity ent, boolean scheduled)
        {
            if (slotType == SlotType.FIELD)
            {
                Object fieldVal = ent.getField(slotIndex);
                // _fits is never called with null, so subclasses may dereference the value freely.
                if (fieldVal == null)
                    return nullFits ? Condition.YES : Condition.NO;
                else
                {
                    return _fits(fieldVal) ? Condition.YES : Condition.NO;
                }
            } else if (slotType == SlotType.REFERENCE)
            {
                // For a reference slot the comparison is against the referenced entity's key, so
                // the operand must be a key value.
                Object fieldVal = ent.getRef(slotIndex).getKey();
                if (fieldVal == null)
                    return nullFits ? Condition.YES : Condition.NO;
                else
                {
                    return _fits(fieldVal) ? Condition.YES : Condition.NO;
                }
            } else
            {
                // Collection slots are not supported by these comparisons.
                throw new InternalError();
            }
        } //fits

        protected abstract String getOperatorString();

        public final String getWhereClause(String tableName)
        {
            ColumnMetaData columnMetaData = slotMetaData.getColumnMetaData();

            // Under SQL three-valued logic, "column op value" is unknown for a null column. OR
            // column IS NULL turns that into true when nulls fit, and AND column IS NOT NULL turns
            // it into false when they do not, so the clause is two-valued and agrees with fits.
            // For NotEquals on column C with alias T: ( T.C <> v OR T.C IS NULL  ), where v is the
            // operand formatted by the column's SQLTypeHandler.
            if (nullFits)
            {
                return "( "
                    + ConditionGenerator.field(tableName, columnMetaData.getColumnName())
                    + getOperatorString()
                    + columnMetaData.getSQLTypeHandler().format(value)
                    + " OR "
                    + ConditionGenerator.field(tableName, columnMetaData.getColumnName())
                    + " IS NULL  )";
            } else
                return "( "
                    + ConditionGenerator.field(tableName, columnMetaData.getColumnName())
                    + getOperatorString()
                    + columnMetaData.getSQLTypeHandler().format(value)
                    + " AND "
                    + ConditionGenerator.field(tableName, columnMetaData.getColumnName())
                    + " IS NOT NULL  )";
        } //getWhereClause
    } //SimpleCondition

    /**
     * Tests whether a collection slot holds an entity with the given key. The SQL selects, from
     * the relation table, the this-side column of the rows whose other-side column equals the key,
     * and checks the outer entity's key against that list.
     */
    private final class ContainsKey extends BaseCondition {

        final Object key;

        public ContainsKey(Object slotId, Object key)
        {
            super(slotId);
            this.key = key;
        }

        public final int fits(Entity ent, boolean scheduled)
        {
            EntityCollection col = ent.getCollection(slotIndex);
            // containsByKey answers from the collection as the entity holds it; the scheduled flag
            // is not consulted.
            boolean found = col.containsByKey(key);
            return found ? Condition.YES : Condition.NO;
        } //fits()

        public final String getWhereClause(String tableName)
        {
            String keyField = ConditionGenerator.field(tableName, metaData.getKeyColumnName());
            RelationMetaData relMeta = module.getRelation(slotMetaData.getRelationId()).getMetaData();
            Side rs = slotMetaData.getRelationSide();
            ColumnMetaData thisColumn = relMeta.getColumnMetaData(rs);
            ColumnMetaData otherColumn = relMeta.getColumnMetaData(rs.other());

            String subTableAlias = Symbols.genTableName();

            StringBuffer str = new StringBuffer();
            str.append(keyField).append(" IN ( ");
            str.append("SELECT DISTINCT ").append(subTableAlias).append('.').append(thisColumn.getColumnName());
            str.append(" FROM ").append(relMeta.getTableName()).append(' ').append(subTableAlias);
            str.append(" WHERE ").append(subTableAlias).append('.').append(otherColumn.getColumnName());

            // The key is formatted with the other-side column's type handler because it is
            // compared against that column.
            str.append(" = ").append(otherColumn.getSQLTypeHandler().format(key));

            str.append(" )");
            return str.toString();
        } //getWhereClause

    } //ContainsKey

    /**
     * Like ContainsKey, but with a set of candidate keys; the SQL subquery filters relation rows
     * with an IN-list instead of a single equality.
     */
    private final class ContainsAnyOfKeys extends BaseCondition {

        final Collection keys;

        public ContainsAnyOfKeys(Object slotId, Collection keys)
        {
            super(slotId);
            this.keys = keys;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            EntityCollection col = ent.getCollection(slotIndex);
            int size = col.size();
            // Walks the collection by position and stops at the first key found in keys; an empty
            // collection gives NO.
            for (int i = 0; i < size; i++)
            {
                if (keys.contains(col.getKey(i)))
                    return Condition.YES;
            }
            return Condition.NO;
        }

        public final String getWhereClause(String tableName)
        {
            String keyField = ConditionGenerator.field(tableName, metaData.getKeyColumnName());
            RelationMetaData relMeta = module.getRelation(slotMetaData.getRelationId()).getMetaData();
            Side rs = slotMetaData.getRelationSide();
            ColumnMetaData thisColumn = relMeta.getColumnMetaData(rs);
            ColumnMetaData otherColumn = relMeta.getColumnMetaData(rs.other());

            String subTableAlias = Symbols.genTableName();

            // The keys are formatted with the other-side column's handler and joined with commas,
            // so keys 1 and 2 give f(1), f(2), where f is that handler's format.
            StringBuffer keyListStr = new StringBuffer(50);
            boolean first = true;
            SQLTypeHandler handler = otherColumn.getSQLTypeHandler();
            for (Iterator it = keys.iterator(); it.hasNext();)
            {
                if (!first)
                    keyListStr.append(", ");
                keyListStr.append(handler.format(it.next()));
                first = false;
            }

            StringBuffer str = new StringBuffer();
            str.append(keyField).append(" IN ( ");
            str.append("SELECT DISTINCT ").append(subTableAlias).append('.').append(thisColumn.getColumnName());
            str.append(" FROM ").append(relMeta.getTableName()).append(' ').append(subTableAlias);
            str.append(" WHERE ").append(subTableAlias).append('.').append(otherColumn.getColumnName());

            str.append(" IN ( ").append(keyListStr).append(" ) )");
            return str.toString();
        }
    }


    /**
     * Holds when a collection slot has fewer than count elements. Table and column names and the
     * relation alias are resolved once in the constructor, so repeated getWhereClause calls emit
     * the same alias.
     */
    private final class HasLess extends BaseCondition
    {
        final int count;
        final String parentTableName;
        final String relationTableName;
        final String relationTableAlias;
        final String parentKey;
        final String parentRef;
        final String childRef;

        public HasLess(Object slotInd, int count)
        {
            super(slotInd);
            this.count = count;


            // parentRef is the relation-table column on this slot's side, pointing at the owning
            // entity; childRef is the column on the other side.
            Side thisSide = slotMetaData.getRelationSide();
            Side otherSide = thisSide.other();
            RelationMetaData relMetaData = module.getRelation(slotMetaData.getRelationId()).getMetaData();

            parentTableName = ConditionGenerator.this.metaData.getTableName();
            parentKey = ConditionGenerator.this.metaData.getKeyColumnName();
            childRef = relMetaData.getColumnMetaData(otherSide).getColumnName();
            parentRef = relMetaData.getColumnMetaData(thisSide).getColumnName();
            relationTableName = relMetaData.getTableName();
            relationTableAlias = Symbols.genTableName();
        }

        public int fits(Entity ent, boolean scheduled)
        {
            // Uses the size of the collection as the entity holds it; with count 2, sizes 0 and 1
            // fit and size 2 does not.
            return ent.getCollection(slotIndex).size() < count ? Condition.YES : Condition.NO;
        }

        public String getWhereClause(String tableName)
        {
            String childField = ConditionGenerator.field(relationTableAlias, childRef);
            String parentField = ConditionGenerator.field(relationTableAlias, parentRef);

            StringBuffer str = new StringBuffer();
            // SQL form: all parent keys MINUS the parents with at least count relation rows.
            // Parents absent from the relation table survive the MINUS, just as an empty
            // collection fits in memory. With count 2, a parent with 3 rows is removed, while one
            // with 1 row or none stays.
            str.append(ConditionGenerator.field(tableName, parentKey)).append(" IN (");

            str.append(" SELECT ").append(parentKey).append(" FROM ").append(parentTableName);

            str.append(" MINUS SELECT DISTINCT ").append(parentField);
            str.append(" FROM ").append(relationTableName).append(" ").append(relationTableAlias);
            str.append(" GROUP BY ").append(parentField);
            str.append(" HAVING COUNT ( ").append(childField).append(" ) >= ").append(count);
            str.append(" ) ");

            return str.toString();
        }

    }


    /**
     * Holds when a collection slot has more than count elements; as in HasLess, names and the
     * relation alias are fixed at construction.
     */
    private final class HasMore extends BaseCondition
    {

        final int count;
        final String relationTableName;
        final String relationTableAlias;
        final String parentRef;
        final String childRef;

        public HasMore(Object slotInd, int count)
        {
            super(slotInd);
            this.count = count;
            Side thisSide = slotMetaData.getRelationSide();
            Side otherSide = thisSide.other();
            RelationMetaData relMetaData = module.getRelation(slotMetaData.getRelationId()).getMetaData();

            childRef = relMetaData.getColumnMetaData(otherSide).getColumnName();
            parentRef = relMetaData.getColumnMetaData(thisSide).getColumnName();
            relationTableName = relMetaData.getTableName();
            relationTableAlias = Symbols.genTableName();

        }
        public int fits(Entity ent, boolean scheduled)
        {
            // Strict comparison: with count 1, a collection of 2 fits and a collection of 1 does
            // not.
            return ent.getCollection(slotIndex).size() > count ? Condition.YES : Condition.NO;
        }

        public String getWhereClause(String tableName)
        {

            String keyField = ConditionGenerator.field(tableName, ConditionGenerator.this.metaData.getKeyColumnName());
            String childField = ConditionGenerator.field(relationTableAlias, childRef);
            String parentField = ConditionGenerator.field(relationTableAlias, parentRef);

            StringBuffer str = new StringBuffer();
            // Only parents with rows in the relation table can appear in the GROUP BY, so a parent
            // with an empty collection never matches, as in memory for any count of zero or more.
            str.append(keyField).append(" IN ( SELECT DISTINCT ").append(parentField);
            str.append(" FROM ").append(relationTableName).append(" ").append(relationTableAlias);
            str.append(" GROUP BY ").append(parentField);
            str.append(" HAVING COUNT ( ").append(childField).append(" ) > ").append(count);
            str.append(" ) ");

            return str.toString();
        }
    }


    /**
     * Matches on the container's primary key. In memory the entity's key must equal the value, so
     * their classes must match; in SQL the value is formatted with the key's type handler.
     */
    private final class KeyEquals implements Condition {
        final Object keyValue;

        public KeyEquals(Object value)
        {
            this.keyValue = value;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            // The entity key is the receiver of equals, so it must not be null; the value may be
            // null.
            return ent.getKey().equals(keyValue) ? Condition.YES : Condition.NO;
        }

        public final String getWhereClause(String tableName)
        {
            return ConditionGenerator.field(tableName, ConditionGenerator.this.metaData.getKeyColumnName())
                + " = "
                + ConditionGenerator.this.metaData.getKeySQLTypeHandler().format(keyValue);
        }

        public boolean isEmpty()
        {
            return false;
        }
    }

    private final class KeyGreaterOrEqual implements Condition {
        final Number keyValue;

        public KeyGreaterOrEqual(Number value)
        {
            this.keyValue = value;
        }


        public int fits(Entity ent, boolean scheduled)
        {

            // The entity key is cast to Number and both sides are compared as doubles, so key 10
            // against value 9.5 gives YES.
            return ((Number) ent.getKey()).doubleValue() >= keyValue.doubleValue() ? Condition.YES : Condition.NO;

        }

        public final String getWhereClause(String tableName)
        {
            return ConditionGenerator.field(tableName, ConditionGenerator.this.metaData.getKeyColumnName())
                + " >= "
                + ConditionGenerator.this.metaData.getKeySQLTypeHandler().format(keyValue);
        }

        public boolean isEmpty()
        {
            return false;
        }
    }

    /**
     * Matches entities whose primary key is in keyValues; the SQL list is built by
     * SQLUtils.appendInStatement, which is given the configured maximum number of list items.
     */
    private final class KeyOneOf implements Condition {
        final Collection keyValues;

        public KeyOneOf(Collection values)
        {
            this.keyValues = values;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            Object key = ent.getKey();
            // contains uses the collection's own equality, so key classes must match.
            return keyValues.contains(key) ? Condition.YES : Condition.NO;
        }

        public final String getWhereClause(String tableName)
        {
            StringBuffer str = new StringBuffer();

            SQLUtils.appendInStatement(str,
                ConditionGenerator.field(tableName, ConditionGenerator.this.metaData.getKeyColumnName()),
                keyValues,
                ConditionGenerator.this.metaData.getKeySQLTypeHandler(),
                settings.getMaxListItemsForSQLQuery());

            return str.toString();
        }

        public boolean isEmpty()
        {
            return false;
        }
    }

    /**
     * Complement of KeyOneOf; the SQL is built by SQLUtils.appendNotInStatement with the same
     * list-size setting.
     */
    private final class KeyNotOneOf implements Condition {
        final Collection keyValues;

        public KeyNotOneOf(Collection values)
        {
            this.keyValues = values;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            Object key = ent.getKey();

            return keyValues.contains(key) ? Condition.NO : Condition.YES;

        }

        public final String getWhereClause(String tableName)
        {
            StringBuffer str = new StringBuffer();

            SQLUtils.appendNotInStatement(str,
                ConditionGenerator.field(tableName, ConditionGenerator.this.metaData.getKeyColumnName()),
                keyValues,
                ConditionGenerator.this.metaData.getKeySQLTypeHandler(),
                settings.getMaxListItemsForSQLQuery());

            return str.toString();
        }

        public boolean isEmpty()
        {
            return false;
        }
    }

    /**
     * Equality with nullFits false: a null slot never fits, and a non-null slot compared with a
     * null operand never fits either, since equals(null) is false.
     */
    private final class Equals  extends SimpleCondition {
        public Equals(Object slotInd, Object value)
        {
            super(slotInd, value, false, false);
        }

        protected boolean _fits(Object obj)
        {
            return obj.equals(value);
        }
        protected String getOperatorString()
        {
            return " = ";
        }
    }

    /**
     * Membership of a field value or reference key in a fixed collection; the SQL renders the
     * values as an IN-list through BOUtils.append with the column's type handler.
     */
    private final class IsOneOf extends BaseCondition {

        Collection values;
        /**
         * This initializer runs after the BaseCondition constructor has set slotMetaData, so the
         * field holds the same type as the inherited slotType.
         */
        SlotType slotType = slotMetaData.getType();

        public IsOneOf(Object slotId, Collection values)
        {
            super(slotId);
            this.values = values;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            if (slotType == SlotType.FIELD)
            {
                Object value = ent.getField(slotIndex);
                // A null field fits only when values contains null.
                return values.contains(value) ? Condition.YES : Condition.NO;
            } else if (slotType == SlotType.REFERENCE)
            {
                Object value = ent.getRef(slotIndex).getKey();
                return values.contains(value) ? Condition.YES : Condition.NO;
            } else
                throw new InternalError();
        }

        public String getWhereClause(String tableName)
        {
            ColumnMetaData columnMetaData = slotMetaData.getColumnMetaData();
            String columnRef = ConditionGenerator.field(tableName, columnMetaData.getColumnName());
            StringBuffer str = new StringBuffer(100);
            str.append(columnRef).append(" IN ( ");
            BOUtils.append(str, columnMetaData.getSQLTypeHandler(), values.iterator());
            str.append(" )");
            return str.toString();
        }
    }


    private final class Lesser  extends SimpleCondition {
        public Lesser(Object slotInd, Number value)
        {
            super(slotInd, value, true, false);
        }

        protected boolean _fits(Object val)
        {
            // Comparing through doubleValue lets mixed Number types be compared, so an Integer 3
            // is less than a Double 3.5.
            return ((Number) val).doubleValue() < ((Number) value).doubleValue();
        }

        protected String getOperatorString()
        {
            return " < ";
        }
    }

    private final class LesserOrEqual  extends SimpleCondition {
        public LesserOrEqual(Object slotInd, Number value)
        {
            super(slotInd, value, true, false);
        }

        protected boolean _fits(Object val)
        {
            // Inclusive: a value equal to the operand fits, so 4 fits against 4.0.
            return ((Number) val).doubleValue() <= ((Number) value).doubleValue();
        }

        protected String getOperatorString()
        {
            return " <= ";
        }
    }



    private final class Greater  extends SimpleCondition {
        public Greater(Object slotInd, Number value)
        {
            super(slotInd, value, true, false);
        }


        protected boolean _fits(Object val)
        {
            // Strict: a value equal to the operand does not fit.
            return ((Number) val).doubleValue() > ((Number) value).doubleValue();
        }

        protected String getOperatorString()
        {
            return " > ";
        }
    }

    private final class GreaterOrEqual  extends SimpleCondition {
        public GreaterOrEqual(Object slotInd, Number value)
        {
            super(slotInd, value, true, false);

        }


        protected boolean _fits(Object val)
        {
            // Inclusive counterpart of Greater; 7 fits against 7 and against 6.5.
            return ((Number) val).doubleValue() >= ((Number) value).doubleValue();
        }


        protected String getOperatorString()
        {
            return " >= ";
        }
    }

    private final class NotEquals  extends SimpleCondition {
        public NotEquals(Object slotInd, Object value)
        {
            // nullFits is true: a null slot counts as different from any operand, and the SQL adds
            // OR column IS NULL.
            super(slotInd, value, false, true);
        }


        protected boolean _fits(Object obj)
        {
            return !obj.equals(value);
        }

        protected String getOperatorString()
        {
            return " <> ";
        }
    }

    private final class Like extends SimpleCondition {
        public Like(Object slotId, String pattern)
        {
            super(slotId, pattern, true, false);
        }

        public boolean _fits(Object obj)
        {
            // The value's toString is matched, so non-string slots can be tested; null values
            // never reach here and do not fit.
            return BOUtils.isLike(obj.toString(), (String) value);
        }

        public String getOperatorString()
        {
            return " LIKE ";
        }
    } //Like

    /**
     * Case-insensitive LIKE on a field slot, kept outside SimpleCondition because the SQL
     * uppercases both the column and the pattern.
     */
    private final class LikeIgnoreCase extends BaseCondition {

        final String template;

        public LikeIgnoreCase(Object slotInd, String template)
        {
            super(slotInd);
            this.template = template;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            // The slot is read as a String field; a null value does not fit, matching the IS NOT
            // NULL in the SQL.
            String str = (String) ent.getField(this.slotIndex);
            return str != null && BOUtils.isLikeIgnoreCase(str, template) ? Condition.YES : Condition.NO;
        }

        public String getWhereClause(String tableName)
        {
            ColumnMetaData columnMetaData = slotMetaData.getColumnMetaData();
            String columnRef = ConditionGenerator.field(tableName, columnMetaData.getColumnName());
            StringBuffer str = new StringBuffer();
            // With alias T, column C and pattern p: ( upper(T.C) LIKE upper(p') AND T.C IS NOT
            // NULL ), where p' is p formatted by the column's type handler.
            str.append("( upper(").append(columnRef).append(") LIKE upper(");
            str.append(columnMetaData.getSQLTypeHandler().format(template));
            str.append(") AND ").append(columnRef).append(" IS NOT NULL )");
            return str.toString();
        }
    }

    private final class NotLike  extends SimpleCondition {
        public NotLike(Object slotInd, String template)
        {
            super(slotInd, template, true, true);
        }

        public boolean _fits(Object obj)
        {
            // The third argument false selects case-sensitive matching, the counterpart of the
            // ignoreCase flag passed in like.
            return !BOUtils.isLike(obj.toString(), (String) value, false);
        }

        public String getOperatorString()
        {
            return " NOT LIKE ";
        }
    }

    /**
     * Case-insensitive NOT LIKE on a field slot, in which a null value fits.
     */
    private final class NotLikeIgnoreCase extends BaseCondition {
        final String template;
        public NotLikeIgnoreCase(Object slotInd, String template)
        {
            super(slotInd);
            this.template = template;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            String str = (String) ent.getField(slotIndex);
            // A null field fits, agreeing with the OR column IS NULL in the SQL; otherwise the
            // value fits when the case-insensitive match fails.
            return str == null || !BOUtils.isLike(str, template, true) ? Condition.YES : Condition.NO;
        }

        public String getWhereClause(String tableName)
        {
            ColumnMetaData columnMetaData = slotMetaData.getColumnMetaData();
            String columnRef = ConditionGenerator.field(tableName, columnMetaData.getColumnName());
            StringBuffer str = new StringBuffer();
            str.append("( upper(").append(columnRef).append(") NOT LIKE upper(");
            str.append(columnMetaData.getSQLTypeHandler().format(template));
            str.append(") OR ").append(columnRef).append(" IS NULL )");
            return str.toString();
        }
    }

    /**
     * Inclusive numeric range test on a slot, compared through doubleValue in memory and through
     * SQL BETWEEN.
     */
    private final class Between extends BaseCondition {
        final Number number1;
        final Number number2;

        public Between(Object slotId, Number number1, Number number2)
        {
            super(slotId);
            this.number1 = number1;
            this.number2 = number2;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            // getSlot is cast to Number, so the slot must hold a numeric value, and null does not
            // fit. With bounds 1 and 5, the value 5 fits and 5.5 does not; with bounds 5 and 1,
            // nothing fits.
            Number val = (Number) ent.getSlot(slotIndex);
            if (val == null)
                return Condition.NO;
            else
            {
                double dval = val.doubleValue();
                return (dval >= number1.doubleValue() && dval <= number2.doubleValue()) ? Condition.YES : Condition.NO;
            }
        }

        public String getWhereClause(String tableName)
        {
            ColumnMetaData columnMetaData = slotMetaData.getColumnMetaData();
            String columnRef = ConditionGenerator.field(tableName, columnMetaData.getColumnName());
            SQLTypeHandler handler = columnMetaData.getSQLTypeHandler();
            StringBuffer str = new StringBuffer();
            // SQL BETWEEN is inclusive at both ends, as in fits; a null column is unknown there
            // and the row is left out, matching the NO above.
            str.append(columnRef).append(" BETWEEN ")
                .append(handler.format(number1))
                .append(" AND ")
                .append(handler.format(number2));
            return str.toString();
        }
    }

    private final class NotBetween extends BaseCondition {
        final Number number1;
        final Number number2;

        public NotBetween(Object slotId, Number number1, Number number2)
        {
            super(slotId);
            this.number1 = number1;
            this.number2 = number2;
        }


        public int fits(Entity ent, boolean scheduled)
        {
            Number val = (Number) ent.getSlot(slotIndex);
            if (val == null)
                return Condition.NO;
            else
            {
                double dval = val.doubleValue();
                // Same range test as Between with the answers swapped; a null value still does not
                // fit.
                return (dval >= number1.doubleValue() && dval <= number2.doubleValue()) ? Condition.NO : Condition.YES;
            }
        }

        public String getWhereClause(String tableName)
        {
            ColumnMetaData columnMetaData = slotMetaData.getColumnMetaData();
            String columnRef = ConditionGenerator.field(tableName, columnMetaData.getColumnName());
            SQLTypeHandler handler = slotMetaData.getColumnMetaData().getSQLTypeHandler();

            StringBuffer str = new StringBuffer();
            // NOT BETWEEN on a null column is unknown in SQL, so such rows are left out, matching
            // the null case above.
            str.append(columnRef).append(" NOT BETWEEN ")
                .append(handler.format(number1))
                .append(" AND ")
                .append(handler.format(number2));
            return str.toString();
        }
    }


    private final class Earlier extends SimpleCondition {
        public Earlier(Object slotId, Date date)
        {
            super(slotId, date, true, false);
        }

        protected boolean _fits(Object obj)
        {
            // Dates are compared by getTime milliseconds; a null slot does not fit.
            return ((Date) obj).getTime() < ((Date) value).getTime();
        }


        protected String getOperatorString()
        {
            return " < ";
        }
    } //Earlier

    private final class EarlierOrEqual extends SimpleCondition {
        public EarlierOrEqual(Object slotId, Date date)
        {
            super(slotId, date, true, false);
        }

        protected boolean _fits(Object obj)
        {
            // Inclusive: a value at the same millisecond as the operand fits.
            return ((Date) obj).getTime() <= ((Date) value).getTime();
        }

        protected String getOperatorString()
        {
            return " <= ";
        }
    } //EarlierOrEqual

    private final class Later extends SimpleCondition {
        public Later(Object slotId, Date date)
        {
            super(slotId, date, true, false);
        }

        protected boolean _fits(Object obj)
        {
            // Strict: a value at the same millisecond as the operand does not fit.
            return ((Date) obj).getTime() > ((Date) value).getTime();
        }

        protected String getOperatorString()
        {
            return " > ";
        }
    } //Later

    private final class LaterOrEqual extends SimpleCondition {
        public LaterOrEqual(Object slotId, Date date)
        {
            super(slotId, date, true, false);
        }

        protected boolean _fits(Object obj)
        {
            // Inclusive counterpart of Later, used by afterDate.
            return ((Date) obj).getTime() >= ((Date) value).getTime();
        }

        protected String getOperatorString()
        {
            return " >= ";
        }
    } //LaterOrEqual

    private final class NotBetweenDates extends BaseCondition {
        final Date date1;
        final Date date2;

        public NotBetweenDates(Object slotId, Date date1, Date date2)
        {
            super(slotId);
            this.date1 = date1;
            this.date2 = date2;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            // A null date does not fit; any other date fits when it lies outside the inclusive
            // range from date1 to date2, measured in milliseconds.
            Date date = (Date) ent.getField(slotIndex);
            if (date == null)
                return Condition.NO;
            else
                return (date.getTime() >= date1.getTime() && date.getTime() <= date2.getTime()) ? Condition.NO : Condition.YES;
        }

        public String getWhereClause(String tableName)
        {
            ColumnMetaData columnMetaData = slotMetaData.getColumnMetaData();
            String columnRef = ConditionGenerator.field(tableName, columnMetaData.getColumnName());
            // The handler comes from the entity metadata by slot index and formats both dates for
            // SQL.
            SQLTypeHandler handler = metaData.getSQLTypeHandler(slotIndex);

            StringBuffer str = new StringBuffer();
            str.append(columnRef).append(" NOT BETWEEN ")
                .append(handler.format(date1))
                .append(" AND ")
                .append(handler.format(date2));
            return str.toString();
        }
    } // NotBetweenDates

    private final class BetweenDates  extends BaseCondition {

        final Date date1;
        final Date date2;

        public BetweenDates(Object slotId, Date date1, Date date2)
        {
            super(slotId);
            this.date1 = date1;
            this.date2 = date2;
        }

        public int fits(Entity ent, boolean scheduled)
        {
            // Both bounds are inclusive to the millisecond; a null date does not fit.
            Date date = (Date) ent.getField(slotIndex);
            if (date == null)
                return Condition.NO;
            else
                return (date.getTime() >= date1.getTime() && date.getTime() <= date2.getTime()) ? Condition.YES : Condition.NO;
        }

        public String getWhereClause(String tableName)
        {
            String columnRef = ConditionGenerator.field(tableName, slotMetaData.getColumnMetaData().getColumnName());
            SQLTypeHandler handler = metaData.getSQLTypeHandler(slotIndex);

            StringBuffer str = new StringBuffer();
            str.append(columnRef).append(" BETWEEN ")
                .append(handler.format(date1))
                .append(" AND ")
                .append(handler.format(date2));
            return str.toString();
        }
    } // BetweenDates

    /**
     * Complement of Null: a non-null field, a reference with a key, or a non-empty collection. In
     * SQL the collection case is an EXISTS subquery over the relation-table rows that point at
     * this entity.
     */
    private final class NotNull extends BaseCondition {

        public NotNull(Object slotInd)
        {
            super(slotInd);
        }

        public final int fits(Entity ent, boolean scheduled)
        {
            SlotType type = slotMetaData.getType();
            if (type == SlotType.FIELD)
                return (ent.getField(slotIndex) != null) ? Condition.YES : Condition.NO;
            else if (type == SlotType.REFERENCE)
                return (ent.getRef(slotIndex).getKey() != null) ? Condition.YES : Condition.NO;
            else if (type == SlotType.COLLECTION)
                return (ent.getCollection(slotIndex).size() != 0) ? Condition.YES : Condition.NO;
            else
                throw new InternalError();
        }

        public final String getWhereClause(String tableName)
        {
            SlotType type = slotMetaData.getType();
            if (type == SlotType.FIELD || type == SlotType.REFERENCE)
            {
                ColumnMetaData columnMetaData = slotMetaData.getColumnMetaData();
                String columnRef = ConditionGenerator.field(tableName, columnMetaData.getColumnName());
                return columnRef + " IS NOT NULL";
            } else if (type == SlotType.COLLECTION)
            {
                // With table alias T, key ID and relation alias R: EXISTS ( SELECT R.other FROM
                // rel R WHERE R.this = T.ID ).
                String keyField = ConditionGenerator.field(tableName, metaData.getKeyColumnName());
                RelationMetaData relationMetaData = module.getRelation(slotMetaData.getRelationId()).getMetaData();
                Side side = slotMetaData.getRelationSide();
                ColumnMetaData thisColumn = relationMetaData.getColumnMetaData(side);
                ColumnMetaData otherColumn = relationMetaData.getColumnMetaData(side.other());

                String subTableAlias = Symbols.genTableName();

                StringBuffer str = new StringBuffer();
                str.append("EXISTS ( SELECT ");
                str.append(subTableAlias).append('.').append(otherColumn.getColumnName());
                str.append(" FROM ").append(relationMetaData.getTableName());
                str.append(' ').append(subTableAlias);
                str.append(" WHERE ").append(subTableAlias);
                str.append('.').append(thisColumn.getColumnName());
                str.append(" = ").append(keyField);
                str.append(" )");
                return str.toString();
            } else
                throw new InternalError();

        }
    } // NotNull


}
