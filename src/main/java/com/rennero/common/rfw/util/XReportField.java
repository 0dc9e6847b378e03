package com.rennero.common.rfw.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Title: XReportField class</p>
 * <p>Description: This class represents a column in the smart report.</p>
 */
public class XReportField {

    /**
     * The logger is looked up by this literal string, not by the class's own name, so logging
     * configuration has to use "XReportField.class" to control its output.
     */
    private static final Logger LOGGER = Logger.getLogger("XReportField.class");
    private static final String EX_MESS = " Exception :: ";
    //maintainance query name
    private String columnName = null;  
    //name in the result set
    private String columnLabelName = null; 
    private String title = null;
    private String link = null;
    private String decorator = null;
    private String editLink = null;
    private String skipSort = null;
    /**
     * Both hide flags default to false, so a field is shown on screen and in print unless one of
     * them is set.
     */
    private boolean hide = false;
    //for hiding the field in smart report print
    private boolean printHide = false;
    /**
     * Stays null until a non-null array is passed to setFilterConditionList.
     */
    private String[] filterConditionList = null;
    private String type = null;
    private String groupId = null;
    /**
     * This is an int and not a boolean, so callers compare it against numbers, and it is 0 until
     * set.
     */
    private int numericField = 0;
    /**
     * This is the value getDatabaseType returns until setDatabaseType is called.
     */
    private int databaseType = -100;
    private String subColumnName = null; //for a composite column
    //for date time fields in the smart report
    private boolean dateTimeFilter = false; 
    private boolean isGroup = false;
    //for sum any particular field when grouped
    private boolean isSum = false; 
    /**
     * This is a primitive starting at zero, so adding values with setTotal(XReportField, Object)
     * begins from 0.0 without any null check.
     */
    private double total = 0;
    /**
     * Starts as an empty string rather than null, so callers reading the width before it is set
     * get "".
     */
    private String columnWidth = "";
    /**
     * Sorting defaults to "text" until setSortType is called, so a column with no sort type set
     * still carries a non-null value.
     */
    private String sortType = "text";
    private String titleSort = null;
    private boolean hasDuplicate = false;
    
    /**
     * getTdAlignment method </br>
     * <p>This method will return the alignment for every column td.</p>
     * @param xfield is com.rennero.common.rfw.util.XReportField
     * @return String
     */
    public static String getTdAlignment(XReportField xfield){
        String alignMent = "left";
        // Only the exact, case-sensitive type "N" right-aligns the cell. Null, "n" or any other
        // type falls back to left. A null xfield throws a NullPointerException.
        if("N".equals(xfield.type)){
            alignMent = "right";
        }
        return alignMent;
    }
    
    /**
     * setColumnName method</br>
     * <p>This method will set the column name of the SR object when need to get special function on the particular column name.</p>
     * @param columnName is an string
     */
    public void setColumnName(String columnName){
        this.columnName =  columnName;
    }
    
    /**
     * getColumnName method</br>
     * <p>This method will get the column name of the SR object.</p>
     * @return columnName is an string
     */
    public String getColumnName(){
        return this.columnName;
    }
    
    /**
     * setColumnLabelName method</br>
     * <p>This method will set the column label name of the SR object when need to use the result set value.</p>
     * @param columnLabelName is an string
     */
    public void setColumnLabelName(String columnLabelName){
        this.columnLabelName =  columnLabelName;
    }
    
    /**
     * getColumnLabelName method</br>
     * <p>This method will get the column label name of the SR object.</p>
     * @return columnLabelName is an string
     */
    public String getColumnLabelName(){
        return this.columnLabelName;
    }
    
    /**
     * setTitle method</br>
     * <p>This method will set the title of the SR object when want to change column names.</p>
     * @param title is an string
     */
    public void setTitle(String title){
        this.title =  title;
    }
    
    /**
     * getTitle method</br>
     * <p>This method will get the title of the SR object.</p>
     * @return title is an string
     */
    public String getTitle(){
        return this.title;
    }
    
    /**
     * setLink method</br>
     * <p>This method will set the link for any object.</p>
     * @param link is an string
     */
    public void setLink(String link){
        this.link =  link;
    }
    
    /**
     * getLink method</br>
     * <p>This method will get the link value of the SR object.</p>
     * @return link is an string
     */
    public String getLink(){
        return this.link;
    }
    
    /**
     * setDecorator method</br>
     * <p>This method will set the decorator for any object.</p>
     * @param decorator is an string
     */
    public void setDecorator(String decorator){
        this.decorator =  decorator;
    }
    
    /**
     * getDecorator method</br>
     * <p>This method will get the decorator value of the SR object.</p>
     * @return decorator is an string
     */
    public String getDecorator(){
        return this.decorator;
    }
    
    /**
     * setEditLink method</br>
     * <p>This method will set the editable link for any object.</p>
     * @param link is an string
     */
    public void setEditLink(String link){
        this.editLink =  link;
    }
    
    /**
     * getEditLink method</br>
     * <p>This method will get the editable link value of the SR object.</p>
     * @return link is an string
     */
    public String getEditLink(){
        return this.editLink;
    }
    
