package com.rennero.common.rfw.util;

import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.codehaus.jackson.JsonGenerator;

public class SmartReportApiHelpler implements ApiHelperInterface {
    private static final Logger LOGGER = Logger.getLogger("SmartReportsApiHelpler.class"); //NOI18N
    String userId = null;
    String baseDb = "";
    String errorMessage = "Internal server Error"; //NOI18N

    private String getLOVQuery(String userId,int reportId,int retailId, String taxType){
        String query=" SELECT  IFNULL(ARM_EN_VALUE,LOV_CAPTION), COL_DEFAULT_TITLE,SQL_COLUMN, IFNULL(SLC_LOV,IFNULL(IS_LOV,0))  FROM SR_REPORT_FIELD RF   LEFT JOIN "+
            baseDb+"APPL_RESOURCE_MASTER "+" ON COL_TITLE = ARM_LABEL_KEY  "+ //NOI18N
            " LEFT JOIN SR_REPORT_DISP_CONFIG RD ON RF.REPORT_ID = RD.REPORT_ID AND "+ //NOI18N
            " RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND "+ //NOI18N
            " lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND " + //NOI18N
            " LOGIN_ID='"+userId+"' "+ //NOI18N
            " LEFT JOIN SR_LOV_CONFIG DC   "+ //NOI18N
            " ON RF.REPORT_ID = DC.SLC_REPORT_ID AND "+ //NOI18N
            " RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND "+ //NOI18N
            " RF.REPORT_ID="+reportId+" AND " + //NOI18N
            " RF.COL_DEFAULT_TITLE= DC.SLC_COLUMN AND RF.IS_COL_NEED = 1 AND  "+ //NOI18N
            " RF.RETAIL_OUTLET_ID= "+ retailId+" AND " + //NOI18N
            " SLC_LOGIN_ID='"+userId+"'  "+ //NOI18N
            " WHERE  RF.REPORT_ID="+reportId+" AND "+ // NOI18N
            RFWCommonUtil.getTaxQuery(taxType)+
            " IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND " + // NOI18N
            " IFNULL(LOV_TABNAME,'0') <>'0' AND "+ //NOI18N
            " IFNULL(LOV_TABNAME,' ') <> ' '  AND " + //NOI18N
            " (SQL_COLUMN NOT LIKE '%MID_CAT%' AND SQL_COLUMN NOT LIKE '%MCD|_CAT%' ESCAPE '|')  AND " + //NOI18N
            " IFNULL(IS_PROCEDURE_DELETE,0) <> 1 ORDER BY IFNULL(RD.COL_POSITION,IFNULL(RF.COL_POSITION,0)), COL_TITLE DESC"; //NOI18N
        return query;
    }

