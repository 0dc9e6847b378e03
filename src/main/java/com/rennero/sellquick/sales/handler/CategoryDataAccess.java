/*
 * Builds and runs SQL that lists product categories with per-category item counts, and counts
 * those categories for paging. getParentSegmentData first reads the register's product-mapping
 * flag, counter code and location into instance state. generateQuery, getItemCount, getWhereClause
 * and getCountQuery all read that state, so the lookup must run before queries are built or
 * counted. Query text differs between MySQL and other databases, chosen once at class load, and
 * between a fixed column set and the caller's requested fields. Paging wraps the built query in
 * LIMIT on MySQL or in a ROW_NUMBER window elsewhere, and the result is run through a
 * named-parameter statement cached per instance.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Order;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.querygenerator.QueryGenerationException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Holds per-register state between calls, so one instance should serve one request sequence and be
 * driven from getParentSegmentData first.
 */
public class CategoryDataAccess {

    private static final Logger LOGGER = Logger.getLogger("CategoryDataAccess.class");
    /**
     * Optional override queries; a non-null GET_CATEGORY entry replaces the generated category
     * query on non-MySQL and changes the WHERE prefix, and GET_COUNT_CATEGORY replaces the
     * generated count query.
     */
    private static Map<String, String> saveQueries = new HashMap<>();
    private static final Pattern PATTERN_LITERAL_DOT = Pattern.compile("\\.");
    private static final String DOT_REPLACE = ".";
    private static final String BACK_QUOTE = "";
    private static final String SELECT = "SELECT ";
    private static final String WHERE = " WHERE ";
    private static final String ORDER_BY = " ORDER BY ";
    private static final String AND = " AND ";
    private static final String LIMIT = " LIMIT ";
    private static final String ROW_COUNT = "row_count";
    private static final String COUNT = " count(0) ";
    private static final String ROW_NUMBER = " ROW_NUMBER() ";
    private static final String OVER = " OVER ";
    private static final String ROW_NUMBER_ALIAS = " RN ";
    private static final String QUERY_RESULT = " QR ";
    private static final String LESSER_THAN = " < ";
    private static final String GREATER_THAN = " > ";
    private static final String L_PARENTHESIS = " (";
    private static final String R_PARENTHESIS = ") ";
    private static final String STAR = " * ";
    private static final String FROM = " FROM ";
    private static final String COLON = ":";
    private static final String SINGLE_SPACE = " ";
    private static final String COMMA = ", ";
    private static final String AS = " AS ";
    private static final String DOT = ".";

    /**
     * Initial StringBuilder capacity; builders grow past it as needed.
     */
    private static final int DEFAULT_SB_SIZE = 100;
    private static final String ID = "id";

    private static final String CATEGORIES = "categories";

    /**
     * Set from the register lookup; when true, queries join VIEW_PRODUCT_COUNTER and filter by
     * registerCond.
     */
    private boolean isProductMapped = false;
    /**
     * When true, getJoin always yields LEFT joins and getItemCount drops the MCD_APPLIES_SELLQUICK
     * filter in favour of "1 = 1".
     */
    private boolean isMatrix = false;
    /**
     * Counter filter added after the search conditions; stays empty when the register lookup
     * returns no row.
     */
    private String registerCond = "";
    /**
     * "0" means no location: getItemDtlJoin then adds no location join and getJoin uses LEFT
     * joins.
     */
    private String locationCode = "0";
    /**
     * Evaluated once when the class loads, so every dialect-dependent constant below is fixed for
     * the life of the JVM.
     */
    private static final boolean isMySQL = ConnectionUtil.getDatabaseTypeName().equalsIgnoreCase("MYSQL");
    private static final String DUAL = isMySQL ? "DDUAL" : "DUAL";
    /**
     * On MySQL the value is the plain column name; elsewhere the display order is numbered by
     * category name with ROW_NUMBER.
     */
    private static final String DISPLAY_ORDER = isMySQL ? "displayOrder" : "ROW_NUMBER() OVER(ORDER BY mcd_cat_name)";
    /**
     * Produces the header alias to match MCH_CAT_ANAME, e.g. slno 3 gives 'MIH_CATEGORY_3', using
     * concat on MySQL and string + elsewhere.
     */
    private static final String CATEGORY_CAST = isMySQL ? "concat('MIH_CATEGORY_' , cast(msqm_tran_slno as char(2)))" : "\'MIH_CATEGORY_\'+ cast(msqm_tran_slno as varchar(2))";