    /**
     * setSkipSort method</br>
     * <p>This method will set whether this field should be skipped while sorting.</p>
     * @param sort is an string
     */
    public void setSkipSort(String sort){
        this.skipSort =  sort;
    }
    
    /**
     * getSkipSort method</br>
     * <p>This method will get whether the current column should be skipped while sorting.</p>
     * @return skipSort is an string
     */
    public String getSkipSort(){
        return this.skipSort;
    }
    
    /**
     * setHide method</br>
     * <p>This method will set whether the field should be hidden or not</p>
     * @param hide is an boolean
     */
    public void setHide(boolean hide){
        this.hide =  hide;
    }
    
    /**
     * getHide method</br>
     * <p>This method will return if for field is hidden then true else false</p>
     * @return hide is an boolean
     */
    public boolean getHide(){
        return this.hide;
    }
    
    /**
     * setPrintHide method</br>
     * <p>This method will set whether the field should be hidden in smart report print or not</p>
     * @param printHide is an boolean
     */
    public void setPrintHide(boolean printHide){
        this.printHide =  printHide;
    }
    
    /**
     * getPrintHide method</br>
     * <p>This method will return if for field is hidden in smart report print then true else false</p>
     * @return printHide is an boolean
     */
    public boolean getPrintHide(){
        return this.printHide;
    }
    
    /**
     * setFilterConditionList method</br>
     * <p>This method will be used to set the conditions in where clause</p>
     * @param arry is an string array. 
     */
    public void setFilterConditionList(String[] arry){
        // A null argument is ignored rather than clearing the list, so an earlier list stays in
        // place. A non-null array is copied, so later changes to the caller's array do not reach
        // this field.
        if(arry != null){
            this.filterConditionList =  Arrays.copyOf(arry, arry.length);
        }
    }
    
    /**
     * getFilterConditionList method</br>
     * <p>This method will return the conditions in where clause</p>
     * @return filterConditionList is an string array
     */
    public String[] getFilterConditionList(){
        // Returns the stored array itself, not a copy, and returns null if no list was ever set.
        return this.filterConditionList;
    }
    
    /**
     * setType method</br>
     * <p>This method will be used to set the field type</p>
     * @param type is an string
     */
    public void setType(String type){
        this.type = type;
    }
    
    /**
     * getType method</br>
     * <p>This method will return the type Of the field</p>
     * @return type is an string
     */
    public String getType(){
        return this.type;
    }
    
    /**
     * setGroupId method</br>
     * <p>This method will set the column belongs to which group.</p>
     * @param groupId is an string
     */
    public void setGroupId(String groupId){
        this.groupId = groupId;
    }
    
    /**
     * getGroupId method</br>
     * <p>This method will return the column belongs to which group</p>
     * @return groupId is an string
     */
    public String getGroupId(){
        return this.groupId;
    }
    
    /**
     * setNumericField method</br>
     * <p>This method will set whether the filed is numeric field or not.</p>
     * @param numericField is an integer
     */
    public void setNumericField(int numericField){
        this.numericField = numericField;
    }
    
    /**
     * getNumericField method</br>
     * <p>This method will get whether the field is Numeric field or not</p>
     * @return numericField is an integer
     */
    public int getNumericField(){
        return numericField;
    }
    
    /**
     * setDatabaseType method</br>
     * <p>This method will set what type the data is in the database.</p>
     * @param databaseType is an integer [corresponds to java.sql.Types value]
     */
    public void setDatabaseType(int databaseType){
        this.databaseType = databaseType;
    }
    
    /**
     * getDatabaseType method</br>
     * <p>This method will get in what type data stored in the database.</p>
     * @return databaseType is an integer
     */
    public int getDatabaseType(){
        return this.databaseType;
    }
    
    /**
     * setSubColumnName method</br>
     * <p>This method will set the sub division of any particular column</p>
     * @param subColumnName is a String field for the column name
     */
    public void setSubColumnName(String subColumnName){
        this.subColumnName = subColumnName;        
    }
    
    /**
     * getSubColumnName method</br>
     * <p>This method will return the sub column name of any parent column. </p>
     * @return subColumnName is a column name
     */
    public String getSubColumnName(){
        return this.subColumnName;
    }
    
    /**
     * setDateTimeFilter method</br>
     * <p>This method will store whether the field is of type date or time.</p>
     * @param dateTimeFilter is a boolean field
     */
    public void setDateTimeFilter(boolean dateTimeFilter){
        this.dateTimeFilter = dateTimeFilter;        
    }
    
    /**
     * getDateTimeFilter method</br>
     * <p>This method will be used to get whether the field is date time type or not.</p>
     * @return dateTimeFilter is a boolean value
     */
    public boolean getDateTimeFilter(){
        return this.dateTimeFilter;
    }
    
    /**
     * setGroup method</br>
     * <p>This method will store whether the column should be grouped or not</p>
     * @param isGroup is a boolean value
     */
    public void setGroup(boolean isGroup){
        this.isGroup = isGroup;
    }
    