    private void addRemoveFreeze( int reportId, Connection con, HttpServletResponse response, Map requestBody,int productId) throws SmartReportException {
        try{
            String str = (String) requestBody.get("position");
            if(str == null){
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                return;
            }
            con.setAutoCommit(false);
            int position = Integer.parseInt(str);
            String query = getHeaderInsert(reportId,productId );
            DatabaseUtil.executeQuery(con, query);
            String update = "update sr_report_settings set COL_FREEZE="+position+" where REPORT_ID= "+reportId+" and login_id = '"+userId+"' and retail_outlet_id = "+productId;
            DatabaseUtil.executeQuery(con, update);
            response.getWriter().write(getResponseMsg("column freeze saved successfully")); //NOI18N
            con.commit();
        }catch(NumberFormatException e){
            rollBackOpr(con);
            errorMessage = " position should be numeric "; //NOI18N
            throw e;
        }catch(Exception e){
            rollBackOpr(con);
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while add / remove freeze");
        }
    }
    private void saveTemplate(Connection con,HttpServletRequest request,HttpServletResponse response,Map requestBody) throws SmartReportException {
        try{
            if(requestBody != null){
                String str = (String) requestBody.get("templateId");
                if(str == null){
                     response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                     return;
                }
                int templateId = Integer.parseInt(str);
                if(templateId > 0 ){
                    String tenant = RFWCommonUtil.getTenantInfo(request);
                    RFWCommonUtil.editMailScheduleTemplete(con, response, requestBody,tenant);
                }else{
                    RFWCommonUtil.insertMailScheduleTemplete(con ,response ,response,requestBody);
                }
            }else{
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while saving the template");
        }
    }

    private void sendemail( Connection con, HttpServletRequest request, HttpServletResponse response, Map requestBody,int reportId,int productId) throws SmartReportException{
        try{
            boolean isGrouped = RFWCommonUtil.checkIsGroupedReport(con,userId,reportId,productId);
            RFWCommonUtil.sendEmailReports(con, request, response, requestBody, isGrouped,productId);
        }catch(Exception e){
           LOGGER.log(Level.SEVERE, " Exception :: ", e);
           throw new SmartReportException(e.getMessage()) ;
        }
    }

    private void updateMailSchedule(Connection con,HttpServletRequest request,HttpServletResponse response,Map requestBody) throws SmartReportException {
        try{
            String tenant="";
            if(SetupConfig.IS_MULTI_TENANT_ENABLED){
                HttpServletRequest hreq = request;
                tenant = hreq.getHeader("host"); //NOI18N
                tenant = tenant.replaceAll(":8080", ""); //NOI18N
                tenant = tenant.replaceAll(":7171", ""); //NOI18N
            }else if(RFWCommonUtil.checkWebReporter()){
                tenant =(String) request.getSession().getAttribute("dsname");
            }
            RFWCommonUtil.updateMailSchedule(con, response, requestBody,tenant);
        }catch(SmartReportException e){
             LOGGER.log(Level.SEVERE, " Exception :: ", e);
             throw e;
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while saving the template");
        }
    }

    private void deleteFavReport(Connection con,HttpServletRequest request,HttpServletResponse response,int productId) throws SmartReportException{
    try{
            String repId = request.getParameter("reportId");
            if(repId != null){
                RFWCommonUtil.deleteFavoritReport(con,repId,productId,userId);
                response.getWriter().write(getResponseMsg( "Favorite Report removed successfully")); //NOI18N
            }else{
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
            }
        }catch(SmartReportException e){
             LOGGER.log(Level.SEVERE, " Exception :: ", e);
             throw e;
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while deleting Favorite report"); //NOI18N
        }
    }

    private void deleterelreport(int reportId, Connection con, HttpServletRequest request, HttpServletResponse response) throws SmartReportException{
    try{
            String relatedReportId = request.getParameter("repId");
            if(relatedReportId == null){
                 response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                 return;
            }
            RFWCommonUtil.deleteRelatedReport(con,response,reportId,relatedReportId);
        }catch(SmartReportException e){
             LOGGER.log(Level.SEVERE, " Exception :: ", e);
             throw e;
        }catch(Exception e){
              LOGGER.log(Level.SEVERE, " Exception :: ", e);
              throw new SmartReportException("Exception while deleting related report "); //NOI18N
        }
    }

    private void checkPivotExist(int reportId, int prodId,String checkPivName,Connection con, JsonGenerator jGenerator) throws SmartReportException {
        ResultSet rs =null;
        try{
            rs = DatabaseUtil.getResultSet(con, "select ifnull(MPR_SEQ_ID,0) from med_pivot_reports  where MPR_BASE_REPORT_ID="+reportId+" and RETAIL_OUTLET_ID="+prodId+" and MPR_USER_ID='"+userId+"' and MPR_REPORT_NAME='"+checkPivName+"'"); //NOI18N
            jGenerator.writeStartObject();
            if(rs.next()) {
                jGenerator.writeNumberField("repId", rs.getInt(1));
            }else{
                jGenerator.writeNumberField("repId", 0);
            }
            jGenerator.writeEndObject();
            rs.close();
            rs=null;
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while pivot search");

        } finally {
            try {
                if(rs!=null){rs.close(); rs = null;}
            } catch(SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
        }
    }

    private void processPivotList(int reportId, int prodId,HttpServletRequest request,Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
        ResultSet rs =null;
        PreparedStatement ps = null;
        try{
            int limit=-1;
            if(request.getParameter("limit")!=null) {  //NOI18N
                limit = Integer.parseInt(request.getParameter("limit")); //NOI18N
            }
            String srcStr = request.getParameter("search"); //NOI18N
            if(srcStr==null )    srcStr = ""; //NOI18N
            String query = "select MPR_SEQ_ID,MPR_REPORT_NAME,MPR_USER_ID from med_pivot_reports where MPR_BASE_REPORT_ID=? and RETAIL_OUTLET_ID=? and (MPR_USER_ID=? or MPR_ACCESS=2) and MPR_REPORT_NAME like ? ORDER BY MPR_REPORT_NAME"; //NOI18N
            ps = con.prepareStatement(query);
            ps.setInt(1, reportId);
            ps.setInt(2, prodId);
            ps.setString(3, userId);
            ps.setString(4, "%"+srcStr.trim()+"%");
            rs = ps.executeQuery();
            int i=0;
            jGenerator.writeStartObject();
            jGenerator.writeArrayFieldStart("data"); //NOI18N
            while(rs.next() && (limit==-1 || i++<limit)) {
                jGenerator.writeStartArray();
                jGenerator.writeNumber(rs.getInt(1));
                jGenerator.writeString(rs.getString(2));
                jGenerator.writeString(rs.getString(3));
                jGenerator.writeEndArray();
            }
            jGenerator.writeEndArray();
            jGenerator.writeEndObject();
            rs.close();
            rs=null;
        }catch(NumberFormatException e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("limit should be numeric"); //NOI18N
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while processing the ajax request");
        } finally {
            if(rs!=null){rs.close(); rs = null;}
            if(ps!=null){ps.close(); ps = null;}
        }
    }
    private void deleteSavedFilters( int reportId, Connection con, HttpServletRequest request, HttpServletResponse response,int productId) throws SmartReportException{
        PreparedStatement ps = null;
        try{
            String id =request.getParameter("id");
            String ids =  request.getParameter("ids");
            String filterId = " ";
            String[] filterValues = new String[0];
            if(id!= null){
                filterId = " and  srf_id = ?";
                filterValues = new String[] { id };
            }else if(ids != null){
                // one placeholder per comma separated id
                filterValues = ids.split(",");
                StringBuilder marks = new StringBuilder();
                for(int i = 0; i < filterValues.length; i++){
                    marks.append(i == 0 ? "?" : ",?");
                }
                filterId = " and  srf_id in  (  " + marks+ " ) ";
            }
            ps = con.prepareStatement("delete from sr_report_filter where srf_report_id = ? and retail_outlet_id = ? and srf_user_id = ? "+filterId);
            ps.setInt(1, reportId);
            ps.setInt(2, productId);
            ps.setString(3, userId);
            for(int i = 0; i < filterValues.length; i++){
                ps.setString(4 + i, filterValues[i].trim());
            }
            ps.executeUpdate();
            response.getWriter().write(getResponseMsg("Filters deleted successfully"));
        }catch(Exception e){
              LOGGER.log(Level.SEVERE, " Exception :: ", e);
              throw new SmartReportException(" Exception while deleting filters ");
        }finally {
            try {
                if(ps!=null){
                    ps.close();
                    ps = null;
                }
            } catch(SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close statement :: ", e);
            }
        }
    }

    private void deletePivotReport( int reportId, Connection con,HttpServletRequest request,HttpServletResponse response) throws SmartReportException {
        try{
            String pivName = request.getParameter("repname");
            String str = request.getParameter("seqid");
            int prodId = Integer.parseInt(request.getParameter("productId")); //NOI18N
            if(pivName == null || str == null){
                 response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                 return;
            }
            int seqId = Integer.parseInt(str);
            RFWCommonUtil.deletePivot( con, reportId,prodId, seqId,userId);
            response.getWriter().write(getResponseMsg( "Pivot "+pivName+" deleted successfully")); //NOI18N
        }catch(SmartReportException e){
             LOGGER.log(Level.SEVERE, " Exception :: ", e);
             throw e;
        }catch(NumberFormatException e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while removing the pivot report");
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while removing the pivot report");

        }

    }

    private void getTemplateList(HttpServletRequest request,Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try{
            int limit=-1;
            if(request.getParameter("limit")!=null)
                limit = Integer.parseInt(request.getParameter("limit"));
            String search = request.getParameter("search");
            ps = con.prepareStatement("select sst_schedule_id,sst_templete_name from sr_schedule_templete where sst_templete_name like ?  order by sst_templete_name");
            ps.setString(1, "%"+search.trim()+"%");
            rs = ps.executeQuery();
            jGenerator.writeStartObject();
            jGenerator.writeArrayFieldStart("data"); //NOI18N
            int i=0;
            while(rs.next() && (limit==-1 || i++<limit)) {
                jGenerator.writeStartArray();
                jGenerator.writeNumber(rs.getInt(1));
                jGenerator.writeString(rs.getString(2));
                jGenerator.writeEndArray();
            }
            jGenerator.writeEndArray();
            jGenerator.writeEndObject();
        }catch(NumberFormatException e){
             errorMessage = " limit should be numeric "; //NOI18N
             throw e;
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while processing the template list");
        }finally {
                if(rs!=null){
                    rs.close();
                    rs = null;
                }
                if(ps!=null){
                    ps.close();
                    ps = null;
                }
        }
    }

    private void getReportQuery(HttpServletRequest resquest,JsonGenerator jGenerator)  throws SmartReportException {
        try{
            RFWCommonUtil.getReportQuery(resquest, jGenerator);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while generating Query");
        }
    }
    private void getReportUserList(Connection con,JsonGenerator jGenerator) throws SmartReportException {
    ResultSet rs = null;
        try{
            jGenerator.writeStartObject();
            rs = DatabaseUtil.getResultSet(con,"select NAME,ID,0 selected from view_sr_roles order by ID "); //NOI18N
            jGenerator.writeArrayFieldStart("roles"); //NOI18N
            while(rs.next()){
                jGenerator.writeStartArray();
                jGenerator.writeString(rs.getString(1));
                jGenerator.writeString(rs.getString(2));
                jGenerator.writeString(rs.getString(3));
                jGenerator.writeEndArray();
            }
            jGenerator.writeEndArray();
            rs.close();rs = null;
            rs = DatabaseUtil.getResultSet(con,"select fullname,email,id,0 selected from view_sr_users where ( isActive = 'A' or isActive = 'ACTIVE' ) order by id"); //NOI18N
            jGenerator.writeArrayFieldStart("users"); //NOI18N
            while(rs.next()){
                String email = rs.getString(2);
                if(email !=null ) {
                    if(email.trim().length() >0 ){
                        jGenerator.writeStartArray();
                        jGenerator.writeString(rs.getString(1));
                        jGenerator.writeString(email);
                        jGenerator.writeString(rs.getString(3));
                        jGenerator.writeString(rs.getString(4));
                        jGenerator.writeEndArray();
                    }
                }
            }
            jGenerator.writeEndArray();
            rs.close();rs = null;
            jGenerator.writeEndObject();
        }catch(Exception e){
             LOGGER.log(Level.SEVERE, " Exception :: ", e);
             throw new SmartReportException("Exception while generating role,user list");
        }finally {
            try {
                if(rs!=null){
                    rs.close(); 
                    rs = null;
                }
            } catch(SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
        }
    }
    private void checkMailTemplate(HttpServletResponse response, String templateName, Connection con,JsonGenerator jGenerator) throws SmartReportException {
        ResultSet rs=null;
        try{
            if(templateName != null && templateName.trim().length() > 0){
                rs= DatabaseUtil.getResultSet(con, "select count(*) from sr_schedule_templete where SST_TEMPLETE_NAME='"+templateName+"'");
                jGenerator.writeStartObject();
                jGenerator.writeStringField("templateName", templateName);
                if(rs.next()) {
                    jGenerator.writeNumberField("count", rs.getInt(1));
                }else{
                    jGenerator.writeNumberField("count", 0);
                }
                jGenerator.writeEndObject();
            }else{
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,errorMessage +" ::  " , e);
            throw new SmartReportException("Exception while searching Mail template");
        } finally {
            try {
                if(rs!=null){
                    rs.close();
                    rs = null;
                }
            } catch(SQLException e) {
                 LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
        }
    }
}
