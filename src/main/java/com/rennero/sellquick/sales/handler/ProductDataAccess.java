/*
 * Builds and runs the SQL that loads products and their per-item details for a sales register.
 * getParentSegmentData first looks up the register with PRODUCT_MAPPED and stores three instance
 * fields: isProductMapped, registerCond and locationCode. getWhereClause, getCountQuery and the
 * SKU, EAN code, ingredient and serial loaders all read those fields, so that call must come
 * before the others. The main query either uses a fixed column list or is assembled from Segment
 * attributes, and is then paged with LIMIT on MySQL or wrapped in a ROW_NUMBER() query elsewhere.
 * Each prepared statement is cached in statementMap under a segment key and reused on later calls.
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

public class ProductDataAccess {

	private static final Logger LOGGER = Logger.getLogger("ProductDataAccess.class");
	/**
	 * The pattern replaces a dot with a dot, so toDBName passes names through unchanged apart from
	 * the quote wrapping.
	 */
	private static final Pattern PATTERN_LITERAL_DOT = Pattern.compile("\\.");
	private static final String DOT_REPLACE = ".";

	private static final String BACK_QUOTE = ""; // quote wrapped around table and column names; empty, so names stay unquoted

	private static final String SELECT = "SELECT ";
	private static final String WHERE = " WHERE ";
	private static final String ORDER_BY = " ORDER BY ";
	private static final String AND = " AND ";
	private static final String OR = " OR ";
	private static final String LIMIT = " LIMIT ";
	/**
	 * Used as the count alias in getCountQuery and as the column label that getCount reads back,
	 * so both sides stay in step.
	 */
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
	private static final int DEFAULT_SB_SIZE = 100;
	private static final String ID = "id";
	private static final String ITEM_ID = "itemId";
	private static final String STOCK = "stock";
	private static final String SYNC_TS = "syncTS";
	private static final String PRICE = "price";
	private static final String MRP = "mrp";
	private static final String ITEMS = "items";
	private static final String SKU_DETAILS = "skuDetails";
	private static final String EANCODE_DETAILS = "eanCodeDetails";
	private static final String SERIAL_NUMBER_DETAILS = "serialNumberDetails";
	private static final String PRODUCT_TABLE = "productTable";
	private static final String INGREDIENTS = "ingredients";
	/**
	 * Static, so every constructor call replaces the map for all instances. getWhereClause reads
	 * GET_ASSEMBLY_CONDITION from here, while the detail loaders use the map passed to them
	 * instead.
	 */
	private static Map<String, String> saveQueries = new HashMap<String, String>();
	/**
	 * Set by getParentSegmentData. It selects view_product_counter instead of view_products and
	 * adds registerCond to the where clause.
	 */
	private boolean isProductMapped = false;
	private static boolean isSerial = false;
	private boolean isAssembly = false;
	private boolean isMatrix = false;
	/**
	 * "0" means no location filter. Any other value is pasted into "location_code in (...)", so it
	 * may hold a comma-separated list such as "3,7".
	 */
	private String locationCode = "0";
	/**
	 * Holds the COUNTER_CODE equality built from the looked-up register id. It is only appended
	 * when isProductMapped is true.
	 */
	private String registerCond = "";

	/**
	 * One statement per segment key (items, skuDetails, eanCodeDetails, ingredients,
	 * serialNumberDetails). Each is built on first use and then reused, and getStatementMap
	 * exposes the map itself.
	 */
	private Map<String, NamedPreparedStatement> statementMap = new HashMap<String, NamedPreparedStatement>();

	/**
	 * Evaluated once when the class loads. It picks the CAST target type and the paging style for
	 * every query.
	 */
	private static final boolean isMySQL = ConnectionUtil.getDatabaseTypeName().equalsIgnoreCase("MYSQL");
	/**
	 * MySQL's CAST accepts UNSIGNED INTEGER but not INT, so the DECIMAL_POINT cast in the item
	 * queries depends on the database type.
	 */
	private static final String castOperation = isMySQL ? "unsigned integer" : "int";

	/**
	 * Returns at most one register row. isMapped comes back as the text 'true' or 'false' so that
	 * Boolean.parseBoolean can read it in getParentSegmentData.
	 */
	private static final String PRODUCT_MAPPED = "select case when isProductMapped = 1 then 'true' else 'false' end isMapped,id as registerId,"
			+ "locationCode as locationCode from vw_registers where id = :id";

	/**
	 * The Boolean arguments are unboxed into primitive fields, so passing null throws
	 * NullPointerException. isSerial and saveQueries are static, so they take the values of the
	 * most recently built instance.
	 */
	public ProductDataAccess(Boolean isSerial, Boolean isAssembly, Map<String, String> saveQueries, Boolean isMatrix) {
		ProductDataAccess.isSerial = isSerial;
		this.isAssembly = isAssembly;
		ProductDataAccess.saveQueries = saveQueries;
		this.isMatrix = isMatrix;
	}

	/**
	 * Aggregates every row of an item into one: stock sums bal_stock with null counted as 0, and
	 * syncTs takes the latest value. Price, mrp, cost and minimum selling price take the batch
	 * value where bal_stock is non-zero and the header value otherwise, with MAX across rows.
	 * generateQuery appends WHERE, GROUP BY and HAVING after the FROM.
	 */
	private static final String ITEM_SEGMENT_QUERY = new StringBuilder()
			.append("SELECT "
					+ "ITEM_CODE id,ITEM_NAME name,ITEM_ALIAS aliasName,CATEGORY_ID CategoryId,CATEGORY_NAME categoryName,PRODUCT_TYPE productType,"
					+ "MFR_NAME brandName,MFR_CODE brandId,EXPIRY_FORMAT expiryFormat,INCLUSIVE_TAX isInclusiveTax,TRADE_CONF status,EAN_CODE eanCode,"
					+ "SUM(case when bal_Stock is null then 0 else bal_stock end) stock,MAX(SYNC_TS) syncTs,"
					+ "MAX(case when bal_stock <> 0 then MRP else HDR_MRP end) price,MAX(case when bal_stock <> 0 then MAX_RATE else HDR_MAX_RATE end) mrp,"
					+ "TAX_CODE taxId,VERTICAL_TYPE verticalType,IMAGE_PATH imageUrl,"
					+ "cast(DECIMAL_POINT as ").append(castOperation)
			.append(") decimalDigit, COMPANY_CODE companyCode, DRUG_NAME drugName, PACK pack, "
					+ "MAX(case when bal_stock <> 0 then COST else HDR_COST end) cost, MAX(case when bal_stock <> 0 then COSTWOT else HDR_COSTWOT end) costWithoutTax, DESCRIPTION description, ITEM_TYPE itemType, "
					+ "ALLOW_RATE_EDIT allowRateEdit, VALIDATE_MIN_SELLING_PRICE validateMinSellingPrice, MAX(case when bal_stock <> 0 then MIN_SELLING_PRICE else HDR_MIN_SELLING_PRICE end) minSellingPrice, MIH_SAL_CALC_GST_ON gstCalculationBasedOn,MIH_SAL_ABATEMENT salesAbatementPercentage,"
					+ "MIH_GST_VAT taxType,MIH_HSN_CODE hsnCode, MIH_TAX_EXEMPT as isGstExempted, "
					+ "PREPARATION_STATUS as preparationStatus, PARENT_ITEM_CODE as parentCode, PARENT_ITEM_CONVERSION as parentItemConversion, CHILD_ITEM_CONVERSION as childItemConversion, "
					+ "isoffer as isOffer,OFFER1FQTY offerFreeQty, OFFER1PDISC offerProdDisc  ,OFFER1QTY offerQty,OFFER1RATE offerRate,offer1perqtydisc OfferPerQtyDisc,"
					+ "VOLUME volume, DISCOUNT_APPLICABLE as discountApplicable, ITEM_DISC_PERCENTAGE as itemDiscountPercentage, ITEM_DISC_AMOUNT as itemDiscountAmount, "
					+ "MAX_DISC_PERCENTAGE as maxItemDiscountPercentage, SPECIAL_RATE as specialRate, ALLOW_REFUND as allowRefund, DEFAULT_CONVERSION_ID as defaultConversionId, "
					+ "FINAL_CONVERSION_ID as finalConversionId, CONVERSION_APPLICABLE as conversionApplicable,PRICE_TYPE as priceType,PRICE_TYPE_DESC as priceTypeDesc,allow_change_selling as allowChangeSelling,"
					+ "rack as rack,shelf as shelf,box as box,kindOfMedicine as kindOfMedicine, CheckExpiry as CheckExpiry, TOTAL_STOCK as totalStock, ALLOW_FREE as allowFree, allowUnit as allowUnit, taxSlabId as taxSlabId")
			.append("\nFROM view_products").toString();

	/**
	 * Lists every non-aggregated column of the item queries. This is the same list that
	 * generateQuery writes inline after the where clause.
	 */
	private static final String ITEM_SEGMENT_GROUP = " GROUP BY ITEM_CODE,ITEM_NAME,ITEM_ALIAS,CATEGORY_ID,CATEGORY_NAME,"
			+ "PRODUCT_TYPE,MFR_NAME,MFR_CODE,EXPIRY_FORMAT,INCLUSIVE_TAX,TRADE_CONF,EAN_CODE,TAX_CODE,VERTICAL_TYPE,IMAGE_PATH,DECIMAL_POINT, COMPANY_CODE, DRUG_NAME, PACK, DESCRIPTION, ITEM_TYPE, ALLOW_RATE_EDIT, VALIDATE_MIN_SELLING_PRICE, MIH_SAL_CALC_GST_ON ,MIH_SAL_ABATEMENT , MIH_GST_VAT"
			+ ", MIH_HSN_CODE, MIH_TAX_EXEMPT, PREPARATION_STATUS, PARENT_ITEM_CODE, PARENT_ITEM_CONVERSION, CHILD_ITEM_CONVERSION "
			+ ",isOffer,offer1Fqty,offer1Pdisc,OFFER1RATE,offer1Qty,offer1perqtydisc,VOLUME, DISCOUNT_APPLICABLE , ITEM_DISC_PERCENTAGE , ITEM_DISC_AMOUNT , MAX_DISC_PERCENTAGE"
			+ ", SPECIAL_RATE, ALLOW_REFUND, DEFAULT_CONVERSION_ID, FINAL_CONVERSION_ID, CONVERSION_APPLICABLE,PRICE_TYPE,PRICE_TYPE_DESC,allow_change_selling,rack,shelf,box,kindOfMedicine,CheckExpiry,TOTAL_STOCK,ALLOW_FREE,allowUnit,taxSlabId";

	/**
	 * Same columns and aggregation as ITEM_SEGMENT_QUERY but reads view_product_counter.
	 * generateQuery uses it when the register is product-mapped.
	 */
	private static final String ITEM_SEGMENT_REG_QUERY = new StringBuilder()
			.append("SELECT "
					+ "ITEM_CODE id,ITEM_NAME name,ITEM_ALIAS aliasName,CATEGORY_ID CategoryId,CATEGORY_NAME categoryName,PRODUCT_TYPE productType,"
					+ "MFR_NAME brandName,MFR_CODE brandId,EXPIRY_FORMAT expiryFormat,INCLUSIVE_TAX isInclusiveTax,TRADE_CONF status,EAN_CODE eanCode,"
					+ "SUM(case when bal_Stock is null then 0 else bal_stock end) stock,MAX(SYNC_TS) syncTs,"
					+ "MAX(case when bal_stock <> 0 then MRP else HDR_MRP end) price,MAX(case when bal_stock <> 0 then MAX_RATE else HDR_MAX_RATE end) mrp,"
					+ "TAX_CODE taxId,VERTICAL_TYPE verticalType,IMAGE_PATH imageUrl,"
					+ "cast(DECIMAL_POINT as ").append(castOperation)
			.append(") decimalDigit, COMPANY_CODE companyCode, DRUG_NAME drugName, PACK pack, "
					+ "MAX(case when bal_stock <> 0 then COST else HDR_COST end) cost, MAX(case when bal_stock <> 0 then COSTWOT else HDR_COSTWOT end) costWithoutTax, DESCRIPTION description, ITEM_TYPE itemType, "
					+ "ALLOW_RATE_EDIT allowRateEdit, VALIDATE_MIN_SELLING_PRICE validateMinSellingPrice, MAX(case when bal_stock <> 0 then MIN_SELLING_PRICE else HDR_MIN_SELLING_PRICE end) minSellingPrice, "
					+ " MIH_SAL_CALC_GST_ON gstCalculationBasedOn,MIH_SAL_ABATEMENT salesAbatementPercentage,"
					+ "MIH_GST_VAT taxType,MIH_HSN_CODE hsnCode, MIH_TAX_EXEMPT as isGstExempted, "
					+ "PREPARATION_STATUS as preparationStatus, PARENT_ITEM_CODE as parentCode, PARENT_ITEM_CONVERSION as parentItemConversion, CHILD_ITEM_CONVERSION as childItemConversion, "
					+ "isoffer as isOffer,OFFER1FQTY offerFreeQty, OFFER1PDISC offerProdDisc  ,OFFER1QTY offerQty,OFFER1RATE offerRate,offer1perqtydisc OfferPerQtyDisc,"
					+ "VOLUME volume, DISCOUNT_APPLICABLE as discountApplicable, ITEM_DISC_PERCENTAGE as itemDiscountPercentage, ITEM_DISC_AMOUNT as itemDiscountAmount, "
					+ "MAX_DISC_PERCENTAGE as maxItemDiscountPercentage, SPECIAL_RATE as specialRate, ALLOW_REFUND as allowRefund, DEFAULT_CONVERSION_ID as defaultConversionId, "
					+ "FINAL_CONVERSION_ID as finalConversionId, CONVERSION_APPLICABLE as conversionApplicable,PRICE_TYPE as priceType,PRICE_TYPE_DESC as priceTypeDesc,allow_change_selling as allowChangeSelling,"
					+ "rack as rack,shelf as shelf,box as box,kindOfMedicine as kindOfMedicine, CheckExpiry as CheckExpiry, TOTAL_STOCK as totalStock, ALLOW_FREE as allowFree, allowUnit as allowUnit,taxSlabId as taxSlabId")
			.append("\nFROM view_product_counter").toString();

	/**
	 * Returns one row per batch grouping for the item bound to :itemId, and only batches with
	 * non-zero balance stock.
	 */
	private static final String SKU_DETAILS_QUERY = "SELECT ITEM_CODE itemId,max(ROW_ID) id,sum(BAL_STOCK) as stockQuantity,MRP price,MAX_RATE mrp,"
			+ "MAX(BATCH_NO) skuNo,BARCODE_VALUE barCode,-1 supplierId,'NA' supplierName, COST cost, COSTWOT costWithoutTax, MIN_SELLING_PRICE minSellingPrice, "
			+ "LOCATION_CODE locationId, LOCATION_NAME locationName,CATEGORY_ID1 as category1,CATEGORY_ID2 as category2,"
			+ "CATEGORY_ID3 as category3,CATEGORY_ID4 as category4,CATEGORY_ID5 as category5,CATEGORY_ID6 as category6,CATEGORY_ID7 as category7,CATEGORY_ID8 as category8,"
			+ "CATEGORY_ID9 as category9,CATEGORY_ID10 as category10,DIV_ID as divId ,COMP_ID as compId \n"
			+ "FROM view_product_details where ITEM_CODE  = :itemId and BAL_STOCK <> 0 ";

	/**
	 * Groups by every non-aggregated column of SKU_DETAILS_QUERY, so that max(ROW_ID),
	 * sum(BAL_STOCK) and MAX(BATCH_NO) collapse the remaining rows.
	 */
	private static final String SKU_DETAILS_GROUPBY = " Group by ITEM_CODE,MRP,MAX_RATE,BARCODE_VALUE, COST, COSTWOT, MIN_SELLING_PRICE,LOCATION_CODE,LOCATION_NAME,CATEGORY_ID1,"
			+ "CATEGORY_ID2,CATEGORY_ID3,CATEGORY_ID4,CATEGORY_ID5,CATEGORY_ID6,CATEGORY_ID7,CATEGORY_ID8,CATEGORY_ID9,CATEGORY_ID10,DIV_ID,COMP_ID ";

	/**
	 * getEancodeDetailsSegmentData appends the location condition to this text, and :itemId is
	 * bound per call.
	 */
	private static final String EANCODE_DETAILS_QUERY = "SELECT ITEM_CODE itemId,AUTO_ID id,EANCODE barcode,CONVERSION_NAME conversionName,"
			+ "RATE price,CONVERSION_RATE conversionPrice \n"
			+ "From view_product_eancode where ITEM_CODE = :itemId ";

	/**
	 * Function to load Main Segment
	 * 
	 * @param request
	 * @param connection
	 * @param searchCriteriaList
	 * @return
	 * @throws DataAccessException
	 * @throws ModelDefinitionException
	 * @throws SQLException
	 */
	public ResultSet getParentSegmentData(APIRequest request, Connection connection, List<Search> searchCriteriaList,
			String registerId, String locationId) throws DataAccessException, ModelDefinitionException, SQLException {
		try {

			// The register id fills the :id placeholder of PRODUCT_MAPPED.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", registerId);

			Map<String, Object> categoryMap = SalesCommonUtil.getResultSetDataMap(connection, PRODUCT_MAPPED, params);

			// When no register row comes back, the three fields are reset to their defaults so
			// values from an earlier call do not carry over into this query.
			if (categoryMap != null && !categoryMap.isEmpty()) {

				isProductMapped = Boolean.parseBoolean(categoryMap.get("isMapped").toString());

				// The register id is written into the condition as a quoted literal, not bound as
				// a parameter.
				registerCond = " COUNTER_CODE ='" + categoryMap.get("registerId") + "'";
				locationCode = categoryMap.get("locationCode").toString();

			} else {
				isProductMapped = false;
				registerCond = "";
				locationCode = "0";
			}

			// An explicit locationId replaces the location code read from the register.
			if (locationId != null) {
				locationCode = locationId;
			}

			NamedPreparedStatement namedPreparedStatement = null;

			// generateQuery and getWhereClause read isProductMapped and locationCode, which is why
			// the lookup above has to run first.
			String query = generateQuery(request.getResource(), searchCriteriaList, request.getFields(),
					request.getLimit(), request.getPage(), request.getOrderBy(), isProductMapped, locationCode);

			LOGGER.log(Level.INFO, "main segment query     : " + query);

			// The statement is created only on the first call. Later calls reuse it with new
			// parameter values, so the SQL text stays fixed by the criteria and state of that
			// first call.
			if (statementMap.get(ITEMS) == null) {
				namedPreparedStatement = new NamedPreparedStatement(connection, query);
				statementMap.put(ITEMS, namedPreparedStatement);
			}
			// The :key placeholders written by getWhereClause and getHavingClause are filled from
			// the same Search objects through prepareParams.
			return SalesCommonUtil.getResultSet(statementMap.get(ITEMS), prepareParams(searchCriteriaList));
		} catch (QueryGenerationException qge) {
			throw new SQLException("problem in query generation", qge);
		}
	}

	/**
	 * Function to construct parameter list
	 * 
	 * @param searchCriteriaList
	 * @return Map<String, Object>
	 */
	private static Map<String, Object> prepareParams(List<Search> searchCriteriaList) {
		// Maps each Search key to its value. If two criteria share a key, the later one wins, so
		// for keys "cat","cat" with values 1 and 2 only 2 is bound.
		Map<String, Object> params = new HashMap<String, Object>(searchCriteriaList.size());
		for (Search search : searchCriteriaList) {
			params.put(search.getKey(), search.getValue());
		}
		return params;
	}

	/**
	 * 
	 * Function to load parma sku details
	 * 
	 * @param connection
	 * @param itemId
	 * @param saveQueries
	 * @param isPriceUpdate
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getSkuDetailsSegmentData(Connection connection, int itemId, Map<String, String> saveQueries,
			Boolean isPriceUpdate) throws SQLException {
		// The SQL comes from three saveQueries entries (select, from clause, group by). The
		// DIV/COMP select and group additions are placed between them.
		Map<String, Object> params = new HashMap<String, Object>(1);
		String locationCond = "";
		String skewSelectClauseAppender = "";
		String skewGroupAppender = "";
		params.put(ITEM_ID, itemId);

		// With locationCode "12,15" the condition is " and location_code in (12,15)". Because it
		// begins with "and", the saved from-clause text has to end inside a WHERE.
		if (!"0".equalsIgnoreCase(locationCode)) {
			locationCond = " and location_code in (" + locationCode + ")";
		}

		NamedPreparedStatement namedPreparedStatement = null;
		if (statementMap.get(SKU_DETAILS) == null) {

			// For price updates the real DIV_ID and COMP_ID are selected and grouped. Otherwise
			// the constants 1 and 1 are selected, and constants need no GROUP BY entry. A null
			// isPriceUpdate throws NullPointerException on unboxing.
			if (isPriceUpdate) {
				skewSelectClauseAppender = " ,DIV_ID as divId ,COMP_ID as compId ";
				skewGroupAppender = " ,DIV_ID,COMP_ID ";
			} else {
				skewSelectClauseAppender = " ,1 divId,1 compId ";
				skewGroupAppender = "  ";
			}
			LOGGER.log(Level.INFO, "sku Details : Group Appender " + skewGroupAppender);

			namedPreparedStatement = new NamedPreparedStatement(connection,
					saveQueries.get("GET_SKU_DETALS") + " " + skewSelectClauseAppender + " "
							+ saveQueries.get("GET_SKU_DETALS_FROM_CLAUSE") + " " + locationCond + " "
							+ saveQueries.get("GET_GROUPBY_CONDITION") + " " + skewGroupAppender + " ");

			LOGGER.log(Level.INFO, "SKu :" + saveQueries.get("GET_SKU_DETALS") + " " + skewSelectClauseAppender + " "
					+ saveQueries.get("GET_SKU_DETALS_FROM_CLAUSE") + " " + locationCond + " "
					+ saveQueries.get("GET_GROUPBY_CONDITION") + " " + skewGroupAppender + " ");
			// Cached under SKU_DETAILS, so the location and price-update choices of the first call
			// stay in effect for later calls.
			statementMap.put(SKU_DETAILS, namedPreparedStatement);
		}
		return SalesCommonUtil.getResultSet(statementMap.get(SKU_DETAILS), params);
	}

	/**
	 * 
	 * Function to load params Eancode details
	 * 
	 * @param connection
	 * @param itemId
	 * @param saveQueries
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getEancodeDetailsSegmentData(Connection connection, int itemId, Map<String, String> saveQueries)
			throws SQLException {

		Map<String, Object> params = new HashMap<String, Object>(2);
		String locationCond = "";
		params.put(ITEM_ID, itemId);
		// The saved condition is followed directly by "(" + locationCode + ")", so it has to end
		// with something like "and location_code in". Unlike the SKU and ingredient loaders, a
		// location code of "0" is applied here as well.
		if (saveQueries.get("GET_EANCODE_CONDITION") != null) {
			locationCond = saveQueries.get("GET_EANCODE_CONDITION") + "(" + locationCode + ")";
		}
		LOGGER.log(Level.INFO, "location cond :::" + EANCODE_DETAILS_QUERY + locationCond);
		NamedPreparedStatement namedPreparedStatement = null;
		// The statement is built once. The location text logged above only affects the first
		// statement built.
		if (statementMap.get(EANCODE_DETAILS) == null) {
			namedPreparedStatement = new NamedPreparedStatement(connection, EANCODE_DETAILS_QUERY + locationCond);
			statementMap.put(EANCODE_DETAILS, namedPreparedStatement);
		}
		return SalesCommonUtil.getResultSet(statementMap.get(EANCODE_DETAILS), params);
	}

	/**
	 * Returns null when saveQueries has no GET_INGREDIENT_DETAILS entry, so callers have to allow
	 * for a null result set.
	 */
	public ResultSet getIngredientsSegmentData(Connection connection, int itemId,
			Map<String, String> saveQueries) throws SQLException {

		ResultSet resultSet = null;

		if (saveQueries.get("GET_INGREDIENT_DETAILS") != null) {
			Map<String, Object> params = new HashMap<String, Object>(1);
			String locationCond = "";

			params.put(ITEM_ID, itemId);

			// "0" skips the location filter. Otherwise the filter is appended to the saved
			// ingredient query.
			if (!"0".equalsIgnoreCase(locationCode)) {
				locationCond = " and location_code in (" + locationCode + ")";
			}

			NamedPreparedStatement namedPreparedStatement = null;

			if (statementMap.get(INGREDIENTS) == null) {
				namedPreparedStatement = new NamedPreparedStatement(connection,
						saveQueries.get("GET_INGREDIENT_DETAILS") + locationCond);
				statementMap.put(INGREDIENTS, namedPreparedStatement);
			}
			resultSet = SalesCommonUtil.getResultSet(statementMap.get(INGREDIENTS), params);
		}
		return resultSet;
	}
	
	
	/**
	 * An empty or null name yields "". Otherwise the name comes back wrapped in BACK_QUOTE, so
	 * "ITEM_CODE" stays "ITEM_CODE".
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
	 * Generates where clause based on the search criteria
	 * 
	 * @param searchCriteriaList
	 * @return
	 */
	private String getWhereClause(List<Search> searchCriteriaList) {

		// whereList is joined with AND. orWhereList holds CATEGORY_ID criteria tagged OR and is
		// joined with OR inside parentheses.
		StringBuilder whereClause = new StringBuilder(DEFAULT_SB_SIZE);
		List<String> whereList = new ArrayList<String>(10);
		List<String> orWhereList = new ArrayList<String>(10);

		if (searchCriteriaList != null && !searchCriteriaList.isEmpty()) {
			for (Search search : searchCriteriaList) {
				// Columns containing SYNC_TS or BAL_STOCK are aggregated per item, so they are
				// left out here and become HAVING terms in getHavingClause. CATEGORY_ID criteria
				// are routed by their AND/OR tag.
				if (!(search.getColumnName().contains("SYNC_TS") || search.getColumnName().contains("BAL_STOCK")
						|| search.getColumnName().contains("CATEGORY_ID"))) {
					// Builds table.column, then the operator, then :key. For example, table
					// view_products, column ITEM_CODE, operator "=" and key "id" give
					// "view_products.ITEM_CODE=:id".
					whereList.add(toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName())
							+ search.getOperator() + COLON + search.getKey());
				} else {

					if (search.getColumnName().contains("CATEGORY_ID")) {

						if (search.getAndOrOperator().equalsIgnoreCase("OR")) {

							orWhereList.add(toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName())
									+ search.getOperator() + COLON + search.getKey());
						} else {
							whereList.add(toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName())
									+ search.getOperator() + COLON + search.getKey());
						}
					}
				}
			}
		}

		if (whereList.size() > 0) {
			whereClause.append(WHERE).append(StringUtils.join(whereList.toArray(), AND)).toString();
		}

		// The OR group is written only when it has at least two entries, so a single OR-tagged
		// category criterion adds no condition.
		if (!orWhereList.isEmpty() && orWhereList.size() > 1) {
			if (!whereList.isEmpty()) {
				// The parentheses keep the OR terms together after the ANDed terms, as in "WHERE
				// a=:a AND (c1=:c1 OR c2=:c2)".
				whereClause.append(" AND  (" + StringUtils.join(orWhereList.toArray(), OR) + ") ").toString();
			} else {
				whereClause.append(WHERE + "(" + StringUtils.join(orWhereList.toArray(), OR) + ") ").toString();
			}
		}

		// Each appended condition picks "and" or "where" by checking whether the builder is still
		// empty, so this order of steps decides which one opens the clause.
		if (isProductMapped) {
			whereClause.append(getRegisterCond(whereClause));
		}

		if (!"0".equalsIgnoreCase(locationCode)) {
			whereClause.append(getLocationCond(whereClause));
		}

		// Non-matrix queries keep only PRODUCT_TYPE 1 and 2. Matrix queries skip this and instead
		// let PRODUCT_TYPE 4 pass the location filter.
		if (!isMatrix) {
			whereClause.append(getProductTypeCond(whereClause));
		}

		// The assembly condition text comes from saveQueries and is applied only to non-assembly
		// queries, and only when that entry exists.
		if (!isAssembly && saveQueries.get("GET_ASSEMBLY_CONDITION") != null) {
			whereClause.append(getAssemblyCond(whereClause));
		}

		return whereClause.toString();
	}

	/**
	 * The builder holds text only if an earlier step already wrote a WHERE, so that check chooses
	 * between "and" and "Where".
	 */
	private String getRegisterCond(StringBuilder whereClause) {

		String registerValue = "";

		if (whereClause.length() > 0) {
			registerValue = " and " + registerCond;
		} else {
			registerValue = " Where " + registerCond;
		}
		return registerValue;
	}

	/**
	 * With locationCode "3", matrix mode and an existing WHERE, this returns " and (location_code
	 * in (3) or  PRODUCT_TYPE=4 ) ".
	 */
	private String getLocationCond(StringBuilder whereClause) {

		String locationValue = "";

		if (whereClause.length() > 0) {
			locationValue = (!isMatrix) ? " and location_code in (" + locationCode + ") "
					: " and (location_code in (" + locationCode + ")" + " or  PRODUCT_TYPE=4 ) ";
		} else {
			locationValue = (!isMatrix) ? " where location_code in (" + locationCode + ") "
					: " where (location_code in (" + locationCode + ")" + " or  PRODUCT_TYPE=4 ) ";
		}
		return locationValue;
	}

	/**
	 * Static because it depends only on whether the builder is empty. The product types 1 and 2
	 * are fixed.
	 */
	private static String getProductTypeCond(StringBuilder whereClause) {

		String typeValue = "";

		if (whereClause.length() > 0) {
			typeValue = " and PRODUCT_TYPE in (1,2) ";
		} else {
			typeValue = " Where PRODUCT_TYPE in (1,2) ";
		}
		return typeValue;
	}

	/**
	 * Wraps the saved GET_ASSEMBLY_CONDITION text with "and" or "Where", depending on whether the
	 * builder is empty.
	 */
	private String getAssemblyCond(StringBuilder whereClause) {

		String typeValue = "";

		if (whereClause.length() > 0) {
			typeValue = " and " + saveQueries.get("GET_ASSEMBLY_CONDITION") + " ";
		} else {
			typeValue = " Where " + saveQueries.get("GET_ASSEMBLY_CONDITION") + " ";
		}
		return typeValue;
	}

	/**
	 * Turns SYNC_TS and BAL_STOCK criteria into aggregate tests, because the queries group per
	 * item. For example, two criteria give " HAVING MAX(SYNC_TS) >:ts AND  sum(BAL_STOCK) >:stk".
	 * No matching criteria gives "".
	 */
	private static String getHavingClause(List<Search> searchCriteriaList) {

		StringBuilder havingClause = new StringBuilder(DEFAULT_SB_SIZE);
		List<String> havingList = new ArrayList<String>(10);

		if (searchCriteriaList != null && !searchCriteriaList.isEmpty()) {

			for (Search search : searchCriteriaList) {

				LOGGER.log(Level.INFO, "search.getColumnName()   : " + search.getColumnName());

				if (search.getColumnName().contains("SYNC_TS")) {
					havingList.add(" MAX(SYNC_TS) " + search.getOperator() + COLON + search.getKey());
				} else if (search.getColumnName().contains("BAL_STOCK")) {
					havingList.add(" sum(BAL_STOCK) " + search.getOperator() + COLON + search.getKey());
				}

			}

			if (havingList.size() > 0) {
				return havingClause.append(" HAVING").append(StringUtils.join(havingList.toArray(), AND)).toString();
			} else {
				return havingClause.toString();
			}
		} else {
			return havingClause.toString();
		}
	}

	/**
	 * Generates the query based on the API request and the relational model
	 * 
	 * @param resource
	 * @param searchCriteriaList
	 * @param fields
	 * @param limit
	 * @param page
	 * @param orderBy
	 * @return
	 * @throws ModelDefinitionException
	 * @throws SQLException
	 * @throws QueryGenerationException
	 */
	private String generateQuery(Resource resource, List<Search> searchCriteriaList, String[] fields,
			int limit, int page, String orderBy, boolean isProductMapped, String locationCode)
					throws ModelDefinitionException, SQLException, QueryGenerationException {

		// Both database branches follow the same steps: a fixed item query when fields is null,
		// otherwise a query built from the segment, then paging when limit is positive.
		StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
		StringBuilder result = new StringBuilder(DEFAULT_SB_SIZE * 5);

		boolean isFieldsNull = (fields == null);

		if (isMySQL) {
			// This changes the request's root segment so that getColumnName and getOrderByFields
			// qualify attributes that have no table of their own with the chosen view.
			resource.getRootSegment().setTableName(isProductMapped ? "view_product_counter" : "view_products");

			if (isFieldsNull) {
				// The where clause sits between FROM and GROUP BY, and the having clause follows
				// the GROUP BY list.
				query.append((isProductMapped ? ITEM_SEGMENT_REG_QUERY : ITEM_SEGMENT_QUERY) + getWhereClause(searchCriteriaList)
						+ " GROUP BY ITEM_CODE,ITEM_NAME,ITEM_ALIAS,CATEGORY_ID,CATEGORY_NAME,"
						+ "PRODUCT_TYPE,MFR_NAME,MFR_CODE,EXPIRY_FORMAT,INCLUSIVE_TAX,TRADE_CONF,EAN_CODE,TAX_CODE,VERTICAL_TYPE,IMAGE_PATH,DECIMAL_POINT, COMPANY_CODE, DRUG_NAME, PACK, DESCRIPTION, ITEM_TYPE, ALLOW_RATE_EDIT, VALIDATE_MIN_SELLING_PRICE, MIH_SAL_CALC_GST_ON ,MIH_SAL_ABATEMENT , MIH_GST_VAT"
						+ ", MIH_HSN_CODE, MIH_TAX_EXEMPT, PREPARATION_STATUS, PARENT_ITEM_CODE, PARENT_ITEM_CONVERSION, CHILD_ITEM_CONVERSION "
						+ ",isOffer,offer1Fqty,offer1Pdisc,OFFER1RATE,offer1Qty,offer1perqtydisc,VOLUME, DISCOUNT_APPLICABLE , ITEM_DISC_PERCENTAGE , ITEM_DISC_AMOUNT , MAX_DISC_PERCENTAGE"
						+ ", SPECIAL_RATE, ALLOW_REFUND, DEFAULT_CONVERSION_ID, FINAL_CONVERSION_ID, CONVERSION_APPLICABLE,PRICE_TYPE,PRICE_TYPE_DESC,allow_change_selling,rack,shelf,box,kindOfMedicine,CheckExpiry,TOTAL_STOCK,ALLOW_FREE,allowUnit,taxSlabId"
						+ getHavingClause(searchCriteriaList));
			} else {
				// Calls the Segment overload, which builds the select and group-by lists from the
				// requested fields.
				query.append(generateQuery(resource.getRootSegment(), searchCriteriaList, fields, isProductMapped,
						locationCode));
			}
			// When limit is zero or negative, the query is returned without ORDER BY or paging, so
			// orderBy is ignored.
			result.append(limit > 0
					? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit)
							: query.toString());

		} else {

			// Apart from the table choice being written in two branches, this builds the same text
			// as the MySQL branch. The database-specific part is the paging in
			// getOrderAndLimitClause.
			if (isFieldsNull) {

				if (!isProductMapped) {
					resource.getRootSegment().setTableName("view_products");
					query.append(ITEM_SEGMENT_QUERY + getWhereClause(searchCriteriaList) + " GROUP BY ITEM_CODE,"
							+ "ITEM_NAME,ITEM_ALIAS,CATEGORY_ID,CATEGORY_NAME,PRODUCT_TYPE,MFR_NAME,MFR_CODE,"
							+ "EXPIRY_FORMAT,INCLUSIVE_TAX,TRADE_CONF,EAN_CODE,TAX_CODE,VERTICAL_TYPE,IMAGE_PATH,DECIMAL_POINT, "
							+ "COMPANY_CODE, DRUG_NAME, PACK, DESCRIPTION, ITEM_TYPE, ALLOW_RATE_EDIT, VALIDATE_MIN_SELLING_PRICE, MIH_SAL_CALC_GST_ON ,MIH_SAL_ABATEMENT ,"
							+ " MIH_GST_VAT"
							+ ", MIH_HSN_CODE, MIH_TAX_EXEMPT, PREPARATION_STATUS, PARENT_ITEM_CODE, PARENT_ITEM_CONVERSION, CHILD_ITEM_CONVERSION "
							+ ",isOffer,offer1Fqty,offer1Pdisc,OFFER1RATE,offer1Qty,offer1perqtydisc,VOLUME, DISCOUNT_APPLICABLE , ITEM_DISC_PERCENTAGE , ITEM_DISC_AMOUNT , MAX_DISC_PERCENTAGE"
							+ ", SPECIAL_RATE, ALLOW_REFUND, DEFAULT_CONVERSION_ID, FINAL_CONVERSION_ID, CONVERSION_APPLICABLE,PRICE_TYPE,PRICE_TYPE_DESC,allow_change_selling,rack,shelf,box,kindOfMedicine,CheckExpiry,TOTAL_STOCK,ALLOW_FREE,allowUnit,taxSlabId"
							+ getHavingClause(searchCriteriaList));
				} else {
					resource.getRootSegment().setTableName("view_product_counter");
					query.append(ITEM_SEGMENT_REG_QUERY + getWhereClause(searchCriteriaList) + " GROUP BY ITEM_CODE,"
							+ "ITEM_NAME,ITEM_ALIAS,CATEGORY_ID,CATEGORY_NAME,PRODUCT_TYPE,MFR_NAME,MFR_CODE,"
							+ "EXPIRY_FORMAT,INCLUSIVE_TAX,TRADE_CONF,EAN_CODE,TAX_CODE,VERTICAL_TYPE,IMAGE_PATH,DECIMAL_POINT, "
							+ "COMPANY_CODE, DRUG_NAME, PACK, DESCRIPTION, ITEM_TYPE, ALLOW_RATE_EDIT, VALIDATE_MIN_SELLING_PRICE, MIH_SAL_CALC_GST_ON ,MIH_SAL_ABATEMENT ,"
							+ " MIH_GST_VAT"
							+ ", MIH_HSN_CODE, MIH_TAX_EXEMPT, PREPARATION_STATUS, PARENT_ITEM_CODE, PARENT_ITEM_CONVERSION, CHILD_ITEM_CONVERSION "
							+ ",isOffer,offer1Fqty,offer1Pdisc,OFFER1RATE,offer1Qty,offer1perqtydisc,VOLUME, DISCOUNT_APPLICABLE , ITEM_DISC_PERCENTAGE , ITEM_DISC_AMOUNT , MAX_DISC_PERCENTAGE"
							+ ", SPECIAL_RATE, ALLOW_REFUND, DEFAULT_CONVERSION_ID, FINAL_CONVERSION_ID, CONVERSION_APPLICABLE,PRICE_TYPE,PRICE_TYPE_DESC,allow_change_selling,rack,shelf,box,kindOfMedicine,CheckExpiry,TOTAL_STOCK,ALLOW_FREE,allowUnit,taxSlabId"
							+ getHavingClause(searchCriteriaList));
				}
			} else {
				query.append(generateQuery(resource.getRootSegment(), searchCriteriaList, fields, isProductMapped,
						locationCode));
			}
			result.append(limit > 0
					? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit)
							: query.toString());
		}
		return result.toString();
	}

	/**
	 * A location code of "0" yields a LEFT join, and any other value yields an INNER join.
	 */
	private static String getJoin(String locationCode) {
		String sJoin = " INNER ";
		if ("0".equalsIgnoreCase(locationCode)) {
			sJoin = " LEFT ";
		}
		return sJoin;
	}

	private String generateQuery(Segment segment, List<Search> searchCriteriaList, String[] fields,
			boolean isProductMapped, String locationCode) throws ModelDefinitionException, SQLException {

		// The names are copied into an ArrayList because the list from Arrays.asList has a fixed
		// size, and adding id to it would throw UnsupportedOperationException.
		String[] fieldsToShow = segment.getAttributeNamesToShow(fields);

		List fieldsToShowList = Arrays.asList(fieldsToShow);

		List<String> fieldsToShowLists = new ArrayList<String>();

		for (Object s : fieldsToShowList) {

			fieldsToShowLists.add((String) s);
		}
		// id is always selected. It is also the default ROW_NUMBER order on databases other than
		// MySQL.
		if (!fieldsToShowLists.contains(ID)) {
			fieldsToShowLists.add(ID);
		}

		fieldsToShow = fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);

		LOGGER.log(Level.INFO, "fieldsToShow   : " + StringUtils.join(fieldsToShow, ","));

		StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);

		try {
			// The select list uses aliases and aggregate expressions for stock, syncTS, price and
			// mrp, through the four-argument getColumnName.
			query.append(SELECT).append(getFields(segment, fieldsToShow, true));

			if (!isProductMapped) {

				query.append(FROM).append("view_products ");
			} else {
				query.append(FROM).append("view_product_counter ");
			}

			query.append(getWhereClause(searchCriteriaList));

			// Aggregated fields are removed before the GROUP BY is built, because grouping by an
			// aggregate is invalid. For example, fields [name, stock] select name, SUM(..) AS
			// stock, id and group by name, id.
			if (fieldsToShowLists.contains(STOCK) || fieldsToShowLists.contains(SYNC_TS)) {
				fieldsToShowLists.remove(STOCK);
				fieldsToShowLists.remove(SYNC_TS);
			}

			if (fieldsToShowLists.contains(PRICE) || fieldsToShowLists.contains(MRP)) {
				fieldsToShowLists.remove(PRICE);
				fieldsToShowLists.remove(MRP);
			}
			fieldsToShow = fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);

			// The group-by list uses plain column names without aliases, so isAliasReq is false
			// here.
			query.append(" GROUP BY " + getFields(segment, fieldsToShow, false) + getHavingClause(searchCriteriaList));

		} catch (QueryGenerationException qge) {
			throw new SQLException("problem in query generation", qge);
		}

		return query.toString();
	}

	private static String getFields(Segment segment, String[] fields, boolean isAliasReq)
			throws QueryGenerationException {

		// An empty attribute list fails fast instead of producing an empty column list.
		if (segment.getAttributes() == null || segment.getAttributes().isEmpty()) {
			throw new QueryGenerationException("Null or empty attribute list passed to getFields method");
		}
		String[] columns = filterColumns(segment, fields, isAliasReq);
		return StringUtils.join(columns, COMMA);
	}

	private static String[] filterColumns(Segment segment, String[] fields, boolean isAliasReq)
			throws QueryGenerationException {

		// association names among the fields yield no column, so the column
		// count can be smaller than the field count; hence an ArrayList
		List<String> columns = new ArrayList<String>(10);

		for (String field : fields) {
			Attribute attr = segment.getAttributeByName(field);
			if (attr != null) {
				columns.add(isAliasReq
						? getColumnName(segment.getTableName(), attr.getTableName(), attr.getColumnName(),
								attr.getName())
								: getColumnName(segment.getTableName(), attr.getTableName(), attr.getColumnName()));
			} else if (!segment.isAssociationName(field)) {
				// Association names are skipped without adding a column. Any other unknown field
				// stops query generation.
				throw new QueryGenerationException("Attribute / Association not found for field : " + field);
			}
		}
		return columns.toArray(new String[columns.size()]);
	}

	private static String getColumnName(String segmentTableName, String attrTableName, String attrColumnName,
			String attrName) {

		// Names are matched case-insensitively. stock becomes SUM(table.column) AS stock, and
		// syncTS, price and mrp use fixed expressions whatever column they are mapped to.
		if (attrName.equalsIgnoreCase("stock")) {
			return new StringBuilder().append("SUM(")
					.append(toDBName(
							(StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName) + DOT + attrColumnName))
					.append(')').append(AS).append(attrName).toString();
		} else if (attrName.equalsIgnoreCase("syncTS")) {
			return new StringBuilder().append("MAX(SYNC_TS) ").append(" AS ").append(attrName).toString();
		} else if (attrName.equalsIgnoreCase("price")) {
			return new StringBuilder().append("MAX(case when bal_stock <> 0 then MRP else HDR_MRP end) ").append(" AS ")
					.append(attrName).toString();
		} else if (attrName.equalsIgnoreCase("mrp")) {
			return new StringBuilder().append("MAX(case when bal_stock <> 0 then MAX_RATE else HDR_MAX_RATE end) ")
					.append(" AS ").append(attrName).toString();
		}

		// A column with no table of its own uses the segment's table. For example, table "" with
		// segment view_products and column ITEM_NAME for name gives "view_products.ITEM_NAME AS
		// name".
		return toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName) + DOT + attrColumnName)
				+ AS + attrName;
	}

	private static String getOrderAndLimitClause(Segment segment, String query, String orderBy, int page, int limit)
			throws QueryGenerationException, SQLException {

		StringBuilder retQuery = new StringBuilder(DEFAULT_SB_SIZE);
		// Page 3 with limit 10 gives a start of 20 and an end of 31. RN > 20 and RN < 31 then
		// keeps rows 21 to 30, ten rows.
		int startPosition = getStartPosition(page, limit);
		int endPosition = startPosition + limit + 1;

		if (isMySQL) {
			// MySQL appends ORDER BY, if given, and then "LIMIT start, count".
			retQuery.append(query).append(getOrderByClause(segment, orderBy)).append(getLimitClause(page, limit));
		} else {
			// ROW_NUMBER() requires an ORDER BY, so id is used when none is requested.
			String requiredOrder = StringUtils.isEmpty(orderBy) ? ID : orderBy;

			retQuery.append(SELECT).append(STAR).append(FROM).append(L_PARENTHESIS).append(SELECT)
			.append(ROW_NUMBER).append(OVER).append(L_PARENTHESIS).append(ORDER_BY)
			.append(getOrderByFields(segment, requiredOrder)).append(R_PARENTHESIS).append(AS).append(ROW_NUMBER_ALIAS)
			.append(COMMA);

			// Every query reaching here begins with "SELECT ". Removing the first one lets the
			// original columns follow RN inside the inner select, giving SELECT * FROM (SELECT
			// ROW_NUMBER() OVER (ORDER BY ..) AS RN, ..) QR WHERE RN > s AND RN < e ORDER BY RN.
			String qry = query.replaceFirst(SELECT, "");
			retQuery.append(qry).append(R_PARENTHESIS).append(QUERY_RESULT).append(WHERE).append(ROW_NUMBER_ALIAS)
			.append(GREATER_THAN).append(startPosition).append(AND).append(ROW_NUMBER_ALIAS).append(LESSER_THAN)
			.append(endPosition).append(ORDER_BY).append(ROW_NUMBER_ALIAS);
		}

		return retQuery.toString();
	}

	private static String getOrderByClause(Segment segment, String orderBy) throws SQLException {

		StringBuilder orderClause = new StringBuilder(DEFAULT_SB_SIZE);
		// An empty orderBy adds nothing, which leaves the MySQL row order to the database.
		if (!StringUtils.isEmpty(orderBy)) {
			orderClause.append(ORDER_BY).append(getOrderByFields(segment, orderBy));
		}
		return orderClause.toString();
	}

	private static int getStartPosition(int page, int limit) {

		// Pages 0 and 1 both start at 0. Page 4 with limit 25 starts at 75.
		return (page < 2) ? 0 : (page - 1) * limit;
	}

	private static String getOrderByFields(Segment segment, String orderBy) throws SQLException {

		StringBuilder orderByClause = new StringBuilder(DEFAULT_SB_SIZE);
		List<String> orderColumns = new ArrayList<String>();
		try {
			if (!StringUtils.isEmpty(orderBy)) {
				// Order.getOrder splits the request string into field names and an order type. The
				// fields are mapped to unaliased columns, and the type follows them after a space.
				Order order = Order.getOrder(orderBy);
				Attribute[] attributes = segment.getAttributesByName(order.getFields(), false);
				if (attributes != null && attributes.length > 0) {
					for (Attribute attribute : attributes) {
						orderColumns.add(
								getColumnName(segment.getTableName(), attribute.getTableName(), attribute.getColumnName()));
					}
					orderByClause.append(StringUtils.join(orderColumns.toArray(), COMMA));
					if (!StringUtils.isEmpty(order.getOrderType())) {
						orderByClause.append(SINGLE_SPACE).append(order.getOrderType());
					}
				}
			}
		} catch (ModelDefinitionException mex) {
			// A model lookup failure is passed on as SQLException so that callers handle a single
			// exception type.
			throw new SQLException("Unable to get attributes by names ", mex);
		}
		return orderByClause.toString();
	}

	/**
	 * Gives the qualified column without alias or aggregate, as used in ORDER BY and GROUP BY
	 * lists.
	 */
	private static String getColumnName(String segmentTableName, String attrTableName, String attrColumnName) {

		return toDBName(
				(StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName) + DOT + attrColumnName);
	}

	/**
	 * Unlike the segment loaders, this builds a new statement on every call and closes both it and
	 * the result set in finally. The result is 0 when no row comes back.
	 */
	public int getCount(List<Search> searchParams, Segment segment, Connection connection)
			throws DataAccessException {
		NamedPreparedStatement countStatement = null;
		ResultSet countRs = null;
		int count = 0;

		try {
			String countQuery = getCountQuery(segment, searchParams);
			countStatement = new NamedPreparedStatement(connection, countQuery);
			countRs = DBUtils.executeQuery(countStatement, searchParams);
			if (countRs.next()) {
				count = countRs.getInt(ROW_COUNT);
			}
		} catch (QueryGenerationException qex) {
			throw new DataAccessException("Get count Query generation Failed for segment " + segment.getName(), qex);
		} catch (SQLException sx) {
			throw new DataAccessException("Exception occurred while generating executing get count query",
					DBUtils.getAPIErrorCode(sx), sx);
		} finally {
			DBUtils.closeResultSet(countRs);
			DBUtils.closeStatement(countStatement);
		}
		return count;
	}

	public String getCountQuery(Segment segment, List<Search> searchCriteriaList)
			throws QueryGenerationException {
		if (segment == null) {
			throw new QueryGenerationException("Found null segment to for generating count queries ");
		}
		StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
		// Counts item groups, not raw rows. The inner query groups by ITEM_CODE with the same
		// where and having clauses, so three matching batches of one item count as 1.
		query.append(SELECT).append(COUNT).append(AS).append(ROW_COUNT);

		// Reads the isProductMapped field, so the count uses the view chosen by the last
		// getParentSegmentData call.
		if (!isProductMapped) {
			query.append(" From (Select ITEM_CODE FROM view_products ");
		} else {
			query.append(" From (Select ITEM_CODE FROM view_product_counter ");
		}
		query.append(getWhereClause(searchCriteriaList));
		query.append(" group by ITEM_CODE " + getHavingClause(searchCriteriaList) + ") cnt ");

		return query.toString();
	}

	public static int getTotalPages(int totalRecords, int limit) {

		// 45 records with limit 10 give 4.5, rounded up to 5. With limit 0 the double division
		// yields Infinity, which casts to Integer.MAX_VALUE, or NaN when records are also 0, which
		// casts to 0.
		double totalPages = (totalRecords + 0.0) / (limit + 0.0);
		return (int) Math.ceil(totalPages);
	}

	private static String getLimitClause(int page, int limit) {

		StringBuilder limitQuery = new StringBuilder(DEFAULT_SB_SIZE);
		int startLimit = getStartPosition(page, limit);
		if (limit > 0) {
			// Uses MySQL's "LIMIT offset, count" form, so page 2 with limit 10 gives " LIMIT 10,
			// 10 ". A limit of zero or less gives "".
			limitQuery.append(LIMIT).append(startLimit).append(COMMA).append(limit).append(SINGLE_SPACE);
		}
		return limitQuery.toString();
	}

	/**
	 * Returns the live cache map, so changes made by a caller affect which statements later calls
	 * reuse.
	 */
	public Map<String, NamedPreparedStatement> getStatementMap() {
		return this.statementMap;
	}

	public ResultSet getSerialNoDetailsSegmentData(Connection connection, int itemId,
			Map<String, String> saveQueries) throws SQLException {

		ResultSet resultSet = null;

		// Returns null when no GET_SERIAL_DETAILS entry exists. Otherwise it follows the same
		// location and caching rules as the ingredient loader.
		if (saveQueries.get("GET_SERIAL_DETAILS") != null) {
			Map<String, Object> params = new HashMap<String, Object>(1);
			String locationCond = "";

			params.put(ITEM_ID, itemId);

			if (!"0".equalsIgnoreCase(locationCode)) {
				locationCond = " and location_code in (" + locationCode + ")";
			}

			NamedPreparedStatement namedPreparedStatement = null;

			if (statementMap.get(SERIAL_NUMBER_DETAILS) == null) {
				namedPreparedStatement = new NamedPreparedStatement(connection,
						saveQueries.get("GET_SERIAL_DETAILS") + locationCond);
				statementMap.put(SERIAL_NUMBER_DETAILS, namedPreparedStatement);
			}
			resultSet = SalesCommonUtil.getResultSet(statementMap.get(SERIAL_NUMBER_DETAILS), params);
		}
		return resultSet;
	}
}
