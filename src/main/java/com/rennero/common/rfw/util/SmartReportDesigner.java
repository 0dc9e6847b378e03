/*
 * Holds the layout settings for one report and the list of its currency columns. Per-column
 * formatting lives in a jasper property table, and report-level flags cover titles, sums,
 * brought-forward text and group totals. init() loads all of this once for the report id, from
 * jasper_config joined with jasper_report and from sr_report_field, over a connection picked by
 * isDEWebReporter. setJasperProp is the other way in: it takes a ready table and still reloads the
 * currency columns. Both paths mark the instance as initialized, so later init calls are skipped.
 * The remaining state is plain properties, plus a per-user border lookup for export sheets.
 */
package com.rennero.common.rfw.util;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements Serializable, so all instance fields travel with the object; the logger is static and
 * is not part of the serialized state.
 */
public class SmartReportDesigner implements Serializable
{
  /**
   * The logger is looked up by this fixed string, so logging configuration has to target that
   * exact name.
   */
  private static final Logger LOGGER = Logger
      .getLogger("ReportDesigner.class");
  private static final String EXCEPTION = " Exception :: ";

  /**
   * Key read by setJasperProp; when the supplied table holds it, its value becomes the report
   * title.
   */
  private static final String JASPER_TITLE = "JASPER.REPORT_TITLE";
  private static final String TITLE = "_TITLE";
  private static final String WIDTH = "_WIDTH";
  /**
   * Value stored under a bare column name to mark that the column has a custom title or width; the
   * details sit under the name plus TITLE or WIDTH.
   */
  private static final String CUSTOM = "CUSTOM";
  
  /**
   * Upper-cased, customized titles of currency columns, refilled from sr_report_field on each load
   * and queried by isCurrencyColumn.
   */
  private ArrayList<String> currencyColumns = new ArrayList<String>();

  /**
   * Leaves reportId null; setReportId must be called before init, or getRepId falls back to -1.
   */
  public SmartReportDesigner()
  {

  }

  /**
   * The id is kept as text and only parsed to an int by getRepId when the tables are queried.
   */
  public SmartReportDesigner(String id)
  {
    reportId = id;
  }

  /**
   * Loads the jasper settings and the currency columns at most once per instance; dsname is used
   * only when isDEWebReporter is true, otherwise the default connection is taken.
   */
  public void init(String dsname)
  {
    // Skips everything once init succeeded or setJasperProp supplied the table, so a later init
    // cannot overwrite externally set properties.
    if (jasperPropInitializedExternal == false)
    {
      Connection con = null;
      try
      {
        if(com.rennero.common.rfw.version2.util.CommonUtil.isDEWebReporter())
          con = ConnectionUtil.getConnection(dsname);
        else
          con = ConnectionUtil.getConnection();
        
        // Both loads share one connection; the jasper config goes first, so a failure there leaves
        // the currency list unloaded.
        initJasperConfig(con);
        setCurrencyColumns(con);
        // Set only after both loads succeed; on an exception the flag stays false and the next
        // init call retries the whole load.
        jasperPropInitializedExternal = true;
      }
      catch (Exception e)
      {
        // Load failures are logged and swallowed, so callers get no error and simply see default
        // or partly filled settings.
        LOGGER.log(Level.INFO, EXCEPTION, e);
      }
      finally
      {
        if (con != null)
        {
          try
          {
            con.close();
          }
          catch (Exception ce)
          {
            LOGGER.log(Level.INFO, EXCEPTION, ce);
          }
        }
      }
    }
  }
  
