/*
 * Builds Oracle-dialect SQL text for the item listing, item count, group-by clause, analytics
 * insert and customer id lookup. The version given to setVersion is kept on the instance and read
 * by getQuery, getCountQuery and getGroupBy, so it must be set before they are called. It picks
 * both the view-name suffix and whether the extra unit and quantity columns are selected and
 * grouped. The select strings start after the SELECT keyword, and callers append the where and
 * group-by clauses and wrap them.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/* This is Oracle specific Query Generator Class */

public class QueryOracle implements QueryGenInterface {

    private static final Logger LOGGER = Logger.getLogger("QueryOracle");
    
    /**
     * Starts empty, which is not "v1", so until setVersion is called the else branches run: the
     * extra columns are added and the view suffix is empty.
     */
    private String version = "";
    /**
     * Working values that getQuery overwrites on every call before formatting the select strings.
     */
    private String newFields = "";
    private String viewVersion = "";
    
    // Select for Location Specific Items
    private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,"
	    + "b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, "
	    + "b.appliesOnline as appliesOnline, b.length as length, b.breadth as breadth, b.height as height,"
	    + " b.weight as weight,  b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, "
	    + "b.outletId as outletId, b.itemEANcode as itemEANcode, b.iBarU as iBarU,"
	    + "b.hsnCode as hsnCode, b.packing as packing, b.freeQty as freeQty, b.purchasePrice as purchasePrice, "
	    + "b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended,"
	    + "b.food_type as foodType,b.taxId as taxId, b.rack as rack, b.shelf as shelf,"
	    + "b.imgurl as imageUrl, b.box as box %s from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid "
	    + "and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";

    /**
     * Holds five placeholders, all meant for the user's location, and SEL_ITEMS2 adds a sixth. The
     * CASE expressions take stock and prices from rows of that location and fall back to
     * item-master prices for other rows, and MAX or SUM then merge the rows of all locations.
     */
    private String SEL_ITEMS1 = " b.itemId, b.itemName, b.itemName as variantName,"
	    + "b.itemTimeStamp,? as locationId,nvl(b.shortName,' ') as shortName, "
	    + "nvl(b.manufacturer,' ') as manufacturer, nvl(b.description,' ') as description, "
	    + "nvl(b.detailedDescription,' ') as detailedDescription, nullif(b.supplierName,' ') as supplierName, "
	    + "sum(nvl(b.weightGrams,0)) as weightGrams,max(case when b.locationId = ? then nvl(mrp,0) else b.itemMastMRP end) "
	    + "as mrp, sum(case when b.locationId = ? then nvl(stock,0) else 0 end) as stock, "
	    + "max(case when b.locationId = ? then nvl(saleprice,0) else b.itemMastSalePrice end) as salePrice, "
	    + "nvl(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,"
	    + "sum(case when b.locationId = ? then nvl(bufferStock,0) else 0 end) as bufferStock, ";

    /**
     * Still contains the raw %s markers until getQuery reformats it, so it is only usable after a
     * getQuery call.
     */
    private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;

    // Select for non Location Specific Items
    private String SEL_SUM_ITEMS2 =
	    " b.Cat1 as Cat1,b.Cat2 as Cat2,"
		    + "b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,"
		    + "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline, "
		    + "b.length as length, b.breadth as breadth, b.height as height, b.weight as weight, "
		    + "b.itemProductType as itemProductType, "
		    + "b.itemTaxType as itemTaxType, b.outletId as outletId, b.itemEANcode as itemEANcode,"
		    + " b.iBarU as iBarU ,b.hsnCode as hsnCode, b.packing as packing, b.freeQty as freeQty, b.purchasePrice as purchasePrice, "
		    + "b.discountType as discountType, b.discount as discount, b.others as others, "
		    + "b.recommended as recommended,b.food_type as foodType,"
		    + "b.taxId as taxId, b.rack as rack, b.shelf as shelf,"
		    + "b.imgurl as imageUrl, b.box as box %s from vuItemMaster%s a right join vuOrderItemList%s b "
		    + "on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";

    /**
     * Has no placeholders and reports locationId as 0. Prices fall back to the master values when
     * the maximum over all locations is zero, for example mrp values 0 and null give
     * max(nvl(mrp,0)) = 0, so itemMastMRP is used.
     */
    private String SEL_SUM_ITEMS1 =
	    "b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp, "
		    + "0 as locationId,nvl(b.shortName,' ') as shortName, nvl(b.manufacturer,' ') as manufacturer, "
		    + "nvl(b.description,' ') as description, nvl(b.detailedDescription,' ') as detailedDescription, "
		    + "nullif(b.supplierName,' ') as supplierName, nvl(sum(b.weightGrams),0) as weightGrams,"
		    + "case when max(nvl(mrp,0)) = 0 then max(nvl(b.itemMastMRP,0)) else max(mrp) end as mrp, "
		    + "sum(nvl(stock,0)) as stock,case when max(nvl(salePrice,0)) = 0 then max(nvl(b.itemMastSalePrice,0)) "
		    + "else max(salePrice) end as salePrice, b.taxpercentage as taxPercentage , b.itemReferenceCode,sum(nvl(bufferStock,0)) as bufferStock,";
    private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

    /**
     * Opens a subquery that the caller closes with a where clause and an alias; both %s markers
     * receive the view suffix.
     */
    private String COUNT_SEL_ITEMS =
	    "select count(*) as count from (select distinct b.itemId, b.outletId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid "
		    + "and  a.itemReferenceCode = b.itemReferenceCode ";
    /**
     * Joins only on itemReferenceCode, while COUNT_SEL_ITEMS also matches itemId.
     */
    private String COUNT_SEL_SUM_ITEMS =
	    " select count(*) as count from (select distinct b.itemId, b.outletId from vuItemMaster%s a right join "
		    + "vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

