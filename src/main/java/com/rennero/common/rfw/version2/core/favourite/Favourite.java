/*
 * Lists, adds and removes a user's favourite reports. The list path builds a SQL string from the
 * session (escaped login ID, device-visibility condition, schema prefix) and hands it to
 * ResponseGenerator.getReportList with the caller's JsonGenerator and the label favouriteReports.
 * The add and delete paths identify the user through the static SmartReportApiHelper.userId rather
 * than the session. They answer by writing a message or an APIErrorCodes value straight to the
 * servlet response, and they report failures as SmartReportException.
 */
package com.rennero.common.rfw.version2.core.favourite;

import com.rennero.common.rfw.util.APIErrorCodes;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.version2.common.SessionDefaults;
import com.rennero.common.rfw.version2.common.constants.Constants;
import com.rennero.common.rfw.version2.helper.SmartReportApiHelper;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.common.rfw.version2.util.ResponseGenerator;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonGenerator;

/**
 * Favorite class will contain business logic related to favorite case. 
 * That is get,add,delete additional methods are also included.
 */
public class Favourite {
    String errorMessage;
    private final static Logger LOGGER = Logger.getLogger("RelatedReportSearch.class");

    /**
     * One generator per Favourite instance; Dashboard builds a new Favourite for every dashboard
     * request.
     */
    private ResponseGenerator responseGenerator = new ResponseGenerator();

    /** Get favorite reports
     * Generate query as based on user type
     * Call generate Json to generate json object for favorite report list
     */
    public void getFavoriteReportList(Connection con, JsonGenerator jGenerator,SessionDefaults session) throws SmartReportException {
        LOGGER.log(Level.INFO, "Process getFAV List ============================>>>");
        errorMessage = "Exception while retriving the favorite reports";
        StringBuilder qry = new StringBuilder(0);

        String userType = session.getUserType();
        // Role menus joined on the role ID are the default. The branch below switches to user
        // menus joined on the user's own ID only when a user type is set and is not ROLE, so a
        // null user type keeps the role join.
        String table_Condition = " wr_role_menus menu on (menu.userid = rem.roleId) ";
        String loginId = session.getLoginId();
        String queryCond = session.getVisibilityQueryCondt();
        String baseDb = session.getBaseDb();

        if(CommonUtil.checkWebReporter()){
            // The login ID is escaped before being placed inside the quoted literals of the query.
            loginId = ConnectionUtil.getEscapeString(loginId);
            if(userType!=null) {
                if(!"ROLE".equalsIgnoreCase(userType)) {
                    table_Condition = " wr_user_menus menu on (menu.userid = rem.id) ";
                }
            }
            qry.append(" select distinct fav.REPORT_ID reportId ,isnull(ARM_EN_VALUE,fav.REPORT_NAME) reportName,'gfc/#/reports/' + cast(fav.REPORT_ID as varchar(10)) url ,fav.retail_outlet_id as productId ") ;
            // Joining dual on the login name keeps only the current user's row of view_sr_users.
            qry.append(" from view_sr_users rem  inner join dual on (rem.name='"+ loginId+"') inner join ");
            qry.append( table_Condition);
            qry.append(" inner join SR_USER_FAVRPTS fav on (menu.Reportid = fav.REPORT_ID) left join appl_resource_master on fav.REPORT_NAME = arm_label_key ");
            qry.append(" inner join sr_report_base srb on srb.report_id=fav.report_id and srb."+queryCond+" where login_id='"+ loginId + "'  order by reportName ");
        }else{
            loginId = ConnectionUtil.getEscapeString(loginId);
            qry.append(" select distinct fav.REPORT_ID "+ Constants.LABEL_REPORTID+" ,ifnull(ARM_EN_VALUE,fav.REPORT_NAME) "+ Constants.LABEL_REPORTNAME
            + ",concat(concat(concat('reports/index.html?reportId=',fav.REPORT_ID),'&productId='),FAV.retail_outlet_id) url "
            + ", fav.retail_outlet_id productId "
            + "from SR_USER_FAVRPTS fav "
            + "left join "+baseDb+"appl_resource_master on fav.REPORT_NAME = arm_label_key ");
            qry.append( " inner join sr_report_base srb on (srb.report_id=fav.report_id and srb."+ queryCond+") ");
            qry.append( " where login_id='"+ loginId+"' order by reportName ");
        }
        responseGenerator.getReportList(qry.toString(),con,jGenerator,"favouriteReports");  
        LOGGER.log(Level.INFO, "Fav QUERY ============================>>>" + qry.toString());
    }
    