  /**
   * Opens the default connection, reloads the currency columns and closes it; errors are logged,
   * never thrown.
   */
  private void setCurrencyColumns()
  {
    Connection con = null;
    
    try
    {
      con = ConnectionUtil.getConnection();
      
      setCurrencyColumns(con);
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, "Exception in setCurrencyColumns: " + e);
    }
    finally
    {
      if(con != null)
      {
        try
        {
          con.close();
        }
        catch(Exception ce)
        {
          LOGGER.log(Level.SEVERE, "Exception while closing connection: " + ce);
        }
      }
    }
  }
  
  /**
   * Same as the no-argument form but connects to the named datasource, for the isDEWebReporter
   * case.
   */
  private void setCurrencyColumns(String dsName)
  {
    Connection con = null;
    
    try
    {
      con = ConnectionUtil.getConnection(dsName);
      
      setCurrencyColumns(con);
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, "Exception in setCurrencyColumns: " + e);
    }
    finally
    {
      if(con != null)
      {
        try
        {
          con.close();
        }
        catch(Exception ce)
        {
          LOGGER.log(Level.SEVERE, "Exception while closing connection: " + ce);
        }
      }
    }
  }
  
  /**
   * Replaces currencyColumns with the titles of fields whose col_type is 'C' for this report; any
   * failure is logged and rethrown as SmartReportException.
   */
  private void setCurrencyColumns(Connection con) throws SmartReportException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    
    try
    {
      ps = con.prepareStatement("select col_title from sr_report_field where report_id=? and col_type='C'");
      ps.setInt(1, getRepId(reportId));
      rs = ps.executeQuery();
      
      // Cleared only after the query has run, so a failed prepare or execute keeps the previous
      // list; the clear stops reloads from piling up duplicates.
      currencyColumns.clear();
      
      while(rs.next())
      {
        // Titles are upper-cased before customization, so isCurrencyColumn needs the same
        // customized upper-case form to match.
        currencyColumns.add(com.rennero.common.rfw.version2.util.CommonUtil.getCustomizedTitleName(rs.getString(1).toUpperCase()));
      }
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, "###Exception while setting currency columns: " + e);
      throw new SmartReportException(e.getMessage());
    }
    finally
    {
      try
      {
        if(rs != null)      rs.close();
      }
      catch (Exception rsE)
      {
        LOGGER.log(Level.SEVERE, "Exception while closing result set: " + rsE);
      }
      try
      {
        if(ps != null)      ps.close();
      }
      catch (Exception psE)
      {
        LOGGER.log(Level.SEVERE, "Exception while closing statement: " + psE);
      }
    }
  }

  /**
   * Exact, case-sensitive match against the stored titles; before any load the list is empty and
   * this returns false.
   */
  public boolean isCurrencyColumn(String columnName)
  {
    return currencyColumns.indexOf(columnName) > -1;
  }
  
  /**
   * Walks the report's jasper_config rows in COLOM_SNO order, filling jasperProp with per-column
   * keys and setting the report-level fields; any error is rethrown as SmartReportException.
   */
  private void initJasperConfig(Connection con) throws SmartReportException
  {
    ResultSet rs = null;
    try
    {
      // A missing or non-numeric reportId gives -1 here, and the query then runs with that value.
      int repId = getRepId(reportId);
      StringBuilder qry = new StringBuilder(1024);
      qry.append(" SELECT REPORT_NAME,RPT_TITLE_ALL_PAGE,RPT_PRINT_SUM,RPT_TOTAL_BRF,RPT_BR_FORWARD_TEXT,RPT_SUMMARY_TEXT");
      qry.append(" ,RPT_BRF_TEXT_COLUMN,RPT_SUMMARY_COLUMN,RPT_GROUP_SUM_REQ,RPT_GROUP_SUM_TEXT,RPT_GRP_SUM_TEXT_COLUMN,");
      qry.append(" RPT_GRPTOTAL_BRFTOTAL,RPT_GRPTOT_BRF_COL,RPT_CELL_SPACE,RPT_OPBAL_PRINT," );
      // Selects the report-level columns of jasper_report next to every jasper_config column, so
      // each row repeats the report settings beside one column's settings.
      qry.append(" j.* FROM jasper_config j left join jasper_report r on j.REPORT_ID=r.REPORT_ID ");
      qry.append(" WHERE j.REPORT_ID=" + repId);
      // Requiring a matching jasper_report row drops config rows that have none, even though the
      // join is written as a left join.
      qry.append(" AND r.REPORT_ID=j.REPORT_ID ");
      // Column order fixes the order of names in the comma lists built below.
      qry.append(" ORDER BY COLOM_SNO");
      
      rs = DatabaseUtil.getResultSet (con, qry.toString());
      // The counters only decide whether a comma goes before the next name in the sum, skip and
      // group lists.
      int sumCounter = 0;
      int skipCounter = 0;
      int groupCounter = 0;
      String sumField = "";
      String skipField = "";
      String groupField = "";
      String repName = "";

      String columnName = "";
      String columnWidth = "";
      String columnTitle = "";
      String columnSum = "";
      String columnSkip = "";
      String columnGroup = "";
      String columnAlign = "";
      String columnBold = "";
      String columnBoldCondField = "";
      String columnBoldCondValue = "";
      String numericField = "";
      String type = "";

      // Each row is one report column; an empty result leaves repName as "" and puts no column
      // keys.
      while (rs.next())
      {
        repName = rs.getString("REPORT_NAME");
        // Report flags are only ever switched on here, never reset to false, and a TRUE in any row
        // turns its flag on.
        if ("TRUE".equalsIgnoreCase(rs.getString("RPT_TITLE_ALL_PAGE")))
        {
          isPrintTitleOnEachPage = true;
        }
        if ("TRUE".equalsIgnoreCase(rs.getString("RPT_PRINT_SUM")))
        {
          printSum = true;
        }
        
        if ("TRUE".equalsIgnoreCase(rs.getString("RPT_TOTAL_BRF")))
        {
          isTotalBRF = true;
        }

        if ("TRUE".equalsIgnoreCase(rs.getString("RPT_GROUP_SUM_REQ")))
        {
          groupSumRequired = true;
        }
        
        if ("TRUE".equalsIgnoreCase(rs.getString("RPT_GRPTOTAL_BRFTOTAL")))
        {
          groupTotalAsBRFTotal = true;
        }
        
        if ("TRUE".equalsIgnoreCase(rs.getString("RPT_OPBAL_PRINT")))
        {
          displayOpeningBalance = true;
        }
        
        // Texts and column references are overwritten by every row, so the last row's values are
        // the ones kept.
        broughtForwardText = rs.getString("RPT_BR_FORWARD_TEXT");
        summaryText = rs.getString("RPT_SUMMARY_TEXT");
        groupSumText = rs.getString("RPT_GROUP_SUM_TEXT");
        groupSumTextColumn = rs.getString("RPT_GRP_SUM_TEXT_COLUMN");
        bfTextColumn = rs.getString("RPT_BRF_TEXT_COLUMN");
        summaryTextColumn = rs.getString("RPT_SUMMARY_COLUMN");
        groupTotalBRFColumn = rs.getString("RPT_GRPTOT_BRF_COL");
        // getInt returns 0 when RPT_CELL_SPACE is SQL NULL.
        cellSpace = rs.getInt("RPT_CELL_SPACE");
        
        columnName = rs.getString("COLOM_NAME");
        columnWidth = rs.getString("COLOM_WIDTH");
        columnTitle = rs.getString("COLOM_TITLE");
        columnSum = rs.getString("SUMFIELD");
        columnSkip = rs.getString("SKIPFIELD");
        columnGroup = rs.getString("GROUPEDBY");
        columnAlign = rs.getString("ALIGN");
        columnBold = rs.getString("COLOM_BOLD");
        columnBoldCondField = rs.getString("BOLD_COND_FIELD");
        columnBoldCondValue  = rs.getString("BOLD_COND_VALUE");
        numericField  = rs.getString("NUMERIC_FIELD");
        type  = rs.getString("COLUMN_TYPE");

        // Only a column with a non-blank title or width is marked CUSTOM; for example, a title
        // "Net" with a blank width stores name=CUSTOM, name_TITLE=Net and name_WIDTH=100.
        if (((columnTitle != null && !"".equals(columnTitle.trim()))) || ((columnWidth != null && !"".equals(columnWidth.trim()))))
        {
            jasperProp.put(columnName, CUSTOM);
            if (columnTitle != null && !"".equals(columnTitle.trim()))
              jasperProp.put(columnName + TITLE, columnTitle);
            if (columnWidth != null && !"".equals(columnWidth.trim()))
            {
              // Parsing and re-stringifying normalizes the stored width, for example "0120"
              // becomes "120"; a non-numeric width throws and aborts the whole load.
              int width = Integer.parseInt(columnWidth);
              jasperProp.put(columnName + WIDTH, Integer.toString(width));
            }
            else
            {
              // Default width for a custom column given only a title.
              jasperProp.put(columnName + WIDTH, "100");
            }
       }

        // The per-column flags must be exactly "true" after trimming, unlike the report flags,
        // which ignore case; for example, AMT and TAX flagged in that order give "AMT,TAX".
        if (columnSum != null && "true".equals(columnSum.trim()))
        {
          if (sumCounter > 0)
            sumField = sumField + ",";
          sumField = sumField + columnName;
          sumCounter++;
        }

        if (columnSkip != null && "true".equals(columnSkip.trim()))
        {
          if (skipCounter > 0)
            skipField = skipField + ",";
          skipField = skipField + columnName;
          skipCounter++;
        }

        if (columnGroup != null && "true".equals(columnGroup.trim()))
        {
          if (groupCounter > 0)
            groupField = groupField + ",";
          groupField = groupField + columnName;
          groupCounter++;
        }

        // Hashtable rejects null values, so each optional setting gets a default before it is put;
        // alignment falls back to LEFT, bold to "0" and the bold condition pair to empty strings.
        if (columnAlign == null)
          columnAlign = "LEFT";

        jasperProp.put(columnName + "_ALIGN", columnAlign);

        if (columnBold == null)
          columnBold = "0";
        jasperProp.put(columnName + "_BOLD", columnBold);

        if (columnBoldCondValue == null)
          columnBoldCondValue = "";
        jasperProp.put(columnName + "_BOLD_COND_VALUE",columnBoldCondValue);

        if (columnBoldCondField == null)
          columnBoldCondField = "";
        jasperProp.put(columnName + "_BOLD_COND_FIELD",columnBoldCondField);
        // Only numeric-type columns ('N', any case) get a _PATTERN entry.
        if(type != null && "N".equalsIgnoreCase(type))
        {
          // "0" is stored as the pattern itself; any other value picks from JASPERNUMERICPATTERN,
          // so "2" gives "0.00", while null, non-numeric values or values above 9 throw and abort
          // the load.
          if("0".equals(numericField))
             numericField = "0";
          else
            numericField = JASPERNUMERICPATTERN[Integer.parseInt(numericField)];
            // Runs after both branches, so every numeric column gets its pattern key.
            jasperProp.put(columnName + "_PATTERN", numericField);
        }
      }

      // The list keys are added only when at least one column was flagged, so their absence means
      // no sum, skip or group columns.
      if (sumField != null && !"".equals(sumField.trim()))
        jasperProp.put("SUM_COLUMN", sumField);
      if (skipField != null && !"".equals(skipField.trim()))
        jasperProp.put("SKIP_FIELD", skipField);
      if (groupField != null && !"".equals(groupField.trim()))
        jasperProp.put("GROUP_COLUMN", groupField);
      
      // Title rule: with a user title it is "name user-title", so REPORT_NAME "Sales" and
      // userTitle "April" give "Sales April"; without one it is the report name, or "Report" when
      // no rows came back.
      if(userTitle != null && !"".equals(userTitle))
        title = repName +" "+userTitle;
      else if(repName.length() != 0)
        title = repName;
      else
        title = "Report";

    }
    catch (Exception e)
    {
      LOGGER.log(Level.INFO, EXCEPTION, e);
      throw new SmartReportException(e.getMessage());
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException se)
        {
          LOGGER.log(Level.INFO, EXCEPTION, se);
        }
      }
    }
  }

  public void setSessionId(String id)
  {
    sessionId = id;
  }
  
  public void setUserNameDuringSchedule(String name) {
    
    UserNameDuringSchedule = name;
  }
  
  public void setUserId(String id)
  {
    userId = id;
  }

  public String getSessionId()
  {
    return sessionId;
  }

  public String getUserId()
  {
    return userId;
  }

  /**
   * Parses the report id, returning -1 for an empty, null or non-integer value; the parse failure
   * is logged rather than thrown.
   */
  private int getRepId(String report)
  {
    int repId = -1;
    try
    {
      // A null report also lands in the catch, via the length call, and returns -1.
      if (report.length() > 0)
      {
        repId = Integer.parseInt(report);
      }
    }
    catch (Exception ex)
    {
      LOGGER.log(Level.INFO, EXCEPTION, ex);
      LOGGER.log(Level.INFO, "reportId is not an Integer (" + reportId
          + ") ");
    }
    return repId;
  }

  /**
   * Returns the stored table itself, not a copy, so caller changes show up in this designer.
   */
  public Hashtable getColumnDesignerHash()
  {
    return columnDesignerHash;
  }

  public void setColumnDesignerHash(Hashtable columnDesignerHash)
  {
    this.columnDesignerHash = columnDesignerHash;
  }

  public String getQuery()
  {
    return query;
  }

  public void setQuery(String query)
  {
    this.query = query;
  }

  public String getSubTitle()
  {
    return subTitle;
  }

  public void setSubTitle(String subTitle)
  {
    this.subTitle = subTitle;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  /**
   * Gives the live property table; changes made through it reach later readers such as
   * setColumnTitle and toString.
   */
  public Hashtable getJasperProp()
  {
    return jasperProp;
  }

  /**
   * Takes a caller-built property table in place of the database config; the currency columns are
   * still reloaded from the database, through dsName only when isDEWebReporter is true.
   */
  public void setJasperProp(String dsName, Hashtable jasperProp)
  {
    this.jasperProp = jasperProp;
    // A null table is accepted here, but setColumnTitle then fails, because it writes into
    // jasperProp.
    if (jasperProp != null && jasperProp.get(JASPER_TITLE) != null)
      setTitle((String) jasperProp.get(JASPER_TITLE));
    
    // Currency loading needs a valid reportId set beforehand; its failures are only logged and do
    // not stop the flag being set.
    if(com.rennero.common.rfw.version2.util.CommonUtil.isDEWebReporter())
      setCurrencyColumns(dsName);
    else
      setCurrencyColumns();
      
    // Marks the table as supplied, so a later init call will not reload it from jasper_config.
    jasperPropInitializedExternal = true;
  }

  public String getReportName()
  {
    return reportName;
  }

  public void setReportName(String reportName)
  {
    this.reportName = reportName;
  }

  public String getReportId()
  {
    return reportId;
  }

  public void setReportId(String reportId)
  {
    this.reportId = reportId;
  }

  public String getProductId()
  {
    return productId;
  }

  public void setProductId(String productId)
  {
    this.productId = productId;
  }

  public String getOutletName()
  {
    return outletName;
  }

  public void setOutletName(String outletName)
  {
    this.outletName = outletName;
  }

  public String getAddressOne()
  {
    return addressOne;
  }

  public void setAddressOne(String addressOne)
  {
    this.addressOne = addressOne;
  }

  public String getAddressTwo()
  {
    return addressTwo;
  }

  public void setAddressTwo(String addressTwo)
  {
    this.addressTwo = addressTwo;
  }

  public void setPrintSummaryValues(Hashtable printSummaryValues)
  {
    this.printSummaryValues = printSummaryValues;
  }

  public Hashtable getPrintSummaryValues()
  {
    return printSummaryValues;
  }

  public void setBroughtForwardText(String broughtForwardText)
  {
    this.broughtForwardText = broughtForwardText;
  }

  public String getBroughtForwardText()
  {
    return broughtForwardText;
  }

  public void setPrintTitleOnEachPage(boolean isPrintTitleOnEachPage)
  {
    this.isPrintTitleOnEachPage = isPrintTitleOnEachPage;
  }

  public boolean getPrintTitleOnEachPage()
  {
    return isPrintTitleOnEachPage;
  }

  public void setPrintSum(boolean printSum)
  {
    this.printSum = printSum;
  }

  public boolean getPrintSum()
  {
    return printSum;
  }
  
  public void setTotalBRF(boolean isTotalBRF)
  {
    this.isTotalBRF = isTotalBRF;
  }

  public boolean getTotalBRF()
  {
    return isTotalBRF;
  }

  public void setSummaryText(String summaryText)
  {
    this.summaryText = summaryText;
  }

  public String getSummaryText()
  {
    return summaryText;
  }
  
  public void setGroupSumRequired(boolean groupSumRequired)
  {
    this.groupSumRequired = groupSumRequired;
  }

  public boolean getGroupSumRequired()
  {
    return groupSumRequired;
  }

  public void setSummaryTextColumn(String summaryTextColumn)
  {
    this.summaryTextColumn = summaryTextColumn;
  }

  public String getSummaryTextColumn()
  {
    return summaryTextColumn;
  }
  
  public void setBfTextColumn(String bfTextColumn)
  {
    this.bfTextColumn = bfTextColumn;
  }
  
  public String getBfTextColumn()
  {
    return bfTextColumn;
  }
  
  public void setGroupSumTextColumn(String groupSumTextColumn)
  {
    this.groupSumTextColumn = groupSumTextColumn;
  }
  
  public String getGroupSumTextColumn()
  {
    return groupSumTextColumn;
  }

  public void setGroupSumText(String groupSumText)
  {
    this.groupSumText = groupSumText;
  }
  
  public String getGroupSumText()
  {
    return groupSumText;
  }

  public void setGroupTotalAsBRFTotal(boolean groupTotalAsBRFTotal)
  {
    this.groupTotalAsBRFTotal = groupTotalAsBRFTotal;
  }
  
  public boolean getGroupTotalAsBRFTotal()
  {
    return groupTotalAsBRFTotal;
  }
  
  public void setGroupTotalBRFColumn(String groupTotalBRFColumn)
  {
    this.groupTotalBRFColumn = groupTotalBRFColumn;
  }

  public String getGroupTotalBRFColumn()
  {
    return groupTotalBRFColumn;
  }

  public void setPdfCellSpace(int pdfCellSpace)
  {
    this.pdfCellSpace = pdfCellSpace; 
  }
  
  public int getPdfCellSpace()
  {
    return pdfCellSpace;
  }
  
  public void setCellSpace(int cellSpace)
  {
    this.cellSpace = cellSpace; 
  }

  public int getCellSpace()
  {
    return cellSpace;
  }

  public void setDisplayOpeningBalance(boolean displayOpeningBalance)
  {
    this.displayOpeningBalance = displayOpeningBalance; 
  }
  
  public boolean getDisplayOpeningBalance()
  {
    return displayOpeningBalance;
  }
  
  /**
   * Marks a column custom and sets its title, with underscores shown as spaces, so "NET_AMOUNT"
   * becomes "NET AMOUNT"; unlike the database load it adds no width key, and a null title throws.
   */
  public void setColumnTitle(String columnName , String columnTitle)
  {
    jasperProp.put(columnName, CUSTOM);
    jasperProp.put(columnName + TITLE, columnTitle.replaceAll("_", " "));
  }
  
  public void setOpeningValues(HashMap openingValues)
  {
    this.openingValues = openingValues;
  }
  
  public HashMap getOpeningValues()
  {
    return openingValues;
  }

  public boolean getPrintRepTitleOnlyOnEachPage()
  {
    return printRepTitleOnlyOnEachPage;
  }

  public void setPrintRepTitleOnlyOnEachPage(boolean printRepTitleOnlyOnEachPage)
  {
    this.printRepTitleOnlyOnEachPage = printRepTitleOnlyOnEachPage;
  }
  
  public boolean getPrintSubTitleOnFirstPageOnly()
  {
    return printSubTitleOnFirstPageOnly;
  }

  public void setPrintSubTitleOnFirstPageOnly(boolean printSubTitleOnFirstPageOnly)
  {
    this.printSubTitleOnFirstPageOnly = printSubTitleOnFirstPageOnly;
  }
  
  public  String getUserTitle()
  {
    return userTitle;
  }
  
  public void setUserTitle(String userTitle)
  {
    this.userTitle = userTitle;
  }
  
  public  String getColumnChooser()
  {
    return columnChooser;
  }
  
  public void setColumnChooser(String columnChooser)
  {
    this.columnChooser = columnChooser;
  }
  
  public  String getPrintViewColumns()
  {
    return printViewColumns;
  }
  
  public void setPrintViewColumns(String printViewColumns)
  {
    this.printViewColumns = printViewColumns;
  }

  /**
   * Sets groupSumEnabled, a caller-controlled switch separate from groupSumRequired, which comes
   * from the database.
   */
  public void setGroupEnabled(boolean groupEnabled)
  {
    this.groupSumEnabled = groupEnabled;
  }

  public boolean getGroupEnabled()
  {
    return groupSumEnabled;
  }

  public void setDsName(String dsName)
  {
    this.dsName = dsName;
  }

  public String getDsName()
  {
    return this.dsName;
  }

  public void setFilterQueryString(String filterQueryString)
  {
    this.filterQueryString = filterQueryString;
  }

  public String getFilterQueryString()
  {
    return filterQueryString;
  }

  public void setExportGroup(boolean exportGroup)
  {
    this.exportGroup = exportGroup;
  }

  public boolean getExportGroup()
  {
    return exportGroup;
  }
  
  public void setTitlePosition(String pos)
  {
    titlePosition = pos;
  }

  public String getTitlePosition()
  {
    return titlePosition;
  }
    
  public void setFromDate(String date)
  {
    this.fromDate = date;
  }
  
  public String getFromDate()
  {
    return this.fromDate;
  }

  public void setToDate(String date)
  {
    this.toDate = date;
  }

  public String getToDate()
  {
    return this.toDate;
  }

  /**
   * Debug dump that includes the query and the whole property table; the border flag shows the
   * last lookup's result.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(1024);
    sb.append("ReportDesigner :: [");
    sb.append(" report Name=\"" + reportName + "\"");
    sb.append(" report Id=" + reportId);
    sb.append(" outlet Id=" + productId);
    sb.append(" fromDate=" + fromDate);
    sb.append(" toDate=" + toDate);
    sb.append(" title=" + title);
    sb.append(" subTitle=" + subTitle).append(CommonUtil.nl);
    sb.append(" query=" + query);
    sb.append(CommonUtil.nl).append(CommonUtil.nl);
    sb.append(" outletName=" + outletName);
    sb.append(" addressOne=" + addressOne);
    sb.append(" addressTwo=" + addressTwo);
    sb.append(" isPrintTitleOnEachPage=" + isPrintTitleOnEachPage);
    sb.append(" printSum=" + printSum);
    sb.append(CommonUtil.nl);
    sb.append(" jasper_prop=" + jasperProp);
    sb.append(CommonUtil.nl);
    sb.append(" printSummaryValues=" + printSummaryValues);
    sb.append(CommonUtil.nl);
    sb.append(" summaryText=" + summaryText);
    sb.append(" summaryTextColumn=" + summaryTextColumn);
    sb.append(" is_border_enabled= "+is_border_enabled);
    sb.append(" ]");
    return sb.toString();
  }

  private String reportName = null;
  private String userId = null;
  private String sessionId = null;
  private String reportId = null;
  private String title = null;
  private String subTitle = null;
  private String query = null;
  private String outletName = null;
  private String addressOne = null;
  private String addressTwo = null;
  /**
   * Default title position unless a caller sets another.
   */
  private String titlePosition ="CENTER";
  private boolean isPrintTitleOnEachPage = false;
  private boolean printSum = false;
  /**
   * Starts empty, but a database load may replace it with a null from RPT_BR_FORWARD_TEXT.
   */
  private String broughtForwardText = "";
  private boolean isTotalBRF = false;
  private Hashtable columnDesignerHash = null;
  /**
   * Column settings keyed by column name plus suffix, along with SUM_COLUMN, SKIP_FIELD and
   * GROUP_COLUMN; filled by initJasperConfig or replaced whole by setJasperProp.
   */
  private Hashtable jasperProp = new Hashtable();
  private Hashtable printSummaryValues = null;
  private String summaryText = null;
  private String summaryTextColumn = null;
  private String bfTextColumn = null;
  private String groupSumText = null;
  private String groupSumTextColumn = null;
  private boolean groupSumRequired = false;
  private boolean groupTotalAsBRFTotal = false;
  private String groupTotalBRFColumn = null;
  /**
   * Loaded from RPT_CELL_SPACE; pdfCellSpace below is only ever set by callers.
   */
  private int cellSpace = 0;
  private boolean displayOpeningBalance = false;
  /**
   * Once true, init() does nothing; set by a successful init or by setJasperProp.
   */
  private boolean jasperPropInitializedExternal = false;
  private HashMap openingValues = null;
  private boolean printRepTitleOnlyOnEachPage = false;
  private boolean printSubTitleOnFirstPageOnly = false;
  private String userTitle = "";
  private String columnChooser = "";
  private String printViewColumns = "";
  private boolean groupSumEnabled = false;
  private String dsName = null;
  private String filterQueryString = null;
  private int pdfCellSpace = 0;
  private boolean exportGroup = false;
  /**
   * Result of the last border lookup; it stays at its earlier value when a lookup finds no row or
   * fails.
   */
  private boolean is_border_enabled = false;
  /**
   * Fallback user name for the border lookup when no user id is set.
   */
  private String UserNameDuringSchedule = null;
  /**
   * Overwritten on every border lookup with the name actually queried.
   */
  private String userName = "";


  /**
   * Opens the default connection for the lookup and closes it afterwards; unlike the connection
   * form, a failure to connect or close is thrown to the caller.
   */
  public boolean isBorderEnabledForExportSheet() throws Exception{
    
    Connection con = null;
    
     try
      {
        con = ConnectionUtil.getConnection();
        return isBorderEnabledForExportSheet(con);
        
      }
      finally
      {
        if(con != null) con.close();
      } 
  }
  
  /**
   * Reads IS_BORDER_ENABLED for the current user, or for the schedule user when no user id is set;
   * query errors are logged and the previous flag value is returned.
   */
  public boolean isBorderEnabledForExportSheet(Connection con) {
    
    userName = getUserId();
    
    if(userName == null)
     userName = UserNameDuringSchedule;
     
    String query1 = "SELECT IS_BORDER_ENABLED FROM VIEW_SR_USERS WHERE NAME= ?";
    LOGGER.log(Level.INFO, "Query: -"+query1);
    PreparedStatement psBorder = null;
    ResultSet rsBorder = null;
    try {
            
            psBorder = con.prepareStatement(query1);
            psBorder.setString(1, userName);
            rsBorder = psBorder.executeQuery();
            // If several rows match the name, the last row's value wins; with no row the flag
            // keeps its earlier value, false on a fresh instance.
            while(rsBorder.next()) {
             
              is_border_enabled = rsBorder.getBoolean(1);
            }
            
            LOGGER.log(Level.INFO, "IS_BORDER_ENABLE:-    "+is_border_enabled);
            
            // Closing here and nulling the reference stops the finally block from closing it a
            // second time.
            rsBorder.close();
            rsBorder = null;
          
        }
        catch (Exception e) {
          
          LOGGER.log(Level.INFO, "Exception while getting IS_BORDER_ENABLED:    "+e);
        }
        finally {

          if(rsBorder!= null)
          {
            try
            {
              rsBorder.close();
              rsBorder = null;
            }
            catch (Exception e) {
              LOGGER.log(Level.INFO, "Error while closing connection in isBorderEnabledForExportSheet"+e);
            }
          }
          if(psBorder != null)
          {
            try
            {
              psBorder.close();
            }
            catch (Exception e) {
              LOGGER.log(Level.INFO, "Error while closing connection in isBorderEnabledForExportSheet"+e);
            }
          }
        }
         
         return is_border_enabled; 

  }
  
  /**
   * Decimal formats indexed by number of fraction digits; index 0 holds null because "0" is
   * handled before the lookup.
   */
  private static final String JASPERNUMERICPATTERN[] = new String[10];
  
  static
  {
    String format = new String("0.");
    JASPERNUMERICPATTERN[0] = null;
    // Each pass adds one zero, so index 1 is "0.0", index 2 is "0.00", and index 9 has nine zeros
    // after the point.
    for (int i = 1; i < 10; i++)
    {
        format += "0";
      JASPERNUMERICPATTERN[i] = format;
    }
  }

  private String productId = null;
  private String fromDate = "";
  private String toDate = "";
}