    /**
     * Must name every non-aggregated b column of the select lists; the %s takes the same extra
     * columns that getQuery adds, so the two must change together.
     */
    private String GROUP_BY =
	    " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, b.shortName, "
		    + "b.description,b.detailedDescription,b.Cat1,b.Cat2,"
		    + "b.Cat3,b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10,b.appliesOnline, "
		    + "b.length, b.breadth, b.height, b.weight, b.taxPercentage, b.itemProductType, b.itemTaxType, b.outletId,"
		    + "b.manufacturer,b.itemEANcode, b.iBarU,b.hsnCode, b.packing, b.freeQty, b.purchasePrice, "
		    + "b.discountType, b.discount, b.others, "
		    + "b.recommended, b.supplierName,b.food_type,b.taxId, b.rack ,b.imgurl, b.shelf, b.box %s ";
    /**
     * Positional insert that depends on the table's column order: eight bound values, with sysdate
     * fourth and an empty string fifth.
     */
    public String LOG_ORDER = "insert into sam_ecommerce_analytics values" + "(?,?,?,sysdate,'',?,?,?,?,?)";
    
    /**
     * The database-name prefix is read when each instance is constructed.
     */
    public String CUSTOMER_ID_QUERY = "select MSM_CUSTOMER_ID from "+ EcommerceUtil.getDatabaseName() + "med_shop_mast";
    
    /* To set the version of order item */
    public void setVersion(String version) {
        this.version = version;
    }

    /* To get the item select Query, unversioned views if version is V1 else views of the given version */
    public String getQuery(String isLocationSpec) {
	viewVersion = "";
	LOGGER.log(Level.INFO, "version inside the get query" + this.version);
	// The version check ignores case, so "V1" also selects the unversioned views.
	if ("v1".equalsIgnoreCase(this.version)) {
	    newFields = "";
	    viewVersion = "";
	    LOGGER.log(Level.INFO, "inside if clause" + this.version);
	} else {
	    newFields =
		    ", b.uom as uom,b.repackValue as repackValue,b.subItemAppliesOnline as subItemAppliesOnline, b.aliasCode as aliasCode, b.min_Qty as min_Qty, b.max_Qty as max_Qty, b.reOrderQty as reOrderQty ";
	    viewVersion = this.version;
	    LOGGER.log(Level.INFO, "inside else clause" + this.version);
	}
	// formatting the view version & columns to be retrived
	SEL_ITEMS = String.format(SEL_ITEMS1 + SEL_ITEMS2, newFields, viewVersion, viewVersion);
	SEL_SUM_ITEMS = String.format(SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2, newFields, viewVersion, viewVersion);
	// Any flag other than Y or N, including null, yields null.
	if ("Y".equalsIgnoreCase(isLocationSpec))
	    return SEL_ITEMS;
	else if ("N".equalsIgnoreCase(isLocationSpec))
	    return SEL_SUM_ITEMS;
	else
	    return null;
    }

    /* To get the count Query, unversioned views if version is V1 else views of the given version */
    public String getCountQuery(String isLocationSpec) {
	String countSelItems;
	String countSelSumItems;
	if ("v1".equalsIgnoreCase(this.version)) {
	    countSelItems = String.format(COUNT_SEL_ITEMS, "", "");
	    countSelSumItems = String.format(COUNT_SEL_SUM_ITEMS, "", "");
	} else {
	    // The version text is placed directly into the view names, for example "2" gives
	    // vuItemMaster2 and vuOrderItemList2.
	    countSelItems = String.format(COUNT_SEL_ITEMS, this.version, this.version);
	    countSelSumItems = String.format(COUNT_SEL_SUM_ITEMS, this.version, this.version);
	}
	if ("Y".equalsIgnoreCase(isLocationSpec))
	    return countSelItems;
	else if ("N".equalsIgnoreCase(isLocationSpec))
	    return countSelSumItems;
	else
	    return null;
    }

    /* To get the group by clause based on version of item order */
    public String getGroupBy() {
	String groupBy;
	// Keeps the group-by list in step with the columns that getQuery selects for the same version.
	if ("v1".equalsIgnoreCase(this.version))
	    groupBy = String.format(GROUP_BY, "");
	else
	    groupBy =
		    String.format(
			    GROUP_BY,
			    ",b.uom,b.repackValue, b.subItemAppliesOnline, b.aliasCode, b.min_Qty , b.max_Qty , b.reOrderQty  ");
	return groupBy;
    }

    /* To convert the timestamp value according to DB format */
    public String getTimeStampValue(String timeStamp) {
	// Expects epoch milliseconds as text; a non-numeric value throws NumberFormatException.
	Long timeStampValue = Long.parseLong(timeStamp);
	Timestamp timeStampValue1 = new Timestamp(timeStampValue);

	// Formats in the JVM's default time zone, so "0" gives "1970-01-01 00:00:00" only when that
	// zone is UTC. SimpleDateFormat is not thread-safe, which is why a new one is created on each
	// call.
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// DateFormat.format accepts a Number and treats it as milliseconds, so the Long is formatted
	// without being converted to a Date.
	return simpleDateFormat.format(timeStampValue) + "";

    }

    /* To get the Log Query according to DB format */
    public String getLogQuery() {
	return LOG_ORDER;
    }

    /* To get the Customer id query */
    public String getCustomerIdQuery() {
	return CUSTOMER_ID_QUERY;
    }
}