    /*
     * it add fav report
     * @param Connection, HttpServletResponse, requestBody, userType
     * @throws SmartReportException
     */
    public void addFavReport(Connection con, HttpServletResponse response,Map requestBody,String userType) throws SmartReportException {
        ResultSet rs=null;
        int count=0,repId=0,productId = -1;
        String str = null;

        try {
            str = (String)requestBody.get(Constants.LABEL_REPORTID);
            if(str==null){
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                return;
            }
            repId =Integer.parseInt(str);
            str = (String)requestBody.get(Constants.LABEL_PRODUCT_ID);
            if(str==null){
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                return;
            }
            productId =Integer.parseInt(str);

            // Check for base report
            if(ConnectionUtil.databaseType == 2 && !SmartReportApiHelper.checkBaseReport(repId, userType,con)){
                response.getWriter().write(APIErrorCodes.Errors.NOT_BASE_REPORT.toString());
                return;
            }
            // Counts existing rows for the same user, report and outlet, so a report can be a
            // favourite once per outlet; for example, report 42 with outlets 7 and 8 gives two
            // entries.
            rs = DatabaseUtil.getResultSet(con,
             "select count(*) from SR_USER_FAVRPTS where LOGIN_ID='"+ConnectionUtil.getEscapeString(SmartReportApiHelper.userId)+"' and REPORT_ID="+repId + " and retail_outlet_id = "+ productId);
            if (rs.next()) {
                count = rs.getInt(1);
                if(count==0) {
                    // Closed before inserting, so the cleanup below and the finally block find
                    // nothing left to close.
                    rs.close();
                    rs = null;
                    CommonUtil.addFavoritReport(repId, productId, SmartReportApiHelper.userId,con);
                    response.getWriter().write(SmartReportApiHelper.getResponseMsg("Favourite Reports added successfully"));
                } else {
                    response.getWriter().write(APIErrorCodes.Errors.RECORD_EXISTS.toString());
                }
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (SmartReportException e) {
            LOGGER.log(Level.SEVERE,Constants.EXCEPTION, e);
            throw e;
        }catch (NumberFormatException e) {
            LOGGER.log(Level.SEVERE,Constants.EXCEPTION, e);
            // str still holds the value that failed to parse, whether that was the report ID or
            // the product ID.
            LOGGER.log(Level.SEVERE,Constants.EXCEPTION+str);
            throw new SmartReportException("report Id should be numeric");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,Constants.EXCEPTION, e);
            throw new SmartReportException("Exception while adding Favourite Reports");
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.INFO, Constants.LABEL_RS_EXCEPTION, e);
            }
        }
    }

    /** Delete favorite report based on input reportid
     */
    public void deleteFavReport(Connection con, HttpServletRequest request,HttpServletResponse response,int productId) throws SmartReportException{
        try {
            String repId = request.getParameter("reportId");
            if(repId!=null) {
                CommonUtil.deleteFavoritReport(con, repId, productId, SmartReportApiHelper.userId); 
                response.getWriter().write(SmartReportApiHelper.getResponseMsg("Favorite Report removed successfully"));
            }else{
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
            }
        }catch (SmartReportException e) {
            LOGGER.log(Level.SEVERE,Constants.EXCEPTION, e);
            throw e;
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, Constants.EXCEPTION, e);
            throw new SmartReportException("Exception while deleting Favorite report");
        }
    }
}