    /**
     * Returns isMapped as the text 'true' or 'false' so Boolean.parseBoolean can read it, plus the
     * register id and its location for the filters.
     */
    private static final String CATEGORY_MAPPED = "select case when isProductMapped = 1 then 'true' else 'false' end isMapped, vw_Registers.id registerId, locationId locationCode from vw_registers where vw_Registers.id = :id";

    /**
     * Caches the prepared statement under CATEGORIES; only the first getParentSegmentData call
     * creates it.
     */
    private Map<String, NamedPreparedStatement> statementMap = new HashMap<>();

    /**
     * Fixed column set used when no fields are requested; status is always 'A' here, and a null
     * cat_count from the count join becomes 0.
     */
    private static final String CATEGORY_SEGMENT_QUERY =" SELECT mcd_cat_code as id,mcd_cat_name as name," + DISPLAY_ORDER + " displayOrder,'A' as status ,view_category_dtl.timestamp as syncTs, " +
            "case when cat_count is null then 0 else cat_count end as itemCount, company_code as companyCode " +
            " From med_category_hdr inner join view_category_dtl on mch_type_code = mcd_type_code and mch_cat_aname = mcd_cat_aname ";

    /**
     * Same columns as the unmapped query, but status comes from VIEW_PRODUCT_COUNTER and only
     * categories present in that view are kept by the inner join.
     */
    private static final String CATEGORY_SEGMENT_REG_QUERY =" SELECT mcd_cat_code as id,mcd_cat_name as name, " + DISPLAY_ORDER + " displayOrder,CATEGORY_STATUS as status ,view_category_dtl.timestamp syncTs, " +
            "case when cat_count is null then 0 else cat_count end as itemCount, company_code as companyCode " +
            " From med_category_hdr inner join view_category_dtl on mch_type_code = mcd_type_code and mch_cat_aname = mcd_cat_aname " +
            "INNER JOIN (SELECT CATEGORY_ID,COUNTER_CODE,CATEGORY_STATUS FROM VIEW_PRODUCT_COUNTER GROUP BY CATEGORY_ID,COUNTER_CODE,CATEGORY_STATUS) COUNTER_ITEM ON MCD_CAT_CODE = CATEGORY_ID ";

    /**
     * Assigns the given override map to the static field, so the map from the most recent
     * construction is seen by every instance.
     */
    public CategoryDataAccess(Map<String, String> saveQueries, boolean isMatrix) {
        this.saveQueries = saveQueries;
        this.isMatrix = isMatrix;
    }

