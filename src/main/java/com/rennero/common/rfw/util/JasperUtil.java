package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DBUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.awt.Color;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRSection;
import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.JRTextField;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Static-only helper that turns result-set metadata plus designer settings into a JasperDesign;
 * the suppressed warnings cover the raw Hashtable, HashMap and Set values read from the designer.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JasperUtil
{
	private static final Logger	LOGGER							=	Logger.getLogger("JasperUtil.class");
	// Platform line separator as a char array; StringBuilder.append(char[]) adds its characters,
	// so each entry of the debug dump lands on its own line.
	private static final char[]	NLCHARS							=	System.getProperty("line.separator").toCharArray();

	// Fallback page width, applied only when the computed page width comes out as exactly 0.
	private static final int	DEFAULT_PAGE_WIDTH				=	595;
	// Width given to every visible column that has no usable _WIDTH property; it is also the
	// starting width of every cell before a _WIDTH override is applied.
	private static final int	DEFAULT_COLUMN_WIDTH			=	70;

	private static final String	LABEL_EXCEPTION					=	" Exception ::";
	private static final String	LABEL_HEIGHT					=	"Height=";
	private static final String	LABEL_WIDTH						=	" width=";
	private static final String	LABEL_HEIGHT1					=	" height=";
	private static final String	LABEL_ADDLINFO					=	" AddlInfo=";

	// Property key listing the columns to total; the same key is read again when the sum variables
	// are built.
	private static final String	LABEL_SUM_COLUMN				=	"SUM_COLUMN";
	// The three suffixes below are appended to a column label to form jasperProp keys, e.g. label
	// "AMOUNT" gives "AMOUNT_WIDTH", "AMOUNT_TITLE" and "AMOUNT_ALIGN".
	private static final String	LABEL_WIDTH1					=	"_WIDTH";
	private static final String	LABEL_TITLE						=	"_TITLE";
	private static final String	LABEL_ALIGN						=	"_ALIGN";
	private static final String	FONT_DEJAVU_SANS				=	"DejaVu Sans";
	private static final String	FONT_HELVETICA					=	"Helvetica";
	// PDF encoding set on every style created here.
	private static final String	LABEL_PDF_ENCODE				=	"Cp1252";
	// Class-name strings compared case-insensitively with ResultSetMetaData.getColumnClassName
	// results to choose variable types, patterns and alignment.
	private static final String	LABEL_JAVA_STRING				=	"java.lang.String";
	private static final String	LABEL_JAVA_INTEGER				=	"java.lang.Integer";
	private static final String	LABEL_JAVA_DOUBLE				=	"java.lang.Double";
	private static final String	LABEL_SQL_DOUBLE				=	"java.sql.Types.DOUBLE";
	private static final String	LABEL_JAVA_BIGDECIMAL			=	"java.math.BigDecimal";
	private static final String	LABEL_JAVA_TIMESTAMP			=	"java.sql.Timestamp";
	private static final String	LABEL_JAVA_BOOLEAN				=	"java.lang.Boolean";
	// Key assigned to most static-text and header elements built below.
	private static final String	LABEL_ELEMENT_90				=	"element-90";
	private static final String	LABEL_COLOR_C7E6FF				=	"#C7E6FF";
	private static final String	LABEL_COLOR_0033CC				=	"#0033CC";
	private static final String	LABEL_COLOR_DBDBDB				=	"#dbdbdb";
	private static final String	LABEL_COLOR_3F3B3B				=	"#3f3b3b";
	private static final String	LABEL_COLOR_C7E5FF				=	"#C7E5FF";
	private static final String	LABEL_COLOR_F3F3F3				=	"#f3f3f3";
	private static final String	LABEL_RIGHT						=	"RIGHT";
	private static final String	LABEL_CENTER					=	"CENTER";

    // Border switch shared by all calls: getJasperDesign overwrites it near its start, and each
    // setBorder call made afterwards reads it, so the value stays in effect until the next
    // getJasperDesign call sets it again.
    private static boolean is_border_enabled = false;

	// Private constructor: the class is used only through its static methods.
	private JasperUtil()
	{

	}

	// Loads a design from the file name "test.xml", resolved against the process working
	// directory, and compiles it; any load or compile failure is logged and rethrown as
	// SmartReportException carrying only the original message.
	public static JasperReport getJasperReport() throws SmartReportException
	{
		JasperReport jasperReport;
		try
		{
			JasperDesign jasperDesign = JRXmlLoader.load("test.xml");
			jasperReport = JasperCompileManager.compileReport(jasperDesign);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, LABEL_EXCEPTION, e);
			throw new SmartReportException(e.getMessage());
		}
		return jasperReport;
	}

	// Short type label for the debug dump; the checks run in order (line, static text, text field)
	// and any other element is reported by its fully qualified class name.
	private static String getClassType(JRElement colElem)
	{
		String ctype = null;
		if (colElem instanceof JRDesignLine)
		{
			ctype = "line";
		}
		else if (colElem instanceof JRDesignStaticText)
		{
			ctype = "StaticText";
		}
		else if (colElem instanceof JRDesignTextField)
		{
			ctype = "TextField";
		}
		else
		{
			ctype = colElem.getClass().getName();
		}
		return ctype;
	}

	// Extra detail for the debug dump: the text of a static text, or for a text field its
	// expression text and value class (when an expression exists) followed by alignment and
	// pattern; any other element yields an empty string.
	private static String getDefn(JRElement colElem)
	{
		String retStr = "";
		if (colElem instanceof JRStaticText)
		{
			JRStaticText st = (JRStaticText) colElem;
			retStr = st.getText();
		}
		else if (colElem instanceof JRTextField)
		{
			JRTextField tf = (JRTextField) colElem;
			if (tf.getExpression() != null)
			{
				JRExpression jrex = tf.getExpression();
				retStr = retStr + " " + jrex.getText() + " classname=" + jrex.getValueClassName();
			}
			retStr = retStr + " align=" + tf.getHorizontalAlignmentValue();
			retStr = retStr + " pattern=" + tf.getPattern();
		}
		return retStr;
	}
	// Writes one multi-line INFO log entry describing the designer, the skip set, the result-set
	// column labels, page size, design properties, declared fields and the elements of each band.
	// Metadata or field read failures are logged and the dump continues with the next section, so
	// a broken metadata object does not stop the report.
	private static void debugJasperDesign(JasperDesign jasperDesign,ResultSetMetaData rsmd, SmartReportDesigner smartReportDesigner,Set skipFieldSet)
    {
    	StringBuilder sb = new StringBuilder(1024);
    	sb.append("SmartReportDesigner =").append( smartReportDesigner.toString() ).append(NLCHARS);
    	sb.append("skip_field_set=").append(skipFieldSet).append(NLCHARS);
    	sb.append("ResultSet columns:").append(NLCHARS);
    	
	      try
	      {
	         int rsmdColumnCount = rsmd.getColumnCount();
	         for(int i=1; i<=rsmdColumnCount; i++)
	         {
	            String columnName=rsmd.getColumnLabel(i);
	            sb.append( "  Column: " + columnName ).append( NLCHARS);
	         }
	      }
	      catch (Exception ex2)
	      {
	        LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex2);
	      }
    	sb.append( " jasperDesign=" + jasperDesign).append(NLCHARS);
    	sb.append( "   page width=" + jasperDesign.getPageWidth()).append(NLCHARS);
    	sb.append( "   page height=" + jasperDesign.getPageHeight()).append(NLCHARS);
    	sb.append( "   pagination ="+jasperDesign.isIgnorePagination()).append(NLCHARS);

        // getPropertyNames can return null when no properties were set, which is reported instead
        // of iterated.
        String[] propNamesArr = jasperDesign.getPropertyNames();
        if( propNamesArr != null )
        {
	        for(int i=0; i < propNamesArr.length; i++)
	        {
	        	String propName = propNamesArr[i];
	        	sb.append(  "  propname="+propName+" ").append(NLCHARS);
	        }
        }
        else
        {
        	sb.append(  "   propertyNames is null").append(NLCHARS);
    	}
    	sb.append(  "Field defns:" ).append(NLCHARS);
      try
      {
        JRField[] fieldsList = jasperDesign.getFields();
        sb.append(  "Number of fields="+fieldsList.length ).append(NLCHARS);
        for(int i=0; i < fieldsList.length; i++)
        {
          JRField f = fieldsList[i];
          sb.append( "  Field "+i+". name="+f.getName()+ " classname="+f.getValueClass() ).append(NLCHARS);
        }
      }
      catch (Exception ex2)
      {
        LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex2);
      }

    	sb.append(  "Page Title:").append(NLCHARS);
    	// Title, page header, page footer and summary may each be unset depending on the options
    	// used, so each band is checked for null before its elements are listed.
    	JRBand pagetitle = jasperDesign.getTitle();
    	if( pagetitle == null )
        {
    		sb.append(  "Page Title not found").append(NLCHARS);
    	}
        else
        {
    		sb.append(  LABEL_HEIGHT+pagetitle.getHeight()).append(NLCHARS);
    		JRElement[] pagetitleElements = pagetitle.getElements();
    		for (int i=0; i < pagetitleElements.length; i++)
    		{
    			JRElement colElem = pagetitleElements[i];
    			String ctype = getClassType(colElem);
	          sb.append(  "Page Title Element:"+ctype+
					" x="+colElem.getX()+
					" y="+colElem.getY()+
					" width="+colElem.getWidth()+
					" height="+colElem.getHeight()+
					" AddlInfo="+getDefn(colElem)).append(NLCHARS);
	       }
	    }

    	sb.append(  "Page Header:").append(NLCHARS);
    	JRBand pageheader = jasperDesign.getPageHeader();
    	if( pageheader == null )
        {
    		sb.append(  "Page Header not found").append(NLCHARS);
    	}
        else
        {
    		sb.append(  LABEL_HEIGHT+pageheader.getHeight()).append(NLCHARS);
    		JRElement[] pageElements = pageheader.getElements();
    		for (int i=0; i < pageElements.length; i++)
    		{
    			JRElement colElem = pageElements[i];
    			String ctype = getClassType(colElem);
	          sb.append(  "Page Element:"+ctype+
					" x="+colElem.getX()+
					" y="+colElem.getY()+
					" width="+colElem.getWidth()+
					" height="+colElem.getHeight()+
					" AddlInfo="+getDefn(colElem)).append(NLCHARS);
	       }
	    }

    	sb.append(  "Column Header:").append(NLCHARS);
    	JRBand columnheader = jasperDesign.getColumnHeader();
    	if( columnheader == null )
        {
    		sb.append(  "Column Header not found").append(NLCHARS);
    	}
        else
        {
    		sb.append(  LABEL_HEIGHT+columnheader.getHeight()).append(NLCHARS);
    		JRElement[] columnElements = columnheader.getElements();
    		for (int i=0; i < columnElements.length; i++)
    		{
    			JRElement colElem = columnElements[i];
    			String ctype = getClassType(colElem);
	          sb.append(  "Column Element:"+ctype+
					" x="+colElem.getX()+
					" y="+colElem.getY()+
					" width="+colElem.getWidth()+
					" height="+colElem.getHeight()+
					" AddlInfo="+getDefn(colElem)).append(NLCHARS);
	       }
	    }

    	sb.append(  "Detail:").append(NLCHARS);
    	// The detail section is not null-checked; getJasperDesign adds one detail band before
    	// calling this dump.
    	JRSection dtlSection = jasperDesign.getDetailSection();
    	JRBand dtlArr[] = dtlSection.getBands();
    	for(int k=0; k < dtlArr.length; k++)
    	{
    		JRBand dtl = dtlArr[k];
    		sb.append( "   Details of ").append(k).append("as follows:").append(NLCHARS);
    		sb.append(  "    Height="+dtl.getHeight()).append(NLCHARS);
    		JRElement[] dtlElements = dtl.getElements();
    		for (int i=0; i < dtlElements.length; i++)
    		{
    			JRElement dtlElem = dtlElements[i];
    			String ctype = getClassType(dtlElem);
	          sb.append(  "     Detail Element:"+ctype+
					" x="+dtlElem.getX()+
					" y="+dtlElem.getY()+
					" width="+dtlElem.getWidth()+
					" height="+dtlElem.getHeight()+
					" AddlInfo="+getDefn(dtlElem)).append(NLCHARS);
    		}
    	}

    	sb.append(  "Page Footer:").append(NLCHARS);
    	JRBand footer = jasperDesign.getPageFooter();
    	if( footer == null )
        {
    		sb.append(  "Footer not found").append(NLCHARS);
    	}
        else
        {
    		sb.append(  LABEL_HEIGHT+footer.getHeight()).append(NLCHARS);
    		JRElement[] footerElements = footer.getElements();
    		for (int i=0; i < footerElements.length; i++)
    		{
    			JRElement dtlElem = footerElements[i];
    			String ctype = getClassType(dtlElem);
	          sb.append(  "Footer Element:"+ctype+
					" x="+dtlElem.getX()+
					" y="+dtlElem.getY()+
					" width="+dtlElem.getWidth()+
					" height="+dtlElem.getHeight()+
					" AddlInfo="+getDefn(dtlElem)).append(NLCHARS);
	       }
	    }

    	sb.append(  "Summary:").append(NLCHARS);
    	JRBand summary = jasperDesign.getSummary();
    	if( summary == null )
        {
    		sb.append(  "Summary not found").append(NLCHARS);
    	}
        else
        {
    		sb.append(  LABEL_HEIGHT+summary.getHeight()).append(NLCHARS);
    		JRElement[] summaryElements = summary.getElements();
    		for (int i=0; i < summaryElements.length; i++)
    		{
    			JRElement dtlElem = summaryElements[i];
    			String ctype = getClassType(dtlElem);
	          sb.append(  "Summary Element:"+ctype+
					" x="+dtlElem.getX()+
					" y="+dtlElem.getY()+
					" width="+dtlElem.getWidth()+
					" height="+dtlElem.getHeight()+
					" AddlInfo="+getDefn(dtlElem)).append(NLCHARS);
	       }
	    }
      LOGGER.log(Level.INFO, sb.toString() );
    }

	// Convenience form with no export type and no print preview: pagination then comes only from
	// the database setting and no serial-number column is added.
	public static JasperDesign getJasperDesign(ResultSetMetaData rsmd, SmartReportDesigner smartReportDesigner,int noOfRows) throws SmartReportException, SQLException
	{
		return getJasperDesign(rsmd, smartReportDesigner,noOfRows, null, false);
	}

	// Same as the five-argument form with print preview off, so PDF page orientation is left to
	// the computed page width.
	public static JasperDesign getJasperDesign(ResultSetMetaData rsmd, SmartReportDesigner smartReportDesigner,int noOfRows, String exportType) throws SmartReportException, SQLException
	{
		return getJasperDesign(rsmd, smartReportDesigner,noOfRows, exportType,false);
	}

	// Builds the complete design. noOfRows feeds the net-total print condition, exportType "pdf"
	// (any case) forces pagination and adds the 25-unit serial-number column, and isPrintPreview
	// only affects PDF page size and orientation. Column visibility comes from SKIP_FIELD plus the
	// print-view or column-chooser lists; a column whose upper-cased label is in the skip set gets
	// no cell in any band but is still declared as a field. A null designer, an unknown column
	// class or any other failure ends in SmartReportException.
	public static JasperDesign getJasperDesign(ResultSetMetaData rsmd,
			SmartReportDesigner smartReportDesigner,int noOfRows, String exportType,boolean isPrintPreview) throws SmartReportException, SQLException
	{

		JasperDesign jasperDesign = null;

		ResultSet rs = null;
		Connection con = null;
		// Everything below runs inside one try so any failure, including Class.forName on an
		// unknown column class, is logged and rethrown as SmartReportException with only its
		// message; the finally block still closes the connection.
		try
		{
			jasperDesign = new JasperDesign();
			if (smartReportDesigner == null)
			{
				throw new SmartReportException("SmartReportDesigner argument is null in getJasperDesign.");
			}
			String dsname = smartReportDesigner.getDsName();
			// The designer is initialised with its data-source name before a connection to that
			// data source is opened.
			smartReportDesigner.init(dsname);
			// This connection is used only for the border check below and is closed in the finally
			// block.
			con=ConnectionUtil.getConnection(dsname);
			DBUtil.querylog(" Jasper Query :" + smartReportDesigner.getQuery());

			// Pagination defaults to the DEFAULT_JASPER_PAGINATION database setting and is forced
			// on for PDF export; this flag then decides margins, ignorePagination, colors,
			// page-footer contents and the position of net-total cells.
			boolean isPaginationAllowed = checkPagination();
			if ("pdf".equalsIgnoreCase(exportType))
			{
				isPaginationAllowed = true;
			}

			Hashtable jasperProp = smartReportDesigner.getJasperProp();

			String broughtForwardText = smartReportDesigner
			.getBroughtForwardText();
			String outletName = smartReportDesigner.getOutletName();
			String addressOne = smartReportDesigner.getAddressOne();
			String addressTwo = smartReportDesigner.getAddressTwo();

            // The border flag is read through one of two designer overloads depending on
            // CommonUtil.isDEWebReporter; the connection-taking overload receives the connection
            // opened above.
            if(CommonUtil.isDEWebReporter()){
                is_border_enabled = smartReportDesigner.isBorderEnabledForExportSheet(con);
            }else{
                is_border_enabled = smartReportDesigner.isBorderEnabledForExportSheet();
            }
			String summaryPrintText = smartReportDesigner.getSummaryText();
			boolean includeTotalForwards = smartReportDesigner.getTotalBRF();
			// A non-empty SUM_COLUMN with grouping disabled switches sum printing on; this must
			// run before getPrintSum is read below, which then also enables the net-total column
			// footer and the second summary line.
			if(jasperProp.get("SUM_COLUMN")!=null && !smartReportDesigner.getGroupEnabled() && !"".equals(jasperProp.get("SUM_COLUMN")))
			{
				smartReportDesigner.setPrintSum(true);
			}

			// Optional map from column label to an expression text that replaces the generated
			// net-total expression for that column wherever the formula map is checked below.
			LinkedHashMap<String, String> ColumnsThatHaveFormula = jasperProp.get("COLUMN_WITH_FORMULA") == null
					? new LinkedHashMap<String, String>() : (LinkedHashMap) jasperProp.get("COLUMN_WITH_FORMULA");

			boolean includeSumColumn = smartReportDesigner.getPrintSum();
			boolean printTitleOnEachPage = smartReportDesigner
			.getPrintTitleOnEachPage();
			Hashtable printSummaryValues = smartReportDesigner
			.getPrintSummaryValues();
			boolean groupSumRequired = smartReportDesigner.getGroupSumRequired();

			String groupSumTextColumn = smartReportDesigner
			.getGroupSumTextColumn();
			String groupSumText = smartReportDesigner.getGroupSumText();
			String summaryTextColumn = smartReportDesigner.getSummaryTextColumn();
			String bfTextColumn = smartReportDesigner.getBfTextColumn();
			boolean useGroupTotalForBroughtForward = smartReportDesigner
			.getGroupTotalAsBRFTotal();
			String onGroupColumn = smartReportDesigner.getGroupTotalBRFColumn();
			int cellSpace = smartReportDesigner.getCellSpace();
			boolean displayOpeningBalance = smartReportDesigner
			.getDisplayOpeningBalance();
			HashMap printOpeningValues = smartReportDesigner.getOpeningValues();
			boolean printRepTitleOnlyOnEachPage = smartReportDesigner
					.getPrintRepTitleOnlyOnEachPage();
			boolean printSubTitleOnFirstPageOnly = smartReportDesigner
					.getPrintSubTitleOnFirstPageOnly();

			//Cell Space implementation for pdf

			int pdfCellSpace = smartReportDesigner.getPdfCellSpace();

			String jasperPropCol = null;
			String jasperPropColWidth = null;
			String jasperPropColTitle = null;
			String jasperPropColAlign = null;
			String jasperPropColPattern = null;
			String columnLabel = null;
			String columnLabelUppercase = null;

			// SKIP_FIELD is a comma list matched against upper-cased column labels, e.g. "qty,
			// Rate" becomes {"QTY", "RATE"}.
			String skipField = (String)jasperProp.get("SKIP_FIELD");
			String[] skipFieldArr = new String[0];
			if( skipField != null )
			{
				skipFieldArr = skipField.split(",");
			}
			Set skipFieldSet = new HashSet();
			for (int i = 0; i < skipFieldArr.length; i++) {
				skipFieldSet.add(skipFieldArr[i].toUpperCase().trim());
			}
			// FIELD_TYPE lists columns, upper-cased and trimmed, whose Timestamp values are shown
			// with time of day instead of date only.
			String typeField = (String) jasperProp.get("FIELD_TYPE");
			String[] typeFieldArr = new String[0];
			if (typeField != null) {
				typeFieldArr = typeField.split(",");
			}
			Set typeFieldSet = new HashSet();
			for (int i = 0; i < typeFieldArr.length; i++) {
				typeFieldSet.add(typeFieldArr[i].toUpperCase().trim());
			}
			int columnCount = rsmd.getColumnCount();

			// chk for skip field set
            if(smartReportDesigner.getPrintViewColumns() != null && !CommonUtil.checkWebReporter()){
                // if skip including in printView
                String skipChoosen    = smartReportDesigner.getPrintViewColumns();
                // Print-view list: every result column whose label is not in the comma list
                // (compared ignoring case, without trimming) joins the skip set. This branch
                // applies only outside the web reporter and takes precedence over the column
                // chooser.
                String[] skipChoosenArr = skipChoosen.split(",");
                for (int i = 1; i <= columnCount; i++) {
                    boolean flag = false;
                    for (int j = 0; j < skipChoosenArr.length; j++) {
                        if(skipChoosenArr[j].equalsIgnoreCase(rsmd.getColumnLabel(i))){
                            flag = true;
                            break;
                        }
                    }
                    if(!flag){
                        skipFieldSet.add(rsmd.getColumnLabel(i).toUpperCase().trim());                        
                    }
                }
            }else if(smartReportDesigner.getColumnChooser() != null && !CommonUtil.checkWebReporter()){
                // if skip including in columnchooser
                String skipChoosen    = smartReportDesigner.getColumnChooser();
                // Column-chooser list, used only when no print-view list is set: it hides every
                // column it does not name, in the same way.
                String[] skipChoosenArr = skipChoosen.split(",");
                for (int i = 1; i <= columnCount; i++) {
                    boolean flag = false;
                    for (int j = 0; j < skipChoosenArr.length; j++) {
                        if(skipChoosenArr[j].equalsIgnoreCase(rsmd.getColumnLabel(i))){
                            flag = true;
                            break;
                        }
                    }
                    if(!flag){
                        skipFieldSet.add(rsmd.getColumnLabel(i).toUpperCase().trim());
                    }
                }
            }
			
			
			int pageWidth = 0;
			// An explicit integer JASPER.PAGE_WIDTH wins; otherwise the width is estimated from
			// the visible columns.
			if(jasperProp.get("JASPER.PAGE_WIDTH")!=null && isIntValue((String)jasperProp.get("JASPER.PAGE_WIDTH")))
			{
				pageWidth = Integer.parseInt((String)jasperProp.get("JASPER.PAGE_WIDTH"));
			}
			else
			{
				int tTotalColwidth = 0;
				for (int i = 1; i <= columnCount; i++) {
					columnLabel = rsmd.getColumnLabel(i);
					columnLabelUppercase = columnLabel.toUpperCase();
					jasperPropColWidth = null;
					if (!skipFieldSet.contains(columnLabelUppercase)) {
						jasperPropCol = (String) jasperProp
						.get(columnLabel);
						// A column's _WIDTH key is read only when the bare column label is itself
						// a jasperProp key; this same rule is used in every band below.
						if (jasperPropCol != null) {
							jasperPropColWidth = (String) jasperProp
							.get(columnLabel + LABEL_WIDTH1);
						}
						if (jasperPropColWidth != null) {
							// Configured columns add their width plus cellSpace, default columns
							// add only 70. A non-integer _WIDTH throws here and surfaces as
							// SmartReportException through the outer catch.
							tTotalColwidth += Integer
							.parseInt(jasperPropColWidth)
							+ cellSpace;
						} else {
							tTotalColwidth += DEFAULT_COLUMN_WIDTH;
						}
					}
				}
				// Example: visible columns with _WIDTH 100, default and default, cellSpace 5 give
				// 105 + 70 + 70 = 245, then 245 - 5 + 40 = 280.
				pageWidth = tTotalColwidth - cellSpace + 40;
			}

			if(isPaginationAllowed)
			{
				// Pagination widens the page by 25; the example above becomes 305.
				pageWidth = pageWidth + 25;
			}

			// Reached, for example, when JASPER.PAGE_WIDTH is "0" and pagination is off.
			if (pageWidth == 0)
			{
				pageWidth = DEFAULT_PAGE_WIDTH;
			}


			// Pdf page orientation: landscape or portrait

			int pageHeight = 842;
			// Width of full-row elements (title, address rows, subtitle, group header, net-total
			// label); the example gives 305 - 40 - 5 = 260.
			int totalColumnWidth = pageWidth-40-cellSpace;

			int leftMargin = 20;
			int rightMargin = 0;
			int topMargin = 0;
			int bottomMargin = 0;

			// Without pagination only the left margin is set, and ignorePagination is switched on
			// further below.
			if( isPaginationAllowed ) {
				rightMargin = 20;
				topMargin = 10;
				bottomMargin = 20;
			}


			// PDF print preview of a page wider than 595 switches to landscape, height 595 and
			// width of at least 842; a page of 595 or less is set to portrait 595 by 842. The
			// local pageWidth is left unchanged, so the footer positions below still use the
			// computed width.
			if ( isPrintPreview && pageWidth > 595&&exportType!=null&&exportType.equalsIgnoreCase("pdf")) {
				jasperDesign.setOrientation(OrientationEnum.LANDSCAPE);
				jasperDesign.setPageHeight(595);
				jasperDesign.setPageWidth(Math.max(842, pageWidth));
			}else if( isPrintPreview &&exportType!=null&&exportType.equalsIgnoreCase("pdf")&&pageWidth<=595){
			    jasperDesign.setOrientation(OrientationEnum.PORTRAIT);
			    jasperDesign.setPageHeight(842);
                jasperDesign.setPageWidth(595);
			}
			else {
				// Every other case keeps height 842 and the computed width.
				jasperDesign.setPageHeight(pageHeight);
				jasperDesign.setPageWidth(pageWidth);
			}

			LOGGER.log(Level.INFO, "Height :- "+jasperDesign.getPageHeight()+" --   Width: "+jasperDesign.getPageWidth()+" Orientation "+jasperDesign.getOrientationValue()+" -- real values "+pageHeight+" -- "+pageWidth);
			
			
			JRDesignBand band = null;
			JRDesignBand lastPageBand = null;

			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			JRDesignStaticText staticText = null;
			JRDesignStyle bigFont = null;

			String reportTitle = smartReportDesigner.getTitle();
			if (reportTitle == null) {
				reportTitle = "";
			}

			String reportTitleAlign=null;
			String reportSubTitle = smartReportDesigner.getSubTitle();
			reportTitleAlign = smartReportDesigner.getTitlePosition();

			if (reportSubTitle == null) {
				reportSubTitle = "";
			}

			// SUM_COLUMN entries are trimmed but keep their case; sumColumnSet is matched against
			// exact column labels, while class lookups below upper-case the name.
			String jasperPropSumColumn = (String)jasperProp.get(LABEL_SUM_COLUMN);
			String[] sumColumn = new String[0];
			if( jasperPropSumColumn != null )
			{
				sumColumn = jasperPropSumColumn.split(",");
			}
			Set sumColumnSet = new HashSet();
			for (int i = 0; i < sumColumn.length; i++)
			{
				sumColumn[i] = sumColumn[i].trim();
				sumColumnSet.add(sumColumn[i]);
			}

			Hashtable rsmdClassname = new Hashtable();
			// Map from upper-cased label to column class name; filling from the last column to the
			// first means that, for duplicate labels, the first column's class is the one kept.
			for (int i = rsmd.getColumnCount(); i >= 1; i--)
			{
				String columnName = rsmd.getColumnLabel(i);
				String columnClassname = rsmd.getColumnClassName(i);
				rsmdClassname.put(columnName.toUpperCase(), columnClassname);
			}

			String groupColumn = (String) jasperProp.get("GROUP_COLUMN");
			String[] groupColumnArr = new String[0];
			// GROUP_COLUMN entries are not trimmed; each is used as the group name and inside
			// $F{...}, so it must match a column label exactly.
			if (groupColumn != null && groupColumn.trim().length() > 0) {
				groupColumnArr = groupColumn.split(",");
			}

			// The design name is the title without slashes; titles longer than 30 characters are
			// cut to their first 25 characters, then XML-escaped and trimmed.
			String repTitle = reportTitle.replace("/", "");
			if(repTitle.length()>30)
			{
				repTitle=repTitle.substring(0, 25);
				repTitle = StringEscapeUtils.escapeXml(repTitle);
				jasperDesign.setName(repTitle.trim());
			}
			else
			{
				repTitle = StringEscapeUtils.escapeXml(repTitle);
				jasperDesign.setName(repTitle);
			}

			jasperDesign.setColumnWidth(totalColumnWidth);
			jasperDesign.setColumnSpacing(0);

			jasperDesign.setLeftMargin(leftMargin);
			jasperDesign.setRightMargin(rightMargin);
			jasperDesign.setTopMargin(topMargin);
			jasperDesign.setBottomMargin(bottomMargin);
			// Without pagination the report becomes one continuous page.
			if( !isPaginationAllowed )
			{
				jasperDesign.setIgnorePagination(true);
			}

			//Styles
			JRDesignStyle normalFont = new JRDesignStyle();
			// The only default style; elements built below pick their style explicitly.
			normalFont.setName("Arial_Normal");
			normalFont.setDefault(true);
			normalFont.setFontName(FONT_DEJAVU_SANS);
			normalFont.setFontSize(8);
			normalFont.setPdfFontName(FONT_HELVETICA);
			normalFont.setPdfEncoding(LABEL_PDF_ENCODE);
			normalFont.setPdfEmbedded(false);
			jasperDesign.addStyle(normalFont);

			JRDesignStyle boldFont = new JRDesignStyle();
			boldFont.setName("Arial_Bold");
			boldFont.setDefault(false);
			boldFont.setFontName(FONT_DEJAVU_SANS);
			boldFont.setFontSize(8);
			boldFont.setBold(true);
			boldFont.setPdfFontName("Helvetica-Bold");
			boldFont.setPdfEncoding(LABEL_PDF_ENCODE);
			boldFont.setPdfEmbedded(false);
			jasperDesign.addStyle(boldFont);

			JRDesignStyle italicSmallFont = new JRDesignStyle();
			italicSmallFont.setName("Arial_ItalicSmall");
			italicSmallFont.setDefault(false);
			italicSmallFont.setFontName(FONT_DEJAVU_SANS);
			italicSmallFont.setFontSize(8);
			italicSmallFont.setItalic(true);
			italicSmallFont.setPdfFontName("Helvetica-Oblique");
			italicSmallFont.setPdfEncoding(LABEL_PDF_ENCODE);
			italicSmallFont.setPdfEmbedded(false);
			jasperDesign.addStyle(italicSmallFont);
			//Styles - end

			//variables
			for (int i = 0; i < sumColumn.length; i++)
			{
				// One report-wide sum variable per SUM_COLUMN entry, named "<column>_VAR", which
				// every brought-forward, net-total and summary expression refers to.
				JRDesignVariable variable = new JRDesignVariable();
				variable.setName(sumColumn[i] + "_VAR");
				variable.setCalculation(CalculationEnum.SUM);
				variable.setResetType(ResetTypeEnum.REPORT);
				String cl = (String) rsmdClassname.get(sumColumn[i].toUpperCase());
				
				// An entry with no matching column only logs, so no variable exists for it.
				if(cl==null)
				{
					LOGGER.log(Level.INFO, "Class Name null for the column : "+sumColumn[i]);
				}
				else
				{
					// String stays String, Integer stays Integer, and every other class is summed
					// as Double.
					boolean isInt = false;
					if(LABEL_JAVA_STRING.equalsIgnoreCase(cl))
					{
						variable.setValueClassName(LABEL_JAVA_STRING);
					}
					else if(LABEL_JAVA_INTEGER.equalsIgnoreCase(cl))
					{
						variable.setValueClassName(LABEL_JAVA_INTEGER);
						isInt = true;
					}
					else
					{
						variable.setValueClassName(LABEL_JAVA_DOUBLE);
					}

					expression = null;
					expression = new JRDesignExpression();
					expression.setValueClassName(LABEL_JAVA_DOUBLE);
					// The opening value is pasted into the expression text unchanged, e.g. opening
					// 150.5 gives "new Double(150.5)", so it must be a valid numeric literal.
					if (printOpeningValues != null
							&& printOpeningValues.get(sumColumn[i]) != null) {
						expression
						.setText("new Double("
								+ printOpeningValues.get(sumColumn[i])
								+ ")");
					} else {
						if(isInt)
						{
							expression
							.setText("new java.lang.Integer(0)");
						}
						else
						{
							expression
							.setText("new Double(0.00)");
						}
					}
					if(LABEL_JAVA_STRING.equalsIgnoreCase(cl))
					{
						expression.setValueClassName(LABEL_JAVA_STRING);
					}
					else if(LABEL_JAVA_INTEGER.equalsIgnoreCase(cl))
					{
						expression.setValueClassName(LABEL_JAVA_INTEGER);
					}
					else
					{
						expression.setValueClassName(LABEL_JAVA_DOUBLE);
					}
					variable.setInitialValueExpression(expression);

					expression = null;
					expression = new JRDesignExpression();
					if(LABEL_JAVA_STRING.equalsIgnoreCase(cl))
					{
						expression.setValueClassName(LABEL_JAVA_STRING);
					}
					else if(LABEL_JAVA_INTEGER.equalsIgnoreCase(cl))
					{
						expression.setValueClassName(LABEL_JAVA_INTEGER);
					}
					else
					{
						expression.setValueClassName(LABEL_JAVA_DOUBLE);
					}


					// BigDecimal columns are converted to Double, matching the Double value class
					// chosen above.
					if(LABEL_JAVA_BIGDECIMAL.equalsIgnoreCase(cl)){
						expression.setText("new Double($F{"+sumColumn[i]+"}.doubleValue())");
					}else{
						expression.setText("$F{"+sumColumn[i]+"}");
					}
					variable.setExpression(expression);
					jasperDesign.addVariable(variable);
				}
			}
			//variables - end

			//table pre-size variables
			int currentXPos = 0;
			// These four locals are reused by every band below; currentXPos and bandCondition are
			// reset before each band that lays out columns.
			int columnWidth = DEFAULT_COLUMN_WIDTH;
			JRDesignExpression expressionPrint = new JRDesignExpression();
			String bandCondition = "";
			//table pre-size variables - end


			//Dummy Group - brought forward row repeated on each page - Starts
			if ( includeTotalForwards )
			{
				JRDesignGroup groupDummy = new JRDesignGroup();
				groupDummy.setName("dummyGroup");
				groupDummy.setReprintHeaderOnEachPage(true);
				groupDummy.setStartNewColumn(false);

				expressionPrint.setValueClassName(LABEL_JAVA_BOOLEAN);

				band = new JRDesignBand();
				band.setHeight(20);
				band.setSplitType(SplitTypeEnum.PREVENT);
				for (int i = 1; i <= columnCount; i++)
				{
					columnLabel = rsmd.getColumnLabel(i);
					columnLabelUppercase = columnLabel.toUpperCase();
					textField =  null;
					staticText = null;
					if( !skipFieldSet.contains(columnLabelUppercase)  )
					{
						// Sum columns show the running total carried into the page. Example with
						// opening 100 and no group total: page 1 shows 100.00 and later pages show
						// AMOUNT_VAR + 100.
						if( sumColumnSet.contains(columnLabel) )
						{
							textField = new JRDesignTextField();
							textField.setX(currentXPos);
							textField.setY(0);
							textField.setWidth(columnWidth);
							textField.setHeight(19);
							textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
							textField.setMode(ModeEnum.OPAQUE);
							textField.setStyle(normalFont);
							textField.setBlankWhenNull(true);

							expression = new JRDesignExpression();
							expression.setValueClassName(LABEL_JAVA_DOUBLE);
							if (displayOpeningBalance && printOpeningValues != null
									&& printOpeningValues.get(columnLabel) != null) {
								// The group-total form reads "<column>_<onGroupColumn>_VAR", which
								// is created only when group sums are required and onGroupColumn
								// is listed in GROUP_COLUMN.
								if (useGroupTotalForBroughtForward) {
									expression.setText("$V{PAGE_NUMBER}"
											+ ".intValue()"
											+ "!=1?$V{"
											+ columnLabel + "_"
											+ onGroupColumn
											+ "_VAR}"
											+ ":new Double("
											+ printOpeningValues
											.get(columnLabel)
											+ ")");
								} else {
									expression.setText("$V{PAGE_NUMBER}"
											+ ".intValue()"
											+ "!=1?new Double($V{"
											+  columnLabel + "_VAR"
											+ "}.doubleValue()+"
											+ printOpeningValues.get(columnLabel)
											+ "):new Double("
											+ printOpeningValues.get(columnLabel)
											+ ")");
								}
							} else {
								if (useGroupTotalForBroughtForward) {
									expression
									.setText("$V{" + columnLabel
											+ "_"
											+ onGroupColumn
											+ "_VAR}");
								} else {
									expression.setText("$V{" + columnLabel
											+ "_VAR" + "}");
								}
							}

							textField.setPattern("0.00");

							// Without an opening balance the whole row is hidden on page 1; the
							// condition is closed with " )" after the loop.
							if (!displayOpeningBalance) {
								bandCondition = "new Boolean(((Integer)$V{PAGE_NUMBER}).intValue()!=1 ";
							}

							textField.setExpression(expression);
							textField.setStretchWithOverflow(true);
							textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
							setBorder(textField);

						}
						else if (columnLabel.equals(bfTextColumn))
						{
							textField = new JRDesignTextField();
							textField.setX(currentXPos);
							textField.setY(0);
							textField.setWidth(columnWidth);
							textField.setHeight(19);
							textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
							textField.setMode(ModeEnum.OPAQUE);
							textField.setStyle(normalFont);
							textField.setBlankWhenNull(true);

							expression = new JRDesignExpression();
							expression.setValueClassName(LABEL_JAVA_STRING);
							// First page reads "Opening Balance", later pages the brought-forward
							// text, escaped so it stays a valid Java string literal inside the
							// expression.
							expression.setText("$V{PAGE_NUMBER}.intValue()"
									+ "!=1?\""
									+ StringEscapeUtils.escapeJava(broughtForwardText)
									+ "\":\"Opening Balance\"");
							textField.setExpression(expression);
							textField.setStretchWithOverflow(true);
							textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
							setBorder(textField);
						}
						else
						{
							// Every other visible column gets an empty cell so the row keeps the
							// same column grid as the detail band.
							staticText = new JRDesignStaticText();
							staticText.setX(currentXPos);
							staticText.setY(0);
							staticText.setWidth(columnWidth);
							staticText.setHeight(19);
							staticText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
							staticText.setKey(LABEL_ELEMENT_90);
							staticText.setStyle(normalFont);

							staticText.setText("");
							setBorder(staticText);
						}

						jasperPropCol = null;
						jasperPropColWidth = null;
						jasperPropColTitle = null;
						jasperPropColAlign = null;
						jasperPropCol = (String) jasperProp
						.get(columnLabel);
						if (jasperPropCol != null) {
							jasperPropColWidth = (String) jasperProp
							.get(columnLabel + LABEL_WIDTH1);
							jasperPropColTitle = (String) jasperProp
							.get(columnLabel + LABEL_TITLE);
							jasperPropColAlign = (String) jasperProp
							.get(columnLabel + LABEL_ALIGN);
						}
						// A non-integer _WIDTH falls back to the default width; x always advances
						// by the width actually used, keeping this row aligned with the other
						// bands.
						if (jasperPropColWidth != null) {
							int columnDesignerWidth = columnWidth;
							if (isIntValue(jasperPropColWidth)) {
								columnDesignerWidth = Integer
								.parseInt(jasperPropColWidth);
							}
							if (textField != null) {
								textField.setWidth(columnDesignerWidth);
							} else {
								staticText.setWidth(columnDesignerWidth);
							}
							currentXPos = currentXPos + columnDesignerWidth;
						} else {
							currentXPos = currentXPos + columnWidth;
						}

						if (sumColumnSet.contains(columnLabel)) {
							band.addElement(textField);
						} else if (columnLabel.equals(bfTextColumn)) {
							band.addElement(textField);
						} else {
							band.addElement(staticText);
						}

						// A blank spacer cell of cellSpace width follows each visible column, as
						// it does in every other band.
						if ( cellSpace != 0 ) {
							staticText = null;
							staticText = new JRDesignStaticText();
							setCellSpace(cellSpace, staticText, normalFont, 19,
									currentXPos);
							band.addElement(staticText);
							currentXPos = currentXPos + cellSpace;
						}

					}

				}
				// Only applied when opening balances are not displayed, matching where the
				// condition text was started.
				if (!displayOpeningBalance) {
					bandCondition = bandCondition + " )";
					LOGGER.log(Level.INFO, bandCondition);
					expressionPrint.setText(bandCondition);
					band.setPrintWhenExpression(expressionPrint);
				}

				band.setSplitType(SplitTypeEnum.PREVENT);
				((JRDesignSection) groupDummy.getGroupHeaderSection()).addBand(band);
				jasperDesign.addGroup(groupDummy);
			}
			//Dummy Group - Ends

			//Groupings - starts
			for( int i = 0; i < groupColumnArr.length; i++ )
			{
				JRDesignGroup group = new JRDesignGroup();
				group.setName(groupColumnArr[i]);


				if( groupSumRequired ) {


					for (int j = 0; j < sumColumn.length; j++)
					{
						JRDesignVariable groupSumVariable = null;

						// Per-group sum "<column>_<group>_VAR", reset whenever that group's value
						// changes; the group footer reads it.
						groupSumVariable = new JRDesignVariable();
						groupSumVariable.setName( sumColumn[j]+"_"+groupColumnArr[i]+"_VAR");
						groupSumVariable.setCalculation(CalculationEnum.SUM);
						groupSumVariable.setResetType(ResetTypeEnum.GROUP);
						groupSumVariable.setResetGroup(group);

						// A sum column missing from the result set gives a null class here and is
						// summed as Double.
						String cl = (String) rsmdClassname.get(sumColumn[j].toUpperCase());
						if(LABEL_JAVA_STRING.equalsIgnoreCase(cl))
						{
							groupSumVariable.setValueClassName(LABEL_JAVA_STRING);
						}
						else
						{
							groupSumVariable.setValueClassName(LABEL_JAVA_DOUBLE);
						}

						expression = null;
						expression = new JRDesignExpression();
						expression.setValueClassName(LABEL_JAVA_DOUBLE);
						expression.setText("new Double(0.00)");
						groupSumVariable.setInitialValueExpression(expression);

						expression = null;

						expression = new JRDesignExpression();
						if(LABEL_JAVA_STRING.equalsIgnoreCase(cl))
						{
							expression.setValueClassName(LABEL_JAVA_STRING);
						}
						else
						{
							expression.setValueClassName(LABEL_JAVA_DOUBLE);
						}

						if(LABEL_JAVA_BIGDECIMAL.equalsIgnoreCase(cl)){
							expression.setText("new Double($F{" + sumColumn[j] + "}.doubleValue())");
						}else{
							expression.setText("$F{" + sumColumn[j] + "}");
						}
						groupSumVariable.setExpression(expression);
						jasperDesign.addVariable(groupSumVariable);
					}
				}


				expression = new JRDesignExpression();
				expression.setValueClassName(LABEL_JAVA_STRING);
				expression.setText("$F{" + groupColumnArr[i] + "}");

				group.setExpression(expression);
				//Group Header - Starts
				band = new JRDesignBand();
				band.setHeight(20);
				band.setSplitType(SplitTypeEnum.PREVENT);

				textField = new JRDesignTextField();
				textField.setX(0);
				textField.setY(0);
				textField.setWidth(totalColumnWidth);
				textField.setHeight(15);
				textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				textField.setMode(ModeEnum.OPAQUE);

				// Without pagination, group header levels alternate between two background colors
				// by group index; with pagination one fixed pair of colors is used.
				if(!isPaginationAllowed){
					if( (i%2) == 0 ){
						textField.setBackcolor(Color.decode("#D0F5A9"));
						textField.setForecolor(Color.BLACK);
					} else {
						textField.setBackcolor(Color.decode("#B1D864"));
						textField.setForecolor(Color.BLACK);
					}
				} else {
					textField.setBackcolor(Color.decode("#0479BF"));
					textField.setForecolor(Color.decode("#6f4063"));
				}
				bigFont = new JRDesignStyle();
				bigFont.setName("Sans_Italic");
				bigFont.setDefault(true);
				bigFont.setFontName(FONT_DEJAVU_SANS);
				bigFont.setFontSize(10);
				bigFont.setPdfFontName(FONT_HELVETICA);
				bigFont.setPdfEncoding(LABEL_PDF_ENCODE);
				bigFont.setPdfEmbedded(false);
				bigFont.setBold(true);
				// The Sans_Italic style is registered once; later groups reuse the registered
				// instance from the styles map.
				if (jasperDesign.getStylesMap().containsKey("Sans_Italic")) {
					bigFont = (JRDesignStyle) jasperDesign.getStylesMap().get("Sans_Italic");
				} else {
					jasperDesign.addStyle(bigFont);
				}


				textField.setStyle(bigFont);
				textField.setBlankWhenNull(true);

				expression = new JRDesignExpression();
				expression.setValueClassName(LABEL_JAVA_STRING);
				expression.setText("$F{" + groupColumnArr[i] + "}");
				textField.setExpression(expression);
				textField.setStretchWithOverflow(true);
				textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				setBorder(textField);
				band.addElement(textField);

				((JRDesignSection) group.getGroupHeaderSection()).addBand(band);
				//Group Header - Ends

				//Group Footer
				band  = new JRDesignBand();
				// Footer cells are built only when group sums are required; otherwise an empty
				// band is still attached to the group footer.
				if( groupSumRequired ) {

					band.setHeight(15);

					expressionPrint = new JRDesignExpression();
					expressionPrint.setValueClassName(LABEL_JAVA_BOOLEAN);

					bandCondition = "";
					currentXPos = 0;
					for (int j = 1; j <= columnCount; j++)
					{
						columnLabel = rsmd.getColumnLabel(j);
						columnLabelUppercase = columnLabel.toUpperCase();

						textField = null;
						staticText = null;

						if( !skipFieldSet.contains(columnLabelUppercase)  )
						{
							if( sumColumnSet.contains(columnLabel) )
							{
								textField = new JRDesignTextField();
								expression = null;
								textField.setX(currentXPos);
								textField.setY(0);
								textField.setWidth(columnWidth);
								textField.setHeight(14);
								textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
								textField.setMode(ModeEnum.OPAQUE);
								textField.setStyle(italicSmallFont);
								textField.setForecolor(Color.BLACK);
								textField.setBackcolor(Color.decode(LABEL_COLOR_C7E6FF));
								textField.setBlankWhenNull(true);

								expression = new JRDesignExpression();
								expression.setValueClassName(LABEL_JAVA_DOUBLE);
								// Shows 0 when the group variable is still null.
								expression.setText("$V{"+ columnLabel + "_"
										+ groupColumnArr[i] + "_VAR}!=null?$V{"+ columnLabel + "_"
										+ groupColumnArr[i] + "_VAR}:new Double(0)");

								textField.setPattern("0.00");
								textField.setExpression(expression);
								textField.setStretchWithOverflow(true);
								textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
								setBorder(textField);
							}
							else
							{

								staticText = new JRDesignStaticText();
								staticText.setX(currentXPos);
								staticText.setY(0);
								staticText.setWidth(columnWidth);
								staticText.setHeight(14);
								staticText.setForecolor(Color.BLACK);
								staticText.setBackcolor(Color.decode(LABEL_COLOR_C7E6FF));
								staticText.setMode(ModeEnum.OPAQUE);
								staticText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
								staticText.setKey(LABEL_ELEMENT_90);
								staticText.setStyle(italicSmallFont);

								// Only the configured text column carries the group-total caption;
								// the other non-sum cells stay blank.
								if ( columnLabel.equals(groupSumTextColumn) )
								{
									staticText.setText(groupSumText);
								}
								else
								{
									staticText.setText("");
								}

								setBorder(staticText);
							}

							jasperPropCol = null;
							jasperPropColWidth = null;
							jasperPropColTitle = null;
							jasperPropColAlign = null;
							jasperPropCol = (String)jasperProp.get(columnLabel);

							if( jasperPropCol != null )
							{
								jasperPropColWidth = (String)jasperProp.get(columnLabel+LABEL_WIDTH1);
								jasperPropColTitle = (String)jasperProp.get(columnLabel+LABEL_TITLE);
								jasperPropColAlign = (String) jasperProp.get(columnLabel+LABEL_ALIGN);
							}


							if( jasperPropColWidth != null )
							{
								int columnDesignerWidth = columnWidth;
								if( isIntValue(jasperPropColWidth) )
								{
									columnDesignerWidth = Integer.parseInt(jasperPropColWidth);
								}
								if( textField != null )
								{
									textField.setWidth(columnDesignerWidth);
								}
								else
								{
									staticText.setWidth(columnDesignerWidth);
								}
								currentXPos = currentXPos + columnDesignerWidth;
							}
							else
							{
								currentXPos = currentXPos + columnWidth;
							}

							if( sumColumnSet.contains(columnLabel) )
							{
								band.addElement(textField);
							}
							else
							{
								band.addElement(staticText);
							}


							if ((cellSpace != 0)) {
								staticText = null;
								staticText = new JRDesignStaticText();
								setCellSpace(cellSpace, staticText, italicSmallFont, 14, currentXPos);
								staticText.setForecolor(Color.BLACK);
								staticText.setBackcolor(Color.decode(LABEL_COLOR_C7E6FF));
								staticText.setMode(ModeEnum.OPAQUE);
								setBorder(staticText);
								band.addElement(staticText);
								currentXPos = currentXPos + cellSpace;
							}
						}
					}
				}
				band.setSplitType(SplitTypeEnum.PREVENT);
				((JRDesignSection) group.getGroupFooterSection()).addBand(band);


				jasperDesign.addGroup(group);


			}
			//Groupings - ends

			//fields
			for ( int i = 1; i <= columnCount; i++ )
			{
				// Every result column is declared as a field, skipped ones included, so group,
				// bold-condition and formula expressions can still reference hidden columns.
				String columnName = rsmd.getColumnLabel(i);
				String columnClassname = rsmd.getColumnClassName(i);
				// An unknown class name throws ClassNotFoundException, which aborts the design
				// through the outer catch.
				Class columnClass = Class.forName(columnClassname);
				JRDesignField field = new JRDesignField();
				field.setName(columnName);
				field.setValueClass(columnClass);
				jasperDesign.addField(field);
			}
			//fields - end

			//Title - starts
			int titleHeight = 18;
			int subtitleHeight = 18;
			// The band starts 36 high: an 18-unit title row plus room for one 18-unit row below
			// it.
			int titleBandHeight = titleHeight + subtitleHeight;

			band = new JRDesignBand();
			band.setHeight(titleBandHeight);
			band.setSplitType(SplitTypeEnum.PREVENT);

			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(0);

			staticText.setWidth(totalColumnWidth);
			staticText.setHeight(titleHeight);
			staticText.setBold(true);
			staticText.setUnderline(true);
			staticText.setForecolor(Color.decode("#1489A2"));
			staticText.setMode(ModeEnum.OPAQUE);
			// Title alignment defaults to CENTER for any value other than RIGHT or LEFT.
			if(LABEL_RIGHT.equalsIgnoreCase(reportTitleAlign)){
				staticText.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
			}
			else if("LEFT".equalsIgnoreCase(reportTitleAlign)){
				staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
			}
			else{
				staticText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
			}
			staticText.setKey(LABEL_ELEMENT_90);
			bigFont = new JRDesignStyle();
			bigFont.setName("Sans_Normal");
			bigFont.setDefault(true);
			bigFont.setFontName(FONT_DEJAVU_SANS);
			// Title font size follows the row height, 18 - 5 = 13.
			bigFont.setFontSize((titleHeight-5));
			bigFont.setPdfFontName(FONT_HELVETICA);
			bigFont.setPdfEncoding(LABEL_PDF_ENCODE);
			bigFont.setPdfEmbedded(false);
			bigFont.setBold(true);
			jasperDesign.addStyle(bigFont);
			staticText.setStyle(bigFont);
			staticText.setVerticalAlignment(VerticalAlignEnum.MIDDLE);

			// A non-empty outlet name takes the title row unless only the report title is wanted;
			// the report title then moves into the subtitle text.
			if (outletName != null && !"".equalsIgnoreCase(outletName) && !printRepTitleOnlyOnEachPage ) {
				staticText.setText(outletName);
			}else{
				staticText.setText(reportTitle);
			}

			setBorder(staticText);
			band.addElement(staticText);

			// Sans_Bold is reused by the address rows and the subtitle field.
			bigFont = new JRDesignStyle();
			bigFont.setName("Sans_Bold");
			bigFont.setDefault(true);
			bigFont.setFontName(FONT_DEJAVU_SANS);
			bigFont.setFontSize(8);
			bigFont.setPdfFontName(FONT_HELVETICA);
			bigFont.setPdfEncoding(LABEL_PDF_ENCODE);
			bigFont.setPdfEmbedded(false);
			bigFont.setBold(true);
			jasperDesign.addStyle(bigFont);

			//Title - ends

			//Outlet details - Starts
			if (addressOne != null && !"".equalsIgnoreCase(addressOne) && !printRepTitleOnlyOnEachPage) {

				staticText = new JRDesignStaticText();
				staticText.setX(0);
				staticText.setY(titleHeight);
				staticText.setWidth(totalColumnWidth);
				staticText.setHeight(subtitleHeight);
				if (isPaginationAllowed) {
					staticText.setForecolor(Color.decode(LABEL_COLOR_0033CC));
				} else {
					staticText.setBackcolor(Color.decode(LABEL_COLOR_DBDBDB));
					staticText.setForecolor(Color.decode(LABEL_COLOR_3F3B3B));
				}
				staticText.setMode(ModeEnum.OPAQUE);
				// Address rows default to LEFT, unlike the title which defaults to CENTER.
				if(LABEL_CENTER.equalsIgnoreCase(reportTitleAlign)){
					staticText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				}
				else if(LABEL_RIGHT.equalsIgnoreCase(reportTitleAlign)){
					staticText.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
				}
				else {
					staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				}
				staticText.setKey(LABEL_ELEMENT_90);
				staticText.setStyle(bigFont);

				staticText.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				staticText.setText(addressOne);
				setBorder(staticText);
				band.addElement(staticText);
			}

			if (addressTwo != null && !"".equals(addressTwo) && !printRepTitleOnlyOnEachPage) {
				staticText = new JRDesignStaticText();
				staticText.setX(0);
				// The second address row is placed at the current band height, 36, below the first
				// address row at 18.
				staticText.setY(band.getHeight());
				staticText.setWidth(totalColumnWidth);
				staticText.setHeight(subtitleHeight);
				if (isPaginationAllowed) {
					staticText.setForecolor(Color.decode(LABEL_COLOR_0033CC));
				} else {
					staticText.setBackcolor(Color.decode(LABEL_COLOR_DBDBDB));
					staticText.setForecolor(Color.decode(LABEL_COLOR_3F3B3B));
				}
				staticText.setMode(ModeEnum.OPAQUE);
				if(LABEL_CENTER.equalsIgnoreCase(reportTitleAlign)){
					staticText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				}
				else if(LABEL_RIGHT.equalsIgnoreCase(reportTitleAlign)){
					staticText.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
				}
				else {
					staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				}
				staticText.setKey(LABEL_ELEMENT_90);
				staticText.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				staticText.setText(addressTwo);
				staticText.setStyle(bigFont);
				setBorder(staticText);
				band.addElement(staticText);
			}

			// With an outlet name the band grows by one row (36 to 54); otherwise it is reset to
			// 36.
			if (outletName != null && !"".equals(outletName) && !printRepTitleOnlyOnEachPage ) {
				band.setHeight(band.getHeight() + subtitleHeight);
			}else{
				band.setHeight(titleBandHeight);
			}


			//outlet details - Ends


			if ( !printSubTitleOnFirstPageOnly  ) {
				textField = new JRDesignTextField();
				textField.setX(0);
				textField.setY(band.getHeight());
				textField.setWidth(totalColumnWidth);
				textField.setHeight(subtitleHeight);

				if (isPaginationAllowed) {
					textField.setForecolor(Color.decode(LABEL_COLOR_0033CC));
				} else {
					textField.setBackcolor(Color.decode(LABEL_COLOR_DBDBDB));
					textField.setForecolor(Color.decode(LABEL_COLOR_3F3B3B));
				}

				textField.setMode(ModeEnum.OPAQUE);
				textField.setKey(LABEL_ELEMENT_90);

				if (outletName != null && !"".equals(outletName)) {
					textField.setVerticalAlignment(VerticalAlignEnum.MIDDLE) ;
					textField
					.setExpression(new JRDesignExpression(
							"\"" + StringEscapeUtils.escapeJava(reportTitle) + " " + StringEscapeUtils.escapeJava(reportSubTitle) + "\""));
					textField
					.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				}else{
					textField.setVerticalAlignment(VerticalAlignEnum.MIDDLE) ;
					textField.setExpression(new JRDesignExpression("\""+StringEscapeUtils.escapeJava(reportSubTitle)+"\""));
					textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				}

				textField.setBlankWhenNull(true);
				textField.setStretchWithOverflow(true);
				textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				setBorder(textField);
				textField.setStyle(bigFont);

			} else {
				// First-page-only variant: the expression yields the text when PAGE_NUMBER is 1
				// and an empty string afterwards.
				textField = new JRDesignTextField();
				expression = null;
				textField.setX(0);
				textField.setY(band.getHeight());
				textField.setWidth(totalColumnWidth);
				textField.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				textField.setHeight(subtitleHeight);

				if (outletName != null && !"".equals(outletName)) {
					textField
					.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				}else{
					textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				}

				textField.setMode(ModeEnum.OPAQUE);
				textField.setStyle(italicSmallFont);
				if (isPaginationAllowed) {
					textField.setForecolor(Color.decode(LABEL_COLOR_0033CC));
				} else {
					textField.setForecolor(Color.decode(LABEL_COLOR_3F3B3B));
					textField.setBackcolor(Color.decode(LABEL_COLOR_DBDBDB));
				}

				textField.setBlankWhenNull(true);
				expression = new JRDesignExpression();
				expression.setValueClassName(LABEL_JAVA_STRING);
				if (outletName != null && !"".equals(outletName)) {
					expression
					.setText("$V{PAGE_NUMBER}.intValue()"
							+ "==1?\""
							+ StringEscapeUtils.escapeJava(reportTitle)
							+ " "
							+ StringEscapeUtils.escapeJava(reportSubTitle)
							+ "\":\"\"");
				}else{
					expression
					.setText("$V{PAGE_NUMBER}.intValue()"
							+ "==1?\""
							+ StringEscapeUtils.escapeJava(reportSubTitle)
							+ "\":\"\"");
				}
				textField.setExpression(expression);
				textField.setStretchWithOverflow(true);
				textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				textField.setStyle(bigFont);
				setBorder(textField);

			}

			band.addElement(textField);

			int colHdrBandHeight = 25;
			// Headings start one row below the current height; without an outlet name that is 36 +
			// 18 = 54, where the subtitle row ends.
			int colHdrYPos = band.getHeight() + subtitleHeight;

			band.setHeight(band.getHeight() + subtitleHeight);

			jasperPropColPattern = null;
			currentXPos = 0;
			columnLabel = null;

			//Serial number column heading
			if(exportType!=null&&exportType.equalsIgnoreCase("pdf")){
				textField = new JRDesignTextField();
				textField.setX(currentXPos);
				textField.setY(colHdrYPos);
				textField.setWidth(25);
				textField.setHeight(colHdrBandHeight);
				textField.setPrintWhenDetailOverflows(false);
				textField.setBlankWhenNull(true);
				textField.setStretchWithOverflow(true);
				textField.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				textField.setStyle(boldFont);
				textField.setForecolor(Color.BLACK);
				textField.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));
				textField.setMode(ModeEnum.OPAQUE);
				textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				textField.setKey(LABEL_ELEMENT_90);
				String str = "SL NO";
				textField.setExpression(new JRDesignExpression("new String(\""+ str + "\")"));

				setBorder(textField);

				band.addElement(textField);
				currentXPos = currentXPos + 25;
			}

			for (int i = 1; i <= columnCount; i++)
			{
				columnLabel = rsmd.getColumnLabel(i);
				columnLabelUppercase = columnLabel.toUpperCase();
				if( !skipFieldSet.contains(columnLabelUppercase)  )
				{
					textField = new JRDesignTextField();
					textField.setX(currentXPos);
					textField.setY(colHdrYPos);
					textField.setWidth(columnWidth);
					textField.setHeight(colHdrBandHeight);
					textField.setPrintWhenDetailOverflows(false);
					textField.setBlankWhenNull(true);
					textField.setStretchWithOverflow(true);
					textField.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
					textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
					textField.setStyle(boldFont);
					if( isPaginationAllowed )
					{
						textField.setForecolor(Color.BLACK);
						textField.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));
					}
					else
					{
						textField.setForecolor(Color.decode("#4D153B"));
						textField.setBackcolor(Color.decode(LABEL_COLOR_F3F3F3));
					}
					textField.setMode(ModeEnum.OPAQUE);
					textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
					textField.setKey(LABEL_ELEMENT_90);

					jasperPropCol = null;
					jasperPropColWidth = null;
					jasperPropColTitle = null;
					jasperPropCol = (String) jasperProp.get(
							columnLabel);
					if (jasperPropCol != null) {
						jasperPropColWidth = (String) jasperProp
						.get(columnLabel + LABEL_WIDTH1);
						jasperPropColTitle = (String) jasperProp
						.get(columnLabel + LABEL_TITLE);
					}
					if (jasperPropColWidth != null) {
						int columnDesignerWidth = columnWidth;
						if (isIntValue(jasperPropColWidth)) {
							columnDesignerWidth = Integer
							.parseInt(jasperPropColWidth);
						}
						textField.setWidth(columnDesignerWidth);
						currentXPos = currentXPos + columnDesignerWidth;
					} else {
						currentXPos = currentXPos + columnWidth;
					}

					// Titles are upper-cased first, then the markers are replaced, e.g.
					// "rate_o_rs_c_" becomes "RATE(RS)". A column with no _TITLE gets no
					// expression, so its heading cell has no text.
					if (jasperPropColTitle != null) {
						jasperPropColTitle = jasperPropColTitle
						.toUpperCase();
						if ( jasperPropColTitle.indexOf("_P_") > -1)
						{
							jasperPropColTitle = jasperPropColTitle.replaceAll("_P_", "%");
							LOGGER.log(Level.INFO, "INFO : Column " + jasperPropColTitle + " has Modified(PER replaced to %)");
						}
						if ( jasperPropColTitle.indexOf("_O_") > -1)
						{
							jasperPropColTitle = jasperPropColTitle.replaceAll("_O_", "(");
							LOGGER.log(Level.INFO, "INFO : Column " + jasperPropColTitle + " has Modified(_O_ replaced to '(')");
						}
						if ( jasperPropColTitle.indexOf("_C_") > -1)
						{
							jasperPropColTitle = jasperPropColTitle.replaceAll("_C_", ")");
							LOGGER.log(Level.INFO, "INFO : Column " + jasperPropColTitle + " has Modified(_C_ replaced to ')')");
						}
						textField.setExpression(new JRDesignExpression(
								"new String(\""
								+ StringEscapeUtils.escapeJava(jasperPropColTitle)
								+ "\")"));
					}
					setBorder(textField);
					band.addElement(textField);

					if (( cellSpace != 0 )) {
						textField = null;
						textField = new JRDesignTextField();
						// The heading spacer is a text field; setCellSpace puts it at y 0, so y is
						// moved to the heading row afterwards.
						setCellSpace(cellSpace, textField, boldFont, colHdrBandHeight, currentXPos);
						textField.setY(colHdrYPos);
						textField.setForecolor(Color.BLACK);
						textField.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));
						textField.setMode(ModeEnum.OPAQUE);
						setBorder(textField);
						band.addElement(textField);
						currentXPos = currentXPos + cellSpace;
					}
				}
			}

			// Example without an outlet name: 54 + 25 = 79.
			band.setHeight(band.getHeight() + colHdrBandHeight);
			// The finished band repeats on every page as the page header, or prints once as the
			// report title.
			if( printTitleOnEachPage )
			{
				jasperDesign.setPageHeader(band);
			}
			else
			{
				jasperDesign.setTitle(band);
			}
			//Title, page header and column headings - ends

			//Detail section - starts
			int colDtlBandHeight = 20;

			band = new JRDesignBand();
			band.setHeight(colDtlBandHeight);
			band.setSplitType(SplitTypeEnum.PREVENT);

			currentXPos = 0;

			String columnName = null;
			String columnNameUppercase = null;
			String columnClassname = null;
			String jasperPropColBold = null;
			String jasperPropColBoldField = null;
			String jasperPropColBoldValue = null;
			Class columnClass = null;
			JRDesignTextField textField1 = null;
			JRDesignExpression expressionPrintFirst = null;
			JRDesignExpression expressionPrintSecond = null;



			expression = new JRDesignExpression();
			textField = new JRDesignTextField();
			
			//Serial number column
			if(exportType!=null&&exportType.equalsIgnoreCase("pdf")){
				textField.setX(0);
				textField.setY(0);
				textField.setWidth(25);
				textField.setPrintWhenDetailOverflows(false);
				textField.setHeight(colDtlBandHeight);
				textField.setStretchWithOverflow(true);
				textField.setEvaluationTime(EvaluationTimeEnum.NOW);
				textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				textField.setStyle(normalFont);
				textField.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
				textField.setBlankWhenNull(true);

				expression.setValueClass(Class.forName(LABEL_JAVA_DOUBLE));
				expression.setText("$V{REPORT_COUNT}");

				textField.setExpression(expression);
				setBorder(textField);
				band.addElement(textField);
				currentXPos = currentXPos + 25;
			}

			for (int i = 1; i <= columnCount; i++)
			{
				columnName = rsmd.getColumnLabel(i);
				columnNameUppercase = columnName.toUpperCase();
				boolean boldCondition = false;
				if( !skipFieldSet.contains(columnNameUppercase)  )
				{
					columnClassname = rsmd.getColumnClassName(i);
					columnClass = Class.forName(columnClassname);
					// Conditional bold uses upper-cased label keys: "<COL>_BOLD" set to "1", plus
					// "<COL>_BOLD_COND_FIELD" and "<COL>_BOLD_COND_VALUE" in "operator,value"
					// form.
					jasperPropColBold = (String) jasperProp.get( columnNameUppercase+"_BOLD" );

					textField = new JRDesignTextField();

					if( jasperPropColBold != null && "1".equals(jasperPropColBold) ) {
						jasperPropColBoldField = (String) jasperProp.get( columnNameUppercase+"_BOLD_COND_FIELD" );
						jasperPropColBoldValue = (String) jasperProp.get( columnNameUppercase+"_BOLD_COND_VALUE" );
						if( jasperPropColBoldField != null && !"".equals(jasperPropColBoldField) && jasperPropColBoldValue != null && !"".equals(jasperPropColBoldValue) ) {

							textField1 = new JRDesignTextField();
							textField1.setX(currentXPos);
							textField1.setY(0);
							textField1.setWidth(columnWidth);
							textField1.setPrintWhenDetailOverflows(false);
							textField1.setHeight(colDtlBandHeight);
							textField1.setStretchWithOverflow(true);
							if(exportType!=null&&exportType.equalsIgnoreCase("pdf")){
								textField1.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
							}
							textField1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
							textField1.setStyle(boldFont);
							textField1.setBlankWhenNull(true);

							expressionPrintFirst = new JRDesignExpression();
							expressionPrintSecond = new JRDesignExpression();
							expressionPrintFirst.setValueClassName(LABEL_JAVA_BOOLEAN);
							expressionPrintSecond.setValueClassName(LABEL_JAVA_BOOLEAN);


							// The two expressions are exact negations, so for each row only one of
							// the two overlapping fields prints: the bold one when the condition
							// holds, the normal one otherwise.
							expressionPrintFirst.setText(getPrintWhenExpressionCondition(rsmd,jasperPropColBoldField,jasperPropColBoldValue,true));
							expressionPrintSecond.setText(getPrintWhenExpressionCondition(rsmd,jasperPropColBoldField,jasperPropColBoldValue,false));

							textField1.setPrintWhenExpression(expressionPrintFirst);
							textField.setPrintWhenExpression(expressionPrintSecond);

							JRDesignExpression expression1 = new JRDesignExpression();
							expression1.setValueClass(columnClass);
							expression1.setText("$F{"+columnName+"}");

							// Timestamp columns listed in FIELD_TYPE show date and time; all other
							// Timestamp columns show date only.
							if(LABEL_JAVA_TIMESTAMP.equalsIgnoreCase(columnClassname) && typeFieldSet.contains(columnNameUppercase)){
								textField1.setPattern("dd/MM/yyyy hh:mm:ss");
							}else if(LABEL_JAVA_TIMESTAMP.equalsIgnoreCase(columnClassname)){
								textField1.setPattern("dd/MM/yyyy");
							}

							if(LABEL_SQL_DOUBLE.equalsIgnoreCase(columnClassname)||LABEL_JAVA_DOUBLE.equalsIgnoreCase(columnClassname)||LABEL_JAVA_BIGDECIMAL.equalsIgnoreCase(columnClassname)) {
								textField1.setPattern("0.00");
							}

							textField1.setExpression(expression1);
							textField1.setStretchWithOverflow(true);
							textField1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);

							boldCondition = true;
						}
					}

					textField.setX(currentXPos);
					textField.setY(0);
					textField.setWidth(columnWidth);
					textField.setPrintWhenDetailOverflows(false);
					textField.setHeight(colDtlBandHeight);
					textField.setStretchWithOverflow(true);
					textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
					textField.setStyle(normalFont);
					if(exportType!=null&&exportType.equalsIgnoreCase("pdf")){
						textField.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
					}
					textField.setBlankWhenNull(true);


					expression = new JRDesignExpression();
					expression.setValueClass(columnClass);
					expression.setText("$F{" + columnName + "}");

					jasperPropCol = null;
					jasperPropColWidth = null;
					jasperPropColTitle = null;
					jasperPropColPattern = null;
					jasperPropColAlign = null;
					columnLabel = rsmd.getColumnLabel(i);
					jasperPropCol = (String) jasperProp.get( columnLabel );
					if( jasperPropCol != null )
					{
						jasperPropColWidth = (String) jasperProp.get( columnLabel+LABEL_WIDTH1 );
						jasperPropColTitle = (String) jasperProp.get( columnLabel+LABEL_TITLE );
						jasperPropColAlign = (String) jasperProp.get( columnLabel+LABEL_ALIGN );
						jasperPropColPattern = (String) jasperProp.get( columnLabel+"_PATTERN" );
					}

					if( jasperPropCol != null )
					{
						jasperPropColAlign = (String) jasperProp.get( columnLabel+LABEL_ALIGN );
					}
					// Alignment defaults to LEFT when the column has no _ALIGN.
					if( jasperPropColAlign == null )
					{
						jasperPropColAlign = "LEFT";
					}

					if(LABEL_JAVA_TIMESTAMP.equalsIgnoreCase(columnClassname) && typeFieldSet.contains(columnNameUppercase)){
						textField.setPattern("dd/MM/yyyy hh:mm:ss");
					}else if(LABEL_JAVA_TIMESTAMP.equalsIgnoreCase(columnClassname)){
						textField.setPattern("dd/MM/yyyy");
					}

					// Numeric columns print 0 for null; currency columns instead become a
					// formatted string using the column's _PATTERN or "0.00".
					if( LABEL_SQL_DOUBLE.equalsIgnoreCase(columnClassname)||LABEL_JAVA_DOUBLE.equalsIgnoreCase(columnClassname)||LABEL_JAVA_BIGDECIMAL.equalsIgnoreCase(columnClassname)) {
						textField.setPattern("0.00");
						String patternFormatString = "";
						if (!smartReportDesigner.isCurrencyColumn(columnName)) {
							expression.setText("$F{" + columnName + "} == null ? 0 : $F{" + columnName + "}");
						} else {
							if (jasperPropColPattern != null) {
								patternFormatString = "new com.ibm.icu.text.DecimalFormat(\"" + StringEscapeUtils.escapeJava(jasperPropColPattern) + "\").format(";
							} else {
								patternFormatString = "new DecimalFormat(\"0.00\").format(";
							}
							String expressionText = patternFormatString +
									"$F{"+ columnName + "}==null?0:$F{" + columnName + "})";
							expression.setText(expressionText);
						}
					}
					else
					{
						expression.setText("$F{" + columnName + "}");
					}

					textField.setStretchWithOverflow(true);
					setBorder(textField);
					textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
					if(LABEL_RIGHT.equalsIgnoreCase(jasperPropColAlign))
					{
						textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
					}
					else if(LABEL_CENTER.equalsIgnoreCase(jasperPropColAlign))
					{
						textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
					}
					else
					{
						textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
					}

					// Numeric columns are right-aligned whatever _ALIGN says.
					if (LABEL_SQL_DOUBLE.equalsIgnoreCase(columnClassname)||LABEL_JAVA_DOUBLE.equalsIgnoreCase(columnClassname)||LABEL_JAVA_BIGDECIMAL.equalsIgnoreCase(columnClassname)) {
						textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
					}

					if( jasperPropColWidth != null )
					{
						int columnDesignerWidth = columnWidth;
						if( isIntValue(jasperPropColWidth) )
						{
							columnDesignerWidth = Integer.parseInt(jasperPropColWidth);
						}
						// In PDF export the cell is narrowed by pdfCellSpace while x still
						// advances by the full width, e.g. width 100 and pdfCellSpace 4 give a
						// 96-wide cell and the next column starts 100 further right.
						if(exportType!=null&&exportType.equalsIgnoreCase("pdf")){
							textField.setWidth(columnDesignerWidth-pdfCellSpace);
						}
						else
						{
							textField.setWidth(columnDesignerWidth);
						}

						currentXPos = currentXPos + columnDesignerWidth;
					}
					else
					{
						currentXPos = currentXPos + columnWidth;
					}
					// An explicit _PATTERN replaces the date or "0.00" pattern chosen above.
					if( jasperPropColPattern != null )
					{
						textField.setPattern(jasperPropColPattern);
					}

					textField.setExpression(expression);

					// The bold twin copies the normal field's final alignment, width and pattern,
					// so this must run after those are set.
					if( boldCondition ) {
						textField1.setHorizontalAlignment(textField.getHorizontalAlignmentValue());
						textField1.setWidth(textField.getWidth());
						textField1.setPattern(textField.getPattern());
						setBorder(textField1);
						band.addElement(textField1);
					}
					band.addElement(textField);

					if ( cellSpace != 0 ) {
						staticText = null;
						staticText = new JRDesignStaticText();
						setCellSpace(cellSpace, staticText, normalFont, colDtlBandHeight, currentXPos);
						setBorder(staticText);
						band.addElement(staticText);
						currentXPos = currentXPos + cellSpace;
					}
				}
			}

			((JRDesignSection) jasperDesign.getDetailSection()).addBand(band);
			//Detail section - Ends

			if( includeSumColumn && !smartReportDesigner.getGroupEnabled() ){
				//Net summary - Column Footer - Starts

				band = new JRDesignBand();
				// Column footer for report totals, built only when sums are printed and grouping
				// is off; it is 40 high so the unpaginated layout fits a 20-high label row above
				// the value row.
				band.setHeight(40);
				band.setSplitType(SplitTypeEnum.PREVENT);

				// Without pagination a " NET TOTAL" label spans the full row at y 0 and the total
				// cells sit at y 20; with pagination the total cells sit at y 0 with no label.
				if (!isPaginationAllowed) {
					JRDesignStaticText staticText1 = new JRDesignStaticText();
					staticText1.setX(0);
					staticText1.setY(0);
					staticText1.setWidth(totalColumnWidth);
					staticText1.setHeight(20);
					staticText1.setForecolor(Color.decode("#6f4063"));
					staticText1.setBackcolor(Color.decode(LABEL_COLOR_DBDBDB));
					staticText1.setMode(ModeEnum.OPAQUE);
					staticText1.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
					staticText1.setKey(LABEL_ELEMENT_90);
					staticText1.setStyle(boldFont);
					staticText1.setText(" NET TOTAL");
					setBorder(staticText1);
					band.addElement(staticText1);

				}

				expressionPrint = new JRDesignExpression();
				expressionPrint.setValueClassName(LABEL_JAVA_BOOLEAN);

				bandCondition = "";
				currentXPos = 0;

				//Serial number column
				if(exportType!=null&&exportType.equalsIgnoreCase("pdf")){
					staticText = new JRDesignStaticText();
					staticText.setX(0);
					staticText.setY(0);
					staticText.setWidth(25);
					staticText.setHeight(19);
					staticText.setForecolor(Color.BLACK);
					staticText.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));
					staticText.setMode(ModeEnum.OPAQUE);
					staticText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
					staticText.setKey(LABEL_ELEMENT_90);
					staticText.setStyle(boldFont);
					staticText.setText("");
					setBorder(staticText);
					currentXPos = currentXPos + 25;
					band.addElement(staticText);
				}


				for (int i = 1; i <= columnCount; i++)
				{


					columnLabel = rsmd.getColumnLabel(i);
					columnLabelUppercase = columnLabel.toUpperCase();

					textField = null;
					staticText = null;
					if( !skipFieldSet.contains(columnLabelUppercase)  )
					{
						if( sumColumnSet.contains(columnLabel) )
						{
							textField = new JRDesignTextField();
							expression = null;
							textField.setX(currentXPos);
							if( !isPaginationAllowed ){
								// band.getHeight() is 40 here, so the value row starts at y 20.
								textField.setY(band.getHeight()-20);
							} else {
							textField.setY(0);
							}
							textField.setWidth(columnWidth);
							textField.setHeight(19);
							textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
							textField.setMode(ModeEnum.OPAQUE);
							textField.setStyle(boldFont);
							textField.setForecolor(Color.BLACK);
							textField.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));
							textField.setBlankWhenNull(true);
                                                        
							if(exportType!=null&&exportType.equalsIgnoreCase("pdf")){
								textField.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
							}						
							
							// Without pagination the pattern is read fresh for this column; with
							// pagination it is stored only when a pattern exists, so a pattern
							// from the previous column can remain in jasperPropColPattern.
							if( !isPaginationAllowed ) {
							textField.setBackcolor(Color.decode(LABEL_COLOR_F3F3F3));
							
							jasperPropColPattern = null;
							jasperPropCol = (String) jasperProp.get( columnLabel );
							if( jasperPropCol != null )
							{
								jasperPropColPattern = (String) jasperProp.get( columnLabel+"_PATTERN" );
							}
							if( jasperPropColPattern != null )
							{
								textField.setPattern(jasperPropColPattern);
                        }
							}
							else
							{
								String jasperPropCol1 = (String) jasperProp.get( columnLabel );
								String jasperPropColPattern1 = null;
								if( jasperPropCol1 != null )
								{
									jasperPropColPattern1 = (String) jasperProp.get( columnLabel+"_PATTERN" );
								}
								if( jasperPropColPattern1 != null )
								{
									textField.setPattern(jasperPropColPattern1);
									jasperPropColPattern = jasperPropColPattern1;
								}
							}

							expression = new JRDesignExpression();
							expression.setValueClassName(LABEL_JAVA_STRING);
							if (printSummaryValues != null
									&& printSummaryValues.get(columnLabel) != null) 
							{
								// A negative noOfRows with summary values configured is logged as
								// a configuration error with a stack trace; the band condition is
								// still built.
								if( noOfRows < 0 )
								{
									Exception wex = new Exception( "noOfRows = "+noOfRows+" exists with printSummaryValues is not null . printSummaryValues="+printSummaryValues);
									LOGGER.log(Level.INFO, "ERROR in some config: ", wex);
								}

								// The footer is suppressed when REPORT_COUNT equals noOfRows, e.g.
								// noOfRows 50 hides it once the 50th row is reached; the condition
								// is attached to the band at the end of the loop.
								bandCondition = " new Boolean ($V{REPORT_COUNT}"
									+ ".intValue()!=" + noOfRows
									+ ") ";
							}
							
							String expressionText = null;
							// Currency columns yield formatted strings; a formula from
							// COLUMN_WITH_FORMULA replaces the generated text only in the branches
							// that check for it.
							if (smartReportDesigner.isCurrencyColumn(columnLabel)) 
							{
								String patternFormatString = "";
								if (jasperPropColPattern != null) {
									patternFormatString = "new com.ibm.icu.text.DecimalFormat(\"" + StringEscapeUtils.escapeJava(jasperPropColPattern) + "\").format(";
								} else {
									patternFormatString = "new DecimalFormat(\"0.00\").format(";
								}
								if (printOpeningValues != null
										&& printOpeningValues.get(columnLabel) != null) 
								{ 
									// With an opening value: a null total shows the opening value,
									// a zero total is formatted alone, and any other total is
									// formatted as total plus opening, e.g. 200 with opening 50
									// shows 250.00 under the "0.00" pattern.
									expressionText = "$V{" + columnLabel + "_VAR}!=null?" +  
											 "$V{" + columnLabel + "_VAR}==0?" +
									    	 "new DecimalFormat(\""+ StringEscapeUtils.escapeJava(jasperPropColPattern) + "\").format"+"($V{"+ columnLabel +"_VAR})"+":"+
													 "" + patternFormatString +"new Double("+
													 "($V{"+ columnLabel +"_VAR}.doubleValue()+ "+ printOpeningValues.get(columnLabel) + "))"+")"+":"+ 
													 "new Double(" + printOpeningValues.get(columnLabel)	+ "))"; 
									expression.setText(expressionText);
								}
								else
								{									
									if ( ColumnsThatHaveFormula.containsKey(columnLabel) )
									{										
										expressionText = ColumnsThatHaveFormula.get(columnLabel).toString();
									}
									else
									{
										expressionText = "$V{" + columnLabel + "_VAR}!=null?" +  
												 		 "$V{" + columnLabel + "_VAR}==0?" +
												 		 "new DecimalFormat(\""+ StringEscapeUtils.escapeJava(jasperPropColPattern) + "\").format"+"($V{"+ columnLabel +"_VAR})"+":"+
												 		  "" + patternFormatString + "$V{"+ columnLabel +"_VAR})"+":"+
										    			 "\"\"";
									} 
									expression.setText(expressionText);                                                                                   
								}
							} 
							else
							{								
								// Non-currency columns with an opening value format total plus
								// opening with the column pattern, or with "0.00" when no pattern
								// is set.
								if (printOpeningValues != null
										&& printOpeningValues.get(columnLabel) != null) 
								{
									
									if (jasperPropColPattern != null)
									{
										
										if ( ColumnsThatHaveFormula.containsKey(columnLabel) )
										{											
											expressionText = ColumnsThatHaveFormula.get(columnLabel).toString();
											LOGGER.log(Level.INFO, "HERE:- "+expressionText);
											expression.setText(expressionText);
										}
										else
									{
										expression.setText("$V{"+ columnLabel + "_VAR}!=null?" +
																		 "new DecimalFormat(\""+ StringEscapeUtils.escapeJava(jasperPropColPattern) + "\").format(($V{"+ columnLabel	+ "_VAR}.doubleValue()+ "+ printOpeningValues.get(columnLabel) + "))"+":"+
																		 "new DecimalFormat(\""+ StringEscapeUtils.escapeJava(jasperPropColPattern) + "\").format(" + printOpeningValues.get(columnLabel) + ")");

									}
								}
									else 
									{										
										if  ( ColumnsThatHaveFormula.containsKey(columnLabel) ) 
										{			
											expressionText = ColumnsThatHaveFormula.get(columnLabel).toString();
											LOGGER.log(Level.INFO, "HERE1:- "+expressionText);
											expression.setText(expressionText);			
									}
										else
										{
											expression.setText("$V{" + columnLabel + "_VAR}!=null?" +
													 		   "new DecimalFormat(\"0.00\").format(($V{"+ columnLabel+ "_VAR}.doubleValue()+ " + printOpeningValues.get(columnLabel) + "))"+":"+
													 		   "new DecimalFormat(\"0.00\").format(" + printOpeningValues.get(columnLabel)	+ ")");

								}
							}
								}
								else
								{
									// Without an opening value the footer shows the formatted
									// total, or an empty string while the variable is null.
									if (!isPaginationAllowed) 
									{
									if (jasperPropColPattern != null) 
									{
											if  ( ColumnsThatHaveFormula.containsKey(columnLabel) ) 
											{			
												expressionText = ColumnsThatHaveFormula.get(columnLabel).toString();
												LOGGER.log(Level.INFO, "HERE2:- "+expressionText);
												expression.setText(expressionText);			
											}
											else
											{
											expression.setText("$V{"+ columnLabel + "_VAR}!=null?" +
																		 "new DecimalFormat(\""+ StringEscapeUtils.escapeJava(jasperPropColPattern) + "\").format($V{"+ columnLabel + "_VAR})"+":"+
																		 "\"\"");
										}
								}
									else 
									{
											if  ( ColumnsThatHaveFormula.containsKey(columnLabel) ) 
										{	
												expressionText = ColumnsThatHaveFormula.get(columnLabel).toString();
												LOGGER.log(Level.INFO, "HERE3:- "+expressionText);
												expression.setText(expressionText);
											}
											else
											{
											expression.setText("$V{" + columnLabel + "_VAR}!=null?" +
																		 "new DecimalFormat(\"0.00\").format($V{"+ columnLabel + "_VAR})"+":"+
																		 "\"\"");
									}
								}
							}
									else
									{
									if (jasperPropColPattern != null) 
									{
											if  ( ColumnsThatHaveFormula.containsKey(columnLabel) ) 
										{
												expressionText = ColumnsThatHaveFormula.get(columnLabel).toString();
												LOGGER.log(Level.INFO, "HERE4:- "+expressionText);
												expression.setText(expressionText);
										}
										else
										{
										expression.setText("$V{"+ columnLabel + "_VAR}!=null?" +
																		 "new DecimalFormat(\""+ StringEscapeUtils.escapeJava(jasperPropColPattern) + "\").format($V{"+ columnLabel + "_VAR})"+":"+
																		 "\"\"");
									}
								}
									else 
								{
											if  ( ColumnsThatHaveFormula.containsKey(columnLabel) ) 
									{
												expressionText = ColumnsThatHaveFormula.get(columnLabel).toString();
												LOGGER.log(Level.INFO, "HERE5" + expressionText);
												expression.setText(expressionText);
									}
										else
										{
										expression.setText("$V{" + columnLabel + "_VAR}!=null?" +
																		 "new DecimalFormat(\"0.00\").format($V{"+ columnLabel + "_VAR})"+":"+
																		 "\"\"");
								}
									}
									}
								}
							}
							
							
							
							setBorder(textField);
							textField.setExpression(expression);
							textField.setStretchWithOverflow(true);
							textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
						}
						else
						{
							staticText = new JRDesignStaticText();
							staticText.setX(currentXPos);
							if( !isPaginationAllowed ){
								staticText.setY(band.getHeight()-20);
							} else {
								staticText.setY(0);
							}
							staticText.setWidth(columnWidth);
							staticText.setHeight(19);
							staticText.setForecolor(Color.BLACK);
							staticText.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));

							if( !isPaginationAllowed ){
								staticText.setBackcolor(Color.decode(LABEL_COLOR_F3F3F3));
							}

							staticText.setMode(ModeEnum.OPAQUE);
							staticText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
							staticText.setKey(LABEL_ELEMENT_90);
							staticText.setStyle(boldFont);
							staticText.setText("");
							setBorder(staticText);
						}

						jasperPropCol = null;
						jasperPropColWidth = null;
						jasperPropColTitle = null;
						jasperPropColAlign = null;
						jasperPropCol = (String)jasperProp.get(columnLabel);

						if( jasperPropCol != null )
						{
							jasperPropColWidth = (String)jasperProp.get(columnLabel+LABEL_WIDTH1);
							jasperPropColTitle = (String)jasperProp.get(columnLabel+LABEL_TITLE);
							jasperPropColAlign = (String)jasperProp.get(columnLabel+LABEL_ALIGN);
						}

						if( jasperPropColWidth != null )
						{
							int columnDesignerWidth = columnWidth;
							if( isIntValue(jasperPropColWidth) )
							{
								columnDesignerWidth = Integer.parseInt(jasperPropColWidth);
							}
							if( textField != null )
							{
								textField.setWidth(columnDesignerWidth);
							}
							else
							{
								staticText.setWidth(columnDesignerWidth);
							}
							currentXPos = currentXPos + columnDesignerWidth;
						}
						else
						{
							currentXPos = currentXPos + columnWidth;
						}

						if( sumColumnSet.contains(columnLabel) )
						{
							setBorder(textField);
							band.addElement(textField);
						}
						else
						{
							setBorder(staticText);
							band.addElement(staticText);
						}
						if ( cellSpace != 0 ) {
							staticText = null;
							staticText = new JRDesignStaticText();
							setCellSpace(cellSpace, staticText,boldFont,19,currentXPos);
							staticText.setForecolor(Color.BLACK);
							staticText.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));
							staticText.setMode(ModeEnum.OPAQUE);
							setBorder(staticText);
							band.addElement(staticText);
							currentXPos = currentXPos + cellSpace;
						}
						if( printSummaryValues != null && printSummaryValues.get(columnLabel) != null )
						{
							expressionPrint.setText(bandCondition);
							band.setPrintWhenExpression(expressionPrint);
						}
					}
				}

				// A floating column footer is printed right after the last detail row instead of
				// at the page bottom.
				jasperDesign.setFloatColumnFooter( true );
				jasperDesign.setColumnFooter( band );
				//Net summary - Column Footer - Ends
			}



			//Footer
			rs = null;
			// Optional footer text from the property table; null when the row is missing or the
			// query fails.
			String footerText = getFooterText();


			band = new JRDesignBand();
			band.setHeight(20);
			band.setSplitType(SplitTypeEnum.PREVENT);


			int footerWidth1 = 85;
			// Default width for the footer text; with pagination it is replaced by the right edge
			// of the last detail element.
			int footerWidth2 = pageWidth / 2 - 10;

			if(isPaginationAllowed)
			{
				JRSection dtlSection = jasperDesign.getDetailSection();
				JRBand[] dtlArr = dtlSection.getBands();
				// Index 0 is the detail band added above; its last element is the right-most cell,
				// so its x plus width spans the whole table.
				JRBand columnheader = dtlArr[0];
				JRElement[] columnElements = columnheader.getElements();
				if( columnElements.length > 2 )
				{
					footerWidth1 = columnElements[0].getWidth();
					footerWidth2 = ( (columnElements[ columnElements.length-1].getX()) + (columnElements[ columnElements.length-1].getWidth()) );
				}
				// Print timestamp in the bottom-left corner, evaluated when the page footer
				// prints.
				textField = new JRDesignTextField();
				textField.setX(0);
				textField.setY(0);
				textField.setWidth(130);
				textField.setHeight(15);
				textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				textField.setStyle(normalFont);

				expression = new JRDesignExpression();
				expression.setValueClassName(LABEL_JAVA_STRING);

				expression
				.setText(" new SimpleDateFormat(\"dd-MM-yyyy hh:mm a\",Locale.ENGLISH).format(new Date())");
				textField.setExpression(expression);
				textField.setStretchWithOverflow(true);
				textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);

				band.addElement(textField);

				// Page Number
				textField = new JRDesignTextField();
				// Page numbering reads "current / total": the current page at pageWidth/2 - 20,
				// the slash at +5 and the total at +6, e.g. pageWidth 600 gives x 280, 305 and
				// 306.
				textField.setX(pageWidth / 2 - 20);
				textField.setY(0);
				textField.setWidth(40);
				textField.setHeight(15);
				textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				textField.setStyle(normalFont);
				textField.setEvaluationTime(EvaluationTimeEnum.NOW);

				expression = new JRDesignExpression();
				expression.setValueClassName(LABEL_JAVA_INTEGER);
				expression.setText("$V{PAGE_NUMBER}");
				textField.setExpression(expression);
				textField.setStretchWithOverflow(true);
				textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);

				band.addElement(textField);

				textField = new JRDesignTextField();
				textField.setX(pageWidth / 2 + 5);
				textField.setY(0);
				textField.setWidth(5);
				textField.setHeight(15);
				textField.setStyle(normalFont);
				textField.setEvaluationTime(EvaluationTimeEnum.NOW);

				expression = new JRDesignExpression();
				expression.setValueClassName(LABEL_JAVA_INTEGER);
				expression.setText("\"/\"");
				textField.setExpression(expression);
				textField.setStretchWithOverflow(true);
				textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);

				band.addElement(textField);

				textField = new JRDesignTextField();
				textField.setX(pageWidth / 2 + 6);
				textField.setY(0);
				textField.setWidth(40);
				textField.setHeight(15);
				textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
				textField.setStyle(normalFont);
				// Evaluated when the report ends, so PAGE_NUMBER then holds the total page count.
				textField.setEvaluationTime(EvaluationTimeEnum.REPORT);

				expression = new JRDesignExpression();
				expression.setValueClassName(LABEL_JAVA_INTEGER);
				textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				expression.setText("$V{PAGE_NUMBER}");
				textField.setExpression(expression);
				textField.setStretchWithOverflow(true);
				textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);

				band.addElement(textField);
			}

			// Footer text is right-aligned starting just right of the page centre; whitespace-only
			// text is skipped.
			if (footerText != null && footerText.trim().length() > 0) {
				textField = new JRDesignTextField();
				textField.setX(pageWidth / 2 + 10);
				textField.setY(0);
				textField.setWidth(footerWidth2);
				textField.setHeight(15);
				textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
				textField.setStyle(normalFont);

				expression = new JRDesignExpression();
				expression.setValueClassName(LABEL_JAVA_STRING);
				expression.setText("\"" + StringEscapeUtils.escapeJava(footerText) + "\"");
				textField.setExpression(expression);

				textField.setStretchWithOverflow(true);
				textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				setBorder(textField);
				band.addElement(textField);
			}

			jasperDesign.setPageFooter(band);
			//Footer - end

			//Summary - starts
			if( printSummaryValues != null ) {
				band = new JRDesignBand();
				band.setHeight(40);
				band.setSplitType(SplitTypeEnum.PREVENT);

				expressionPrint = new JRDesignExpression();
				expressionPrint.setValueClassName(LABEL_JAVA_BOOLEAN);

				bandCondition = "";

				int totalLines = 1;
				if( includeSumColumn )
				{
					totalLines = 2;
				}

				for (int lineno = 1; lineno <= totalLines; lineno++) {

					currentXPos = 0;
					for (int i = 1; i <= columnCount; i++) {


						columnLabel = rsmd.getColumnLabel(i);
						columnLabelUppercase = columnLabel.toUpperCase();

						textField =  null;
						staticText = null;
						if( !skipFieldSet.contains(columnLabelUppercase)  )
						{
							boolean str = false;
							if( (lineno == 1 &&  printSummaryValues.get(columnLabel) != null )
							|| ( lineno == 2 && sumColumnSet.contains(columnLabel) )  )
							{
							staticText = new JRDesignStaticText();
							staticText.setX(currentXPos);
								if( lineno == 1 ){
							staticText.setY(0);
								} else {
									staticText.setY( 21 );
								}
							staticText.setWidth(columnWidth);
							staticText.setHeight(19);
							staticText.setForecolor(Color.BLACK);
							staticText.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));
							staticText.setMode(ModeEnum.OPAQUE);
							staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
							staticText.setKey(LABEL_ELEMENT_90);
							staticText.setStyle(normalFont);

							textField = new JRDesignTextField();
							textField.setX(currentXPos);
								if( lineno == 1 ){
								textField.setY(0);
								} else {
									textField.setY( 21 );
								}
							textField.setWidth(columnWidth);
							textField.setHeight(19);
							textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
							textField.setMode(ModeEnum.OPAQUE);
							textField.setStyle(boldFont);
							textField.setForecolor(Color.BLACK);
							textField.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));
							textField.setBlankWhenNull(true);

							expression = new JRDesignExpression();
							expression.setValueClassName(LABEL_JAVA_DOUBLE);

							if( lineno == 1 && printSummaryValues != null )
							{
								if(isDoubleVal((String)printSummaryValues.get(columnLabel)))
								{
									expression.setText("new Double("
											+ (String)printSummaryValues.get(columnLabel)+ ")");
								}
								else
								{
									staticText.setText((String)printSummaryValues.get(columnLabel));
									str = true;
								}
							}
							else
							{
								if(printSummaryValues != null && printSummaryValues.get(columnLabel) != null )
								{

									if(!isDoubleVal((String)printSummaryValues.get(columnLabel)))
									{
										staticText.setText((String)printSummaryValues.get(columnLabel));
										str = true;
									}
							}

								if(!str)
								{
									if (printSummaryValues != null
											&& printSummaryValues.get(columnLabel) != null ) 
									{
										if (displayOpeningBalance
												&& printOpeningValues != null
												&& printOpeningValues.get(columnLabel) != null) 
										{
											expression.setText("new Double($V{"+ columnLabel	+ "_VAR}.doubleValue()+ "+ printSummaryValues.get(columnLabel)
													+ "+" + printOpeningValues.get(columnLabel) + ")");
										} 
										else 
										{
											expression.setText("new Double($V{"	+ columnLabel + "_VAR}.doubleValue()+ "+ printSummaryValues.get(columnLabel)+ ")");
										}
									} 
									else
									{
										if (displayOpeningBalance
												&& printOpeningValues != null
												&& printOpeningValues.get(columnLabel) != null) 
										{
											expression.setText("new Double(" + "$V{" + columnLabel	+ "_VAR}.doubleValue()+ " + printOpeningValues.get(columnLabel) + ")");
										} else {
											expression.setText("$V{" + columnLabel	+ "_VAR}");
										}
									}
								}
							}

								// When text was chosen the text field is dropped so the static
								// text is added instead.
								if(!str)
								{
							textField.setPattern("0.00");
							textField.setExpression(expression);
							textField.setStretchWithOverflow(true);
							textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
								}
								else
							{
								textField = null;
							}
							}
							else
							{
								staticText = new JRDesignStaticText();
								staticText.setX(currentXPos);
								if( lineno == 1 ){
								staticText.setY(0);
								} else {
									staticText.setY( 21 );
								}

								staticText.setWidth(columnWidth);

								// In PDF export filler cells are narrowed by pdfCellSpace; a
								// _WIDTH below overrides this.
								if(exportType!=null&&exportType.equalsIgnoreCase("pdf")){
								staticText.setWidth(columnWidth - pdfCellSpace);
								}
								else {
								staticText.setWidth(columnWidth);
								}
								staticText.setHeight(19);
								staticText.setForecolor(Color.BLACK);
								staticText.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));
								staticText.setMode(ModeEnum.OPAQUE);
								staticText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
								staticText.setKey(LABEL_ELEMENT_90);
								staticText.setStyle(normalFont);

								if( lineno == 1 && columnLabel.equals(summaryTextColumn) )
								{
									staticText.setText( summaryPrintText );
								}
								else
								{
									staticText.setText("");
								}
							}

							jasperPropCol = null;
							jasperPropColWidth = null;
							jasperPropColTitle = null;
							jasperPropColAlign = null;
							jasperPropCol = (String) jasperProp.get( columnLabel);
							if (jasperPropCol != null) {
								jasperPropColWidth = (String) jasperProp.get(
										columnLabel + LABEL_WIDTH1);
								jasperPropColTitle = (String) jasperProp.get(
										columnLabel + LABEL_TITLE);
								jasperPropColAlign = (String) jasperProp.get(
										columnLabel + LABEL_ALIGN);
							}
							if (jasperPropColWidth != null) {
								int columnDesignerWidth = columnWidth;
								if (isIntValue(jasperPropColWidth)) {
									columnDesignerWidth = Integer
									.parseInt(jasperPropColWidth);
								}
								if (textField != null) {
									textField.setWidth(columnDesignerWidth);
								} else {
									staticText.setWidth(columnDesignerWidth);
								}
								currentXPos = currentXPos + columnDesignerWidth;
							} else {
								currentXPos = currentXPos + columnWidth;
							}

							// Uses the same test as the cell choice above, so a text field exists
							// whenever this branch adds one.
							if( !str && checkColumnLine(lineno, (String)printSummaryValues.get(columnLabel),sumColumnSet.contains(columnLabel)) )
							{
								setBorder(textField);
								band.addElement(textField);
							}
							else
							{
								setBorder(staticText);
								band.addElement(staticText);
							}

							if ( cellSpace != 0 ) {
								staticText = null;
								staticText = new JRDesignStaticText();
								// The spacer is placed on the same line as the cell it follows.
								if( lineno == 1 ) {
								setCellSpace(cellSpace, staticText, normalFont,
										19, currentXPos,0);
								} else {
									setCellSpace(cellSpace, staticText, normalFont,
											19, currentXPos,21);
								}

								staticText.setForecolor(Color.BLACK);
								staticText.setBackcolor(Color.decode(LABEL_COLOR_C7E5FF));
								staticText.setMode(ModeEnum.OPAQUE);
								setBorder(staticText);
								band.addElement(staticText);
								currentXPos = currentXPos + cellSpace;
							}

						}
					}
				}
				// The summary follows the last band on the same page rather than starting a new
				// one.
				jasperDesign.setSummaryNewPage(false);
				jasperDesign.setSummary(band);
			}
			//Summary - ends
			debugJasperDesign(jasperDesign, rsmd, smartReportDesigner, skipFieldSet );
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, LABEL_EXCEPTION, e);
			throw new SmartReportException(e.getMessage());
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
				rs=null;
			}
			if(con!=null)
			{
				// Closes the connection opened for the border check, on success and on failure
				// alike.
				con.close();
			}

		}

		return jasperDesign;
	}

	private static boolean checkColumnLine(int lineno, String printColumn, boolean contains) {

		boolean flag = false;
		if( lineno == 1 && printColumn != null )
		{
			flag = true;
		}
		else if ( lineno == 2 && contains )
		{
			flag = true;
		}

		return flag;
	}

	// Null gives false without an exception; a non-integer such as "12 " or "1.5" is logged at
	// INFO and gives false.
	private static boolean isIntValue(String value)
	{
		boolean flag = false;
		try
		{
			if( value != null )
			{
				Integer.parseInt(value);
				flag = true;
			}
		}
		catch (NumberFormatException e)
		{
			LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
		}

		return flag;
	}

	// True when Double.parseDouble accepts the text, e.g. " 5 " or "1e3"; a null value makes
	// parseDouble throw, which the catch turns into false with a log entry.
	private static boolean isDoubleVal(String column) {

		boolean flg = false;
		try {
			Double.parseDouble(column);
			flg = true;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
		}
		return flg;
	}

	// Spacer on the first line; delegates with y 0.
	public static void setCellSpace(int cellSpace,JRDesignStaticText staticText,JRDesignStyle font,int height,int currentXPos){
		setCellSpace(cellSpace, staticText, font, height, currentXPos, 0);
	}

	// Shapes a blank static text into a spacer of width cellSpace at the given position; the
	// caller adds it to its band and advances x by cellSpace. Failures are only logged.
	public static void setCellSpace(int cellSpace,JRDesignStaticText staticText,JRDesignStyle font,int height,int currentXPos,int currentYPos){
		try{
			staticText.setX(currentXPos);
			staticText.setY(currentYPos);
			staticText.setWidth(cellSpace);
			staticText.setHeight(height);
			staticText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
			staticText.setKey(LABEL_ELEMENT_90);
			staticText.setStyle(font);
			staticText.setText("");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
		}
	}


	// Text-field spacer on the first line; delegates with y 0.
	public static void setCellSpace(int cellSpace,JRDesignTextField Textfield,JRDesignStyle font,int height,int currentXPos){
		setCellSpace(cellSpace, Textfield, font, height, currentXPos, 0);
	}

	// Same as the static-text spacer, but a text field has no text to clear and receives no
	// expression, so it prints nothing.
	public static void setCellSpace(int cellSpace,JRDesignTextField Textfield,JRDesignStyle font,int height,int currentXPos,int currentYPos){
		try{
			Textfield.setX(currentXPos);
			Textfield.setY(currentYPos);
			Textfield.setWidth(cellSpace);
			Textfield.setHeight(height);
			Textfield.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
			Textfield.setKey(LABEL_ELEMENT_90);
			Textfield.setStyle(font);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
		}
	}


	// Reads the first XLS_FOOTER_TEXT row; a missing row or any query failure yields null, and the
	// result set is closed in both cases.
	private static String getFooterText() {
		ResultSet rs = null;
		String footer = null;
		try {
			rs = DatabaseUtil.getResultSet("SELECT JASP_PROP_VALUE FROM hq_jasp_prop where JASP_PROP_NAME='XLS_FOOTER_TEXT'");
			if (rs.next()) {
				footer = rs.getString(1);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
		} finally {
			if( rs != null)
			{
				DatabaseUtil.closeResultSet(rs);
			}
		}
		return footer;
	}

	// Boolean.parseBoolean treats only "true", in any case, as true; a missing row, any other
	// value or a query failure leaves pagination off.
	private static boolean checkPagination() throws SmartReportException
	{
		boolean isPaginationAllowed = false;
		ResultSet rs = null;
		try {
			rs = DatabaseUtil.getResultSet("SELECT JASP_PROP_VALUE FROM hq_jasp_prop where JASP_PROP_NAME='DEFAULT_JASPER_PAGINATION'");
			if (rs.next()) {
				isPaginationAllowed = Boolean.parseBoolean(rs.getString("JASP_PROP_VALUE"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, LABEL_EXCEPTION, e);
			new SmartReportException(e.getMessage());
		} finally {
			if( rs != null)
			{
				DatabaseUtil.closeResultSet(rs);
			}
		}
		return isPaginationAllowed;
	}


	// Builds a Boolean print-when expression comparing a field to a constant. conditionValue is
	// "operator,value", e.g. ">,100" on a BigDecimal AMOUNT gives "new
	// Boolean($F{AMOUNT}.compareTo(new java.math.BigDecimal(100))>0)", and positive false gives
	// the negated "<=0)". Text with no comma throws ArrayIndexOutOfBoundsException before the try,
	// which the caller's catch turns into SmartReportException.
	public static String getPrintWhenExpressionCondition(ResultSetMetaData rsmd,String conditionField,String conditionValue,boolean positive){

		StringBuilder condition = new StringBuilder(1024);

		String fieldCondition = conditionValue.split(",")[0];
		String condValue = conditionValue.split(",")[1];
		String columnClassName = "";

		try {
			int rsmdColumnCount = rsmd.getColumnCount();
			for(int i=1; i<=rsmdColumnCount; i++)
			{
				// The field class comes from the last column whose label equals the condition
				// field exactly.
				if(rsmd.getColumnLabel(i).equals(conditionField)){
					columnClassName = rsmd.getColumnClassName(i);
				}
			}
			condition.setLength(0);
			condition.append("new Boolean($F{");
			condition.append(conditionField);

			// String constants are quoted and escaped; Timestamp constants are parsed as
			// dd/MM/yyyy; any other class is built with its constructor from the raw value text.
			if(columnClassName.contains("String")){
				condition.append("}.compareTo(\"");
				condition.append(StringEscapeUtils.escapeJava(condValue));
				condition.append("\")");
			}else if(columnClassName.contains("Timestamp")){
				condition.append("}.compareTo(");
				condition.append("new java.sql.Timestamp((new SimpleDateFormat(\"dd/MM/yyyy\")).parse(\""+StringEscapeUtils.escapeJava(condValue)+"\").getTime())");
				condition.append(")");
			}else if(columnClassName.contains("Timestamp")){
				condition.append("}.compareTo(");
				condition.append("(new SimpleDateFormat(\"dd/MM/yyyy\")).parse(\""+StringEscapeUtils.escapeJava(condValue)+"\")");
				condition.append(")");
			}else{
				condition.append("}.compareTo(");
				condition.append("new "+columnClassName+"("+condValue+")");
				condition.append(")");
			}

			// Operators map to compareTo results (">" gives ">0", "=" gives "==0"); in the negated
			// form each maps to its complement, e.g. ">" gives "<=0".
			if(positive){
				if(">".equals(fieldCondition)){
					condition.append(">0)");
				}else if("<".equals(fieldCondition)){
					condition.append("<0)");
				}else if(">=".equals(fieldCondition)){
					condition.append(">=0)");
				}else if("<=".equals(fieldCondition)){
					condition.append("<=0)");
				}else if("=".equals(fieldCondition)){
					condition.append("==0)");
				}else if("!=".equals(fieldCondition)){
					condition.append("!=0)");
				}else{
					condition.append(")");
				}
			}else{
				if(">".equals(fieldCondition)){
					condition.append("<=0)");
				}else if("<".equals(fieldCondition)){
					condition.append(">=0)");
				}else if(">=".equals(fieldCondition)){
					condition.append("<0)");
				}else if("<=".equals(fieldCondition)){
					condition.append(">0)");
				}else if("=".equals(fieldCondition)){
					condition.append("!=0)");
				}else if("!=".equals(fieldCondition)){
					condition.append("==0)");
				}else{
					condition.append(")");
				}
			}

			LOGGER.log(Level.INFO, condition.toString());

			} catch (Exception e) {
				LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
			}

			return condition.toString();

	}

    // With borders enabled, draws a 0.1-wide black line on all four sides and sets 2 units of left
    // and right padding; when disabled the element is left as it is.
    private static void setBorder(JRDesignTextField textField){
        if(is_border_enabled) {
             float bw = 0.1f;
             Color c = new Color(0xff000000);
             JRLineBox box = textField.getLineBox();

             box.getLeftPen().setLineWidth(bw);
             box.getLeftPen().setLineColor(c);
             box.getRightPen().setLineWidth(bw);
             box.getRightPen().setLineColor(c);
             box.getBottomPen().setLineWidth(bw);
             box.getBottomPen().setLineColor(c);
             box.getTopPen().setLineWidth(bw);
             box.getTopPen().setLineColor(c);
			 box.setRightPadding(2);
			 box.setLeftPadding(2);
			 box.setTopPadding(0);
			 box.setBottomPadding(0);
         }
     }

    // Static-text version with the same pen width, color and padding, driven by the same shared
    // flag.
    private static void setBorder(JRDesignStaticText staticField){
        if(is_border_enabled) {
             float bw = 0.1f;
             Color c = new Color(0xff000000);
             JRLineBox box = staticField.getLineBox();

             box.getLeftPen().setLineWidth(bw);
             box.getLeftPen().setLineColor(c);
             box.getRightPen().setLineWidth(bw);
             box.getRightPen().setLineColor(c);
             box.getBottomPen().setLineWidth(bw);
             box.getBottomPen().setLineColor(c);
             box.getTopPen().setLineWidth(bw);
             box.getTopPen().setLineColor(c);
			 box.setRightPadding(2);
			 box.setLeftPadding(2);
			 box.setTopPadding(0);
			 box.setBottomPadding(0);
         }
     }
}