    /**
     * getGroup method</br>
     * <p>This method will return whether the column should be group or not</p>
     * @return isGroup is a boolean value
     */
    public boolean getGroup(){
        return this.isGroup;
    }
    
    /**
     * setSum method</br>
     * <p>This method will store whether the column should be summed or not</p>
     * @param isSum is a boolean value
     */
    public void setSum(boolean isSum){
        this.isSum = isSum;
    }
    
    /**
     * getSum method</br>
     * <p>This method will return whether the column should be summed or not</p>
     * @return isSum is a boolean value
     */
    public boolean getSum(){
        return this.isSum;
    }
    
    /**
     * setTotal method</br>
     * <p>This method will be used to store the total of any particular column while disturbing the data.</p>
     * @param total is a Double value.
     */
    public void setTotal(Double total){
        // The Double is unboxed into the primitive field, so passing null throws a
        // NullPointerException here. Unlike the String overload, nothing catches it.
        this.total = total;
    }
    
    /**
     * getTotal method</br>
     * <p>This method will be used to return the total of any particular column.</p>
     * @return total is a Double value.
     */
    public Double getTotal(){
        // Boxes the primitive field, so the result is never null and is 0.0 until a total has been
        // set or added.
        return this.total;
    }
    
    /**
     * setColumnWidth method</br>
     * <p>This method will store the column width of any particular column.</p>
     * @param columnWidth is a String value.
     */
    public void setColumnWidth(String columnWidth){
        this.columnWidth = columnWidth;        
    }
    
    /**
     * getColumnWidth method</br>
     * <p>This method will get the column width of any particular column.</p>
     * @return columnWidth is a String value.
     */
    public String getColumnWidth(){
        return this.columnWidth;        
    }
    
    /**
     * setSortType method</br>
     * <p>This method will store in which type sorting should be applied for any particular column.</p>
     * @param sortType is a String value.
     */
    public void setSortType(String sortType){
        this.sortType = sortType;        
    }
    
    /**
     * getSortType method</br>
     * <p>This method will get the sort type of any particular column.</p>
     * @return sortType is a String value.
     */
    public String getSortType(){
        return this.sortType;        
    }
    
    /**
     * setTitleSort method</br>
     * <p>This method will set the title by which sort should be applied.</p>
     * @param titleSort is a String value.
     */
    public void setTitleSort(String titleSort){
        this.titleSort = titleSort;        
    }
    
    /**
     * getTitleSort method</br>
     * <p>This method will get the title by which sort should be applied.</p>
     * @return titleSort is a String value.
     */
    public String getTitleSort(){
        return this.titleSort;        
    }
    
    /**
     * getSortProperty method</br>
     * <p>This method will get sort property for the smart table.</p>
     * @param xfield is a XReportField object.
     * @return "false" if the field skips sorting, otherwise an empty String
     */
    public static String getSortProperty(XReportField xfield){
        // The empty string is returned for sortable columns, so callers see either "" or "false",
        // never "true".
        String isSort = "";
        // Sorting is turned off only for the exact string "1". Null, "true", "Y" or " 1" all leave
        // the property empty. A null xfield throws a NullPointerException.
        if("1".equals(xfield.skipSort)){
            isSort = "false";
        }
        return isSort;
    }
    
    /**
     * toString method</br>
     * <p>This method will convert the Object into String.</p>
     * @return String which will give the content of the object
     */
    @Override
    public String toString(){
        // Only columnName and title are printed, and a null value shows as "null".
        StringBuilder sb = new StringBuilder(1024);
        sb.append("columnName=" + columnName +
        " title=" + title);           
        return sb.toString();
    }
    
    /**
     * setTotal method</br>
     * <p>This method will parse the given value and store it as the total; an unparsable value is only logged.</p>
     * @param value is a String value.
     */
    public void setTotal(String value){
        try{
            // Replaces the total outright. Double.valueOf trims surrounding whitespace, so " 7.5 "
            // stores 7.5. A null or unparsable value throws inside the try, so the previous total
            // is kept and only an INFO log entry records the failure.
            this.total = Double.valueOf(value);
        }catch(Exception e){
            LOGGER.log(Level.INFO, EX_MESS, e);
        }
    }
    
    /**
     * Adds the given value to the running total; an unparsable value is only logged.
     */
    public void setTotal(XReportField xfield, Object value){
        // The xfield parameter is not read here. Only value is added to this object's own total.
        try{
              // Adds to the running total instead of replacing it, so the caller must reset it
              // (for example with setTotal(0.0)) before summing a new group. With total 10.0 and
              // value "2.5" the total becomes 12.5. A null value or text that Double.valueOf
              // cannot parse, such as "1,234", throws inside the try; it is logged at INFO and the
              // total stays unchanged.
              this.total += Double.valueOf(value.toString());
        }catch(Exception e){
           LOGGER.log(Level.INFO, EX_MESS, e);
        }
    }
    
    /**
     * Only stores the flag. Nothing in this class reads it apart from getHasDuplicate.
     */
    public void setHasDuplicate(boolean duplicate) {
        hasDuplicate = duplicate;
    }

    public boolean getHasDuplicate() {
        return hasDuplicate;
    }
}