    /**
     * Runs the category listing for one register and returns an open ResultSet built from the
     * cached statement. Query-generation failures are rethrown as SQLException.
     */
    public ResultSet getParentSegmentData(APIRequest request, Connection connection, List<Search> searchCriteriaList, String registerId) throws DataAccessException, ModelDefinitionException, SQLException {
        try {

            // Register id is bound to the :id placeholder of CATEGORY_MAPPED.
            Map<String, Object> params = new HashMap<>();
            params.put(ID, registerId);
            Map<String, Object> categoryMap = SalesCommonUtil.getResultSetDataMap(connection, CATEGORY_MAPPED, params);
            // A null or empty lookup result resets all three fields to their defaults, so state
            // from a previous register does not carry over.
            if(categoryMap != null && !categoryMap.isEmpty()) {
                isProductMapped = Boolean.parseBoolean(categoryMap.get("isMapped").toString());
                registerCond = " COUNTER_CODE ='" + categoryMap.get("registerId") + "'";
                locationCode = categoryMap.get("locationCode").toString();
            } else {
                isProductMapped = false;
                registerCond = "";
                locationCode = "0";
            }

            NamedPreparedStatement namedPreparedStatement = null;
            // Must follow the state updates above, since generateQuery reads isProductMapped,
            // locationCode and registerCond.
            String query = generateQuery(request.getResource(), searchCriteriaList, request.getFields(), request.getLimit(), request.getPage(), request.getOrderBy(), isProductMapped, saveQueries);
            LOGGER.log(Level.INFO, "main segment query     : " + query);

            // Only the first call on this instance prepares a statement; later calls bind new
            // parameters to the statement already cached.
            if (statementMap.get(CATEGORIES) == null) {
                namedPreparedStatement = new NamedPreparedStatement(connection, query);
                statementMap.put(CATEGORIES, namedPreparedStatement);
            }
            // Parameters come straight from the search criteria, keyed by each search's key to
            // match the ":key" placeholders written by getWhereClause.
            return SalesCommonUtil.getResultSet(statementMap.get(CATEGORIES), prepareParams(searchCriteriaList));
        } catch (QueryGenerationException qge) {
            throw new SQLException("problem in query generation", qge);
        }
    }

    /**
     * Maps each search key to its value; a repeated key keeps the last value. The list must be
     * non-null.
     */
    private static Map<String, Object> prepareParams(List<Search> searchCriteriaList) {

        Map<String, Object> params = new HashMap<>(searchCriteriaList.size());
        for (Search search : searchCriteriaList) {
            params.put(search.getKey(), search.getValue());
        }
        return params;

    }


    /**
     * Returns "" for null or empty names; otherwise passes the name through the dot pattern
     * replacement and wraps it in BACK_QUOTE on both sides.
     */
    private static String toDBName(String name) {
        if (StringUtils.isEmpty(name)) {
            return "";
        }

        StringBuilder dbName = new StringBuilder(DEFAULT_SB_SIZE);
        dbName.append(BACK_QUOTE).append(PATTERN_LITERAL_DOT.matcher(name).replaceAll(DOT_REPLACE)).append(BACK_QUOTE);

        return dbName.toString();

    }

    /**
     * Turns each search into "table.column<op>:key", joined with AND, then appends the counter
     * filter when the register is product-mapped.
     */
    private String getWhereClause(List<Search> searchCriteriaList) {

        StringBuilder whereClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> whereList = new ArrayList<>(10);
        if (searchCriteriaList != null && !searchCriteriaList.isEmpty()) {
            for (Search search : searchCriteriaList) {
                // Any column name containing "syncTS" is mapped to VIEW_CATEGORY_DTL.timestamp,
                // since that is the source of the syncTs alias in the fixed queries.
                if (search.getColumnName().contains("syncTS")) {
                    whereList.add(" " + toDBName("VIEW_CATEGORY_DTL") + "." + toDBName("timestamp") + "  " + search.getOperator() + COLON + search.getKey());
                } else {
                    whereList.add(toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName()) + search.getOperator() + COLON + search.getKey());
                }
            }
        }

        if (whereList.size() > 0) {
            // Generated queries already end with the item-count join's WHERE condition, so the
            // list is attached with AND; with a GET_CATEGORY override the list opens its own
            // WHERE. E.g. two searches give " AND t.a=:k1 AND t.b=:k2".
            whereClause.append(saveQueries.get("GET_CATEGORY") != null ? " where " : AND).append(StringUtils.join(whereList.toArray(), AND)).toString();
        }

        // The counter filter is appended even when no search conditions exist, relying on the
        // preceding WHERE from getItemCount.
        if (isProductMapped) {
            whereClause.append(" and " + registerCond);
        }

