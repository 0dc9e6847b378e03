/*
 * Builds SQL Server item-listing SQL from fixed templates, either with per-location figures or
 * with figures summed over all locations. setVersion must be called before the other methods. A
 * version of v1 (any case) uses the base views and columns; any other version appends extra unit
 * and reorder columns and becomes a suffix on the view names. getQuery, getCountQuery and
 * getGroupBy return fragments rather than full statements, and getQuery's column list and
 * getGroupBy's list must come from the same version to stay in step.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMSSQL implements QueryGenInterface {

	
	private static final Logger LOGGER = Logger.getLogger("QueryMSSQL");
	/**
	 * Set by setVersion and read by each query builder to choose between the v1 form and the
	 * extended form.
	 */
	private String version="";
	/**
	 * Scratch values that getQuery and getCountQuery overwrite on each call; they carry nothing
	 * from one call to the next.
	 */
	private String newFields = "";
	private String viewVersion="";
		/**
		 * Second half of the per-location select. The first %s takes the extra version columns and
		 * the next two take the view suffix inside bracket quotes. Its two ? markers are the
		 * location for purchasePrice and the location in the join condition, which also keeps rows
		 * that have no location.
		 */
		private String SEL_ITEMS2=" b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,"
			+ "b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.length as length, b.breadth as breadth, b.height as height, b.weight as weight, "
			+ "b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId,b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.freeQty as freeQty,"
			+ " max(case when b.locationId = ? then isnull(purchasePrice,0) else b.purchasePrice end) as purchasePrice,"
			+ " b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended, b.food_type as foodType, b.taxid as taxId, "
			+ "b.rack as rack, b.shelf as shelf, b.imgurl as imageUrl,"
			+ " b.box as box %s from [vuItemMaster%s] a right join [vuOrderItemList%s] b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";

	/**
	 * First half of the per-location select, with no leading select keyword. It has five ?
	 * markers, all the location id: one is echoed back as locationId, and four pick the location's
	 * own mrp, stock, buffer stock and sale price. On other location rows, mrp and sale price fall
	 * back to the item-master values under max, while stock adds 0.
	 */
	private String SEL_ITEMS1=" b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp,? as locationId,nullif(b.shortName,' ') as shortName, "
			+ "nullif(b.description,' ') as description, nullif(b.detailedDescription,' ') as detailedDescription, "
			+ "nullif(b.supplierName,' ') as supplierName, sum(isnull(b.weightGrams,0)) as weightGrams,"
			+ "max(case when b.locationId = ? then isnull(mrp,0) else b.itemMastMRP end) as mrp,"
			+ " sum(case when b.locationId = ? then isnull(stock,0) else 0 end) as stock,"
			+ "sum(case when b.locationId = ? then isnull(bufferStock,0) else 0 end) as bufferStock,"
			+ " max(case when b.locationId = ? then isnull(saleprice,0) else b.itemMastSalePrice end) as salePrice,"
			+ " isnull(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,"
			+ "nullif(b.Manufacturer,' ') as manufacturer, ";

	/**
	 * The joined template binds seven ? values in order, all the same location id: five from
	 * SEL_ITEMS1, then two from SEL_ITEMS2.
	 */
	private String SEL_ITEMS = SEL_ITEMS1+SEL_ITEMS2;


	/**
	 * Second half of the all-locations select; it has no ? markers. purchasePrice uses the same
	 * zero-fallback rule as mrp and salePrice.
	 */
	private String SEL_SUM_ITEMS2=" b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,"
			+ "b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline, b.length as length, b.breadth as breadth,"
			+ " b.height as height, b.weight as weight, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, "
			+ "b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.FreeQty as freeQty,"
			+ " case when max(isnull(purchasePrice,0)) = 0 then max(isnull(b.purchasePrice,0)) else max(purchasePrice) end as purchasePrice ,"
			+ " b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended, "
			+ "b.food_type as foodType,b.taxid as taxId, b.rack as rack, b.shelf as shelf, b.imgurl as imageUrl,"
			+ " b.box as box"
			+ " %s from [vuItemMaster%s] a right join [vuOrderItemList%s] b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";

	/**
	 * Reports locationId as 0 and sums stock and buffer stock over every location row. mrp and
	 * salePrice take the highest location value, and only when that is 0 fall back to the highest
	 * item-master value. For example, location mrps of 0 and 40 give 40, while 0 and 0 give the
	 * master mrp. Text holding a single space comes back as null.
	 */
	private String SEL_SUM_ITEMS1="b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp, 0 as locationId,nullif(b.shortName,' ') as shortName, "
			+ "nullif(b.description,' ') as description, nullif(b.detailedDescription,' ') as detailedDescription, "
			+ "nullif(b.supplierName,' ') as supplierName, isnull(sum(b.weightGrams),0) as weightGrams,"
			+ "case when max(isnull(mrp,0)) = 0 then max(isnull(b.itemMastMRP,0)) else max(mrp) end as mrp,"
			+ " sum(isnull(stock,0)) as stock, sum(isnull(bufferStock,0)) as bufferStock, "
			+ "case when max(isnull(salePrice,0)) = 0 then max(isnull(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice, "
			+ "b.taxpercentage as taxPercentage , b.itemReferenceCode,nullif(b.Manufacturer,' ') as manufacturer,";
	
	private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1+SEL_SUM_ITEMS2;