        return whereClause.toString();
    }

    /**
     * Picks the base query by dialect, by whether fields were requested and by product mapping,
     * then adds paging only when limit is positive; a limit of 0 or less returns the whole query
     * unpaged.
     */
    private String generateQuery(Resource resource, List<Search> searchCriteriaList, String[] fields, int limit, int page, String orderBy, boolean isProductMapped, Map<String, String> saveQueries) throws ModelDefinitionException, SQLException, QueryGenerationException {
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        StringBuilder result = new StringBuilder(500);

        boolean isFieldsNull = fields == null;

        if (isMySQL) {

            if (isFieldsNull) {
                // MySQL with no fields: fixed columns, the item-count join and the search filter,
                // with no override query considered.
                query.append((isProductMapped ? CATEGORY_SEGMENT_REG_QUERY : CATEGORY_SEGMENT_QUERY) + getItemCount(locationCode) + getWhereClause(searchCriteriaList));
            } else {
                // MySQL with fields: the fixed query becomes a derived table and only the
                // requested aliases are selected from it.
                query.append(generateMySQLQuery(resource.getRootSegment(), searchCriteriaList, fields));
            }

            result.append(limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit) : query.toString());

        } else {

            if (isFieldsNull) {
                if (!isProductMapped) {
                    // The GET_CATEGORY override is used only here, for non-MySQL, unmapped
                    // registers with no field list; the override skips the item-count join.
                    query.append(saveQueries.get("GET_CATEGORY") == null ?
                            CATEGORY_SEGMENT_QUERY + getItemCount(locationCode) + getWhereClause(searchCriteriaList) :
                            saveQueries.get("GET_CATEGORY") + getWhereClause(searchCriteriaList));
                } else {
                    query.append(CATEGORY_SEGMENT_REG_QUERY + getItemCount(locationCode) + getWhereClause(searchCriteriaList));
                }
            } else {
                // Non-MySQL with fields builds its SELECT list from segment attributes instead of
                // the fixed column set.
                query.append(generateQuery(resource.getRootSegment(), searchCriteriaList, fields, isProductMapped));
            }

            result.append(limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit) : query.toString());

        }
        return result.toString();
    }

    /**
     * Returns " LEFT " when there is no location or in matrix mode, otherwise " INNER ", so
     * categories without matching rows survive only in the LEFT case.
     */
    private String getJoin(String locationCode) {
        String sJoin = " INNER ";
        if("0".equalsIgnoreCase(locationCode) || isMatrix) {
            sJoin = " LEFT ";
        }
        return sJoin;
    }

    /**
     * Builds a join to a derived table "a" that counts items per category code, ending with its
     * own WHERE so later filters start with AND.
     */
    private String getItemCount(String locationCode) {

        String getWhereCond = isMatrix ? " where 1 = 1 " : " where MCD_APPLIES_SELLQUICK = 1 ";

        // The CASE on msqm_tran_slno picks which MIH_CATEGORY_n column holds the item's category,
        // 2 to 10, falling back to MIH_CATEGORY_1; CATEGORY_CAST builds the matching header alias
        // for the same slot. Items count only when MCD_APPLIES_SELLQUICK is 1, otherwise the count
        // is 0.
        String sItemDtlJoin = getJoin(locationCode) + "  JOIN (select"+
                " MCD_CAT_CODE CAT_CODE,case when MCD_APPLIES_SELLQUICK = 1 then count(MIH_ITEM_CODE) else 0 end as CAT_COUNT FROM MED_ITEM_HDR INNER JOIN " + DUAL
                + " ON MIH_PRODTYPE = 1 " + getItemDtlJoin(locationCode) +
                getJoin(locationCode)  +" JOIN med_seq_mast on 1 = 1 and msqm_tran_type='SELLQK_CAT' " +getJoin(locationCode) +
                " JOIN MED_TYPE_MASTER ON MTM_TYPE_ACTIVE = 'Y' " + getJoin(locationCode)  + " JOIN MED_CATEGORY_HDR  " +
                "ON MCH_CAT_ANAME = " + CATEGORY_CAST + "AND  MCH_CAT_ENABLED = 'Y' and MCH_TYPE_CODE = MTM_TYPE_CODE " +
                "LEFT JOIN VIEW_CATEGORY_DTL ON MCH_CAT_ANAME = MCD_CAT_ANAME" + " AND " +
                "MCD_CAT_CODE = case when msqm_tran_slno =2 then MIH_CATEGORY_2 when msqm_tran_slno =3 then MIH_CATEGORY_3 when msqm_tran_slno =4 then MIH_CATEGORY_4 " +
                "when msqm_tran_slno =5 then MIH_CATEGORY_5 when msqm_tran_slno =6 then MIH_CATEGORY_6 when msqm_tran_slno =7 then MIH_CATEGORY_7 " +
                "when msqm_tran_slno =8 then MIH_CATEGORY_8 when msqm_tran_slno =9 then MIH_CATEGORY_9 when msqm_tran_slno =10 then MIH_CATEGORY_10 " +
                "else MIH_CATEGORY_1 end group by MCD_CAT_CODE,MCD_APPLIES_SELLQUICK) a on CAT_CODE = MCD_CAT_CODE " + getWhereCond;
        return sItemDtlJoin;
    }

    /**
     * Returns "" for location "0"; otherwise restricts counted items to those with a med_item_dtl
     * row at that location, inserting locationCode into the SQL text.
     */
    private static String getItemDtlJoin(String locationCode) {
        String locationValue = "";
        if(!"0".equalsIgnoreCase(locationCode)) {
            locationValue = " INNER JOIN (Select mid_item_code Item_code from med_item_dtl where mid_locaid = " + locationCode + " group by mid_item_code) dtl on Mih_item_code = Item_code ";
        }
        return locationValue;
    }

    /**
     * Builds a SELECT from segment attributes with aliases, then the same FROM, item-count join
     * and filters as the fixed queries for the current mapping state.
     */
    private String generateQuery(Segment segment, List<Search> searchCriteriaList, String[] fields, boolean isProductMapped) throws ModelDefinitionException, SQLException {
        // Resolves which attribute names to show from the requested fields via the segment.
        String[] fieldsToShow = segment.getAttributeNamesToShow(fields);

        List fieldsToShowList = Arrays.asList(fieldsToShow);
        List fieldsToShowLists = new ArrayList();
        for (Object s : fieldsToShowList) {
            fieldsToShowLists.add((String) s);
        }
        // The id column is always selected; e.g. fields ["name"] become ["name", "id"], id added
        // last.
        if (!fieldsToShowLists.contains(ID)) {
            fieldsToShowLists.add(ID);
        }

        fieldsToShow = (String[]) fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);
        LOGGER.log(Level.INFO, "fieldsToShow   : " + StringUtils.join(fieldsToShow, ","));

        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);

        try {
            query.append(SELECT);
            query.append(getFields(segment, fieldsToShow, true));

            // Unmapped registers read every category; mapped ones keep only categories listed in
            // VIEW_PRODUCT_COUNTER.
            if (!isProductMapped) {
                query.append(" From med_category_hdr inner join view_category_dtl on mch_type_code = mcd_type_code and mch_cat_aname = mcd_cat_aname ");
                query.append(getItemCount(locationCode));
            } else {
                query.append(" From med_category_hdr inner join view_category_dtl on mch_type_code = mcd_type_code and mch_cat_aname = mcd_cat_aname " +
                        "INNER JOIN (SELECT CATEGORY_ID,COUNTER_CODE,CATEGORY_STATUS FROM VIEW_PRODUCT_COUNTER GROUP BY CATEGORY_ID,COUNTER_CODE,CATEGORY_STATUS) COUNTER_ITEM ON MCD_CAT_CODE = CATEGORY_ID ");
                query.append(getItemCount(locationCode));
            }

            // Filters go last so their AND follows the WHERE written by getItemCount.
            query.append(getWhereClause(searchCriteriaList));

        } catch (QueryGenerationException qge) {
            throw new SQLException("problem in query generation", qge);
        }
        return query.toString();

    }

    /**
     * Rejects a segment with no attributes, then joins the aliased column expressions with ", ".
     */
    private static String getFields(Segment segment, String[] fields, boolean isAliasReq) throws QueryGenerationException {
        if (segment.getAttributes() == null || segment.getAttributes().isEmpty()) {
            throw new QueryGenerationException("Null or empty attribute list passed to getFields method");
        }
        String[] columns = filterColumns(segment, fields, isAliasReq);
        return StringUtils.join(columns, COMMA);

    }

    /**
     * Selects the requested names, plus id, from the fixed query wrapped as derived table cnt, so
     * names must match its aliases such as id, name, displayOrder, status, syncTs, itemCount and
     * companyCode.
     */
    private String generateMySQLQuery(Segment segment, List<Search> searchCriteriaList, String[] fields) throws ModelDefinitionException, SQLException {
        String[] fieldsToShow = segment.getAttributeNamesToShow(fields);
        List fieldsToShowList = Arrays.asList(fieldsToShow);
        List fieldsToShowLists = new ArrayList();
        for (Object s : fieldsToShowList) {
            fieldsToShowLists.add((String) s);
        }
        if (!fieldsToShowLists.contains(ID)) {
            fieldsToShowLists.add(ID);
        }

        LOGGER.log(Level.INFO, "fieldsToShow   : " + StringUtils.join(fieldsToShow, ","));
        // The log above shows the list before id is added; this is the list actually selected.
        fieldsToShow = (String[]) fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        query.append("select ").append(StringUtils.join(fieldsToShow, ",")).append(" from (").append((isProductMapped ? CATEGORY_SEGMENT_REG_QUERY : CATEGORY_SEGMENT_QUERY) + getItemCount(locationCode) + getWhereClause(searchCriteriaList) + ") cnt");
        return query.toString();
    }


    /**
     * Maps each field to its column expression; fields that are association names are skipped, and
     * any other unknown field throws.
     */
    private static String[] filterColumns(Segment segment, String[] fields, boolean isAliasReq) throws QueryGenerationException {

        List<String> columns = new ArrayList<>(10);
        for (String field : fields) {
            // Attributes produce "table.column AS name" when isAliasReq is true, else just
            // "table.column".
            Attribute attr = segment.getAttributeByName(field);
            if (attr != null) {
                columns.add(isAliasReq ? getColumnName(segment.getTableName(), attr.getTableName(),
                        attr.getColumnName(), attr.getName()) : getColumnName(segment.getTableName(),
                        attr.getTableName(), attr.getColumnName()));
            } else if (!segment.isAssociationName(field)) {
                throw new QueryGenerationException("Attribute / Association not found for field : " + field);
            }
        }

        return columns.toArray(new String[columns.size()]);

    }



    /**
     * Uses the attribute's own table when set, otherwise the segment's; e.g. empty attribute
     * table, segment "med_category_hdr", column "mcd_cat_name", name "name" gives the quoted
     * "med_category_hdr.mcd_cat_name" plus " AS name".
     */
    private static String getColumnName(String segmentTableName, String attrTableName, String attrColumnName, String attrName) {
        return toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName) + DOT + attrColumnName) + AS + attrName;
    }


    /**
     * Adds ordering and the page window: LIMIT on MySQL, a ROW_NUMBER wrapper elsewhere.
     */
    private static String getOrderAndLimitClause(Segment segment, String query, String orderBy, int page, int limit) throws QueryGenerationException, SQLException {


        StringBuilder retQuery = new StringBuilder(DEFAULT_SB_SIZE);
        // Row offset for the page, e.g. page 3, limit 20 gives 40.
        int startPosition = getStartPosition(page, limit);
        // Exclusive upper bound for RN: with start 40 and limit 20 this is 61, so "RN > 40 AND RN
        // < 61" returns rows 41 to 60.
        int endPosition = startPosition + limit + 1;

        if (isMySQL) {

            retQuery.append(query).append(getOrderByClause(segment, orderBy)).append(getLimitClause(page, limit));

        } else {

            // ROW_NUMBER needs an ORDER BY, so an empty orderBy falls back to the "name"
            // attribute.
            String requiredOrder = StringUtils.isEmpty(orderBy) ? "name" : orderBy;

            retQuery.append(SELECT).append(STAR).append(FROM).append(L_PARENTHESIS).append(SELECT).append(ROW_NUMBER)
                    .append(OVER).append(L_PARENTHESIS).append(ORDER_BY).append(getOrderByFields(segment, requiredOrder))
                    .append(R_PARENTHESIS).append(AS).append(ROW_NUMBER_ALIAS).append(COMMA);
            // Strips the first "SELECT " so the inner query's columns follow the "ROW_NUMBER()
            // OVER (...) AS RN, " prefix inside one SELECT; the query must contain that exact
            // uppercase text.
            String qry = query.replaceFirst("SELECT ", "");
            retQuery.append(qry).append(R_PARENTHESIS).append(QUERY_RESULT).append(WHERE).append(ROW_NUMBER_ALIAS)
                    .append(GREATER_THAN).append(startPosition).append(AND).append(ROW_NUMBER_ALIAS).append(LESSER_THAN)
                    .append(endPosition).append(ORDER_BY).append(ROW_NUMBER_ALIAS);

        }

        return retQuery.toString();
    }


    /**
     * Produces " LIMIT offset, count " with the offset from getStartPosition, e.g. page 2, limit
     * 10 gives " LIMIT 10, 10 "; returns "" for a non-positive limit.
     */
    private static String getLimitClause(int page, int limit) {
        StringBuilder limitQuery = new StringBuilder(DEFAULT_SB_SIZE);
        int startLimit = getStartPosition(page, limit);
        if (limit > 0) {
            limitQuery.append(LIMIT).append(startLimit).append(COMMA).append(limit).append(" ");
        }
        return limitQuery.toString();
    }

    /**
     * Returns "" when no orderBy is given, leaving MySQL rows in database order.
     */
    private static String getOrderByClause(Segment segment, String orderBy) throws SQLException {
        StringBuilder orderClause = new StringBuilder(DEFAULT_SB_SIZE);
        if (!StringUtils.isEmpty(orderBy)) {
            orderClause.append(ORDER_BY).append(getOrderByFields(segment, orderBy));
        }
        return orderClause.toString();
    }


    /**
     * Pages 0 and 1 both start at row 0; later pages skip (page - 1) * limit rows.
     */
    private static int getStartPosition(int page, int limit) {
        return page < 2 ? 0 : (page - 1) * limit;
    }


    /**
     * Parses orderBy into field names and a direction, maps the names to "table.column" without
     * aliases and joins them with ", ".
     */
    private static String getOrderByFields(Segment segment, String orderBy) throws SQLException {
        StringBuilder orderByClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> orderColumns = new ArrayList<>();
        try {
            if (!StringUtils.isEmpty(orderBy)) {
                Order order = Order.getOrder(orderBy);
                // Returns "" when no attributes match, which on non-MySQL would leave the OVER
                // clause's ORDER BY empty.
                Attribute[] attributes = segment.getAttributesByName(order.getFields(), false);
                if (attributes != null && attributes.length > 0) {
                    for (Attribute attribute : attributes) {
                        orderColumns.add(getColumnName(segment.getTableName(), attribute.getTableName(),
                                attribute.getColumnName()));
                    }
                    orderByClause.append(StringUtils.join(orderColumns.toArray(), COMMA));
                    // The direction is appended once after all columns, so it applies only to the
                    // last one in SQL.
                    if (!StringUtils.isEmpty(order.getOrderType())) {
                        orderByClause.append(" ").append(order.getOrderType());
                    }

                }
            }
        } catch (ModelDefinitionException mex) {
            throw new SQLException("Unable to get attributes by names ", mex);
        }
        return orderByClause.toString();
    }


    /**
     * Same table fallback as the aliased overload, without the " AS name" suffix, for use in ORDER
     * BY.
     */
    private static String getColumnName(String segmentTableName, String attrTableName, String attrColumnName) {
        return toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName) + DOT + attrColumnName);
    }



    /**
     * Runs the count query with the search values as parameters and returns row_count, or 0 when
     * no row comes back; statement and result set are closed in every case.
     */
    public int getCount(List<Search> searchParams, Segment segment, Connection connection) throws DataAccessException {

        NamedPreparedStatement countStatement = null;
        ResultSet countRs = null;
        int count = 0;
        try {
            String countQuery;
            // A GET_COUNT_CATEGORY override replaces the generated query entirely, including the
            // register and location filters.
            if (saveQueries.get("GET_COUNT_CATEGORY") != null) {
                countQuery = saveQueries.get("GET_COUNT_CATEGORY");
            } else {
                countQuery = getCountQuery(segment, searchParams);
            }
            countStatement = new NamedPreparedStatement(connection, countQuery);
            countRs = DBUtils.executeQuery(countStatement, searchParams);
            if (countRs.next()) {
                count = countRs.getInt(ROW_COUNT);
            }
        } catch (QueryGenerationException qex) {
            throw new DataAccessException("Get count Query generation Failed for segment " + segment.getName(), qex);
        } catch (SQLException sx) {
            // SQL errors are wrapped with an API error code derived from the SQLException.
            throw new DataAccessException("Exception occurred while generating executing get count query", DBUtils.getAPIErrorCode(sx), sx);
        } finally {
            DBUtils.closeResultSet(countRs);
            DBUtils.closeStatement(countStatement);
        }

        return count;
    }


    /**
     * Counts category codes by wrapping the same FROM, item-count join and filters as the listing
     * in a derived table cnt; it reads the mapping state from the last getParentSegmentData call.
     */
    public String getCountQuery(Segment segment, List<Search> searchCriteriaList) throws QueryGenerationException {
        if (segment == null) {
            throw new QueryGenerationException("Found null segment to for generating count queries ");
        }
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        query.append(SELECT).append(COUNT).append(AS).append(ROW_COUNT);

        if (!isProductMapped) {
            query.append(" From (Select MCD_CAT_CODE From med_category_hdr inner join view_category_dtl on mch_type_code = mcd_type_code and mch_cat_aname = mcd_cat_aname ");
            query.append(getItemCount(locationCode));
        }
        else {
            // The counter subquery here groups without CATEGORY_STATUS, unlike the listing query's
            // version.
            query.append(" From (Select MCD_CAT_CODE FROM med_category_hdr inner join view_category_dtl on mch_type_code = mcd_type_code and mch_cat_aname = mcd_cat_aname " +
                    "INNER JOIN (SELECT CATEGORY_ID,COUNTER_CODE FROM VIEW_PRODUCT_COUNTER GROUP BY CATEGORY_ID,COUNTER_CODE) COUNTER_ITEM ON MCD_CAT_CODE = CATEGORY_ID ");
            query.append(getItemCount(locationCode));
        }

        query.append(getWhereClause(searchCriteriaList));
        query.append(" ) cnt ");
        return query.toString();
    }

    /**
     * Rounds up in double arithmetic, e.g. 45 records at limit 20 gives 2.25, so 3 pages. A limit
     * of 0 yields Infinity, cast to Integer.MAX_VALUE, or NaN cast to 0 when totalRecords is also
     * 0.
     */
    public static int getTotalPages(int totalRecords, int limit) {
        double totalPages = (totalRecords + 0.0) / (limit + 0.0);

        return (int) Math.ceil(totalPages);
    }


    /**
     * Exposes the live cache map, not a copy, so callers can reach the cached statement.
     */
    public Map<String, NamedPreparedStatement> getStatementMap() {
        return statementMap;
    }

}