/**
 * Counts distinct item ids in a derived table that is opened but not closed, so the caller must
 * add its filters, the closing parenthesis and an alias.
 */
private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct b.itemId from [vuItemMaster%s] a right join [vuOrderItemList%s] b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * Count for the all-locations listing; unlike the per-location count, its join matches on
	 * itemReferenceCode only.
	 */
	private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId from [vuItemMaster%s] a right join [vuOrderItemList%s] b on a.itemReferenceCode = b.itemReferenceCode ";


	/**
	 * Lists the plain selected columns. The %s receives the same extra columns that getQuery adds
	 * for non-v1 versions, so they are grouped too. Aggregated values such as mrp, stock and
	 * purchasePrice are left out.
	 */
	private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, "
	+  "b.shortName, b.description, b.detailedDescription, b.Cat1,b.Cat2,b.Cat3,"
	+  "b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10,b.appliesOnline,"
	+  "b.length, b.breadth, b.height, b.weight, b.taxPercentage, b.itemProductType,"
	+  " b.itemTaxType, b.outletId,b.Manufacturer, b.itemEANcode, b.iBarU ,b.hsnCode, b.packing," 
	+  " b.freeQty, b.discountType, b.discount, b.others, b.recommended, b.food_type,b.taxid ,b.rack ,b.imgurl," 
	+  " b.shelf, b.box , b.supplierName  %s ";
	/**
	 * Positional insert with no column list, so its ten values must match the table's column
	 * order. The caller binds eight ? markers; the fourth value is GETDATE() and the fifth is an
	 * empty string.
	 */
	public String LOG_ORDER="insert into sam_ecommerce_analytics values(?,?,?,GETDATE(),'',?,?,?,?,?)";
	/**
	 * Built once when the instance is created. The database name is joined straight onto the table
	 * name, so any qualifier separator has to come from that value.
	 */
	public String CUSTOMER_ID_QUERY="select msm_customerid from "+ EcommerceUtil.getDatabaseName() +"med_shop_mast";
		
	
	@Override
	public void setVersion(String version)
	{
		this.version = version;
		
	}
	@Override
	public String getQuery(String isLocationSpec) {
		
		this.viewVersion="";
		LOGGER.log(Level.INFO,this.version);
		// For any version other than v1, for example v2, the seven extra columns are added and the
		// views become [vuItemMasterv2] and [vuOrderItemListv2].
		if("v1".equalsIgnoreCase(this.version))
		{
			newFields="";
			viewVersion="";
		}else{
			newFields =", b.uom as uom,b.repackValue as repackValue,b.subItemAppliesOnline as subItemAppliesOnline, b.aliasCode as aliasCode, b.min_Qty as min_Qty, b.max_Qty as max_Qty, b.reOrderQty as reOrderQty ";
			viewVersion=quoteNamePart(this.version);
		}
		
		// Any flag other than Y or N, in any case, and also null, gives null instead of SQL.
		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			return String.format(SEL_ITEMS, newFields,viewVersion,viewVersion);
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return String.format(SEL_SUM_ITEMS, newFields,viewVersion,viewVersion);
		}
		return null;
	}

	@Override
	public String getCountQuery(String isLocationSpec) {
		// Works out the view suffix itself, so it does not depend on getQuery having run first.
		if("v1".equalsIgnoreCase(this.version))
		{
			this.viewVersion="";
		}else{
			this.viewVersion=quoteNamePart(this.version);
		}
		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			return String.format(COUNT_SEL_ITEMS,viewVersion,viewVersion);
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return String.format(COUNT_SEL_SUM_ITEMS,viewVersion,viewVersion);
		}
		return null;
	}

	@Override
	public String getGroupBy() {
		// Must follow the same version rule as getQuery; otherwise the extra selected columns
		// would be missing from the group by.
		if("v1".equalsIgnoreCase(this.version))
			return String.format(GROUP_BY,"");
		else
			return String.format(GROUP_BY, ",b.uom,b.repackValue, "
			+ "b.subItemAppliesOnline , b.aliasCode, b.min_Qty , b.max_Qty , b.reOrderQty ");
	}

	@Override
	public String getTimeStampValue(String timeStamp) {
		
		// Returns the timestamp text as given, with no dialect conversion.
		return timeStamp;
		
		
	}
	/**
	 * Doubles each closing bracket so the version stays inside the bracket-quoted view name; for
	 * example v2]x becomes v2]]x. Null stays null.
	 */
	private static String quoteNamePart(String value) {
		return value == null ? null : value.replace("]", "]]");
	}
	@Override
	public String getLogQuery() {
		return LOG_ORDER;
	}
	@Override
	public String getCustomerIdQuery() {
		return CUSTOMER_ID_QUERY;
	}
}
