package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.APIErrorCodes;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.commonweb.util.ScheduledEMailProcess;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;

public final class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");

    public static void insertMailScheduleTemplete(Connection con, HttpServletResponse response,
            HttpServletResponse response2, Map clientParameters) throws SmartReportException, SQLException {
        ResultSet rs = null;
        try {

            String temp = "";
            String templateName = (String) clientParameters.get("templateName");
            String repeatType = (String) clientParameters.get("repeatType");
            int repeatDays = -1;
            temp = (String) clientParameters.get("repeatDays");
            if (temp != null && temp.trim().length() > 0) {
                repeatDays = Integer.parseInt(temp);
            }
            int repeatYearMonth = -1;
            temp = (String) clientParameters.get("repeatYearMonth");
            if (temp != null && temp.trim().length() > 0) {
                repeatYearMonth = Integer.parseInt(temp);
            }
            int ends = Integer.parseInt((String) clientParameters.get("ends"));
            temp = (String) clientParameters.get("ends");
            if (temp != null && temp.trim().length() > 0) {
                ends = Integer.parseInt(temp);
            }
            int repeatDuration = -1;
            temp = (String) clientParameters.get("repeatDuration");
            if (temp != null && temp.trim().length() > 0) {
                repeatDuration = Integer.parseInt(temp);
            }
            String endDate = (String) clientParameters.get("endDate");
            String timings = (String) clientParameters.get("timings");
            String attachType = (String) clientParameters.get("attachType");
            String receverType = (String) clientParameters.get("receverType");
            String receverName = (String) clientParameters.get("receverName");
            String receverId = (String) clientParameters.get("receverId");
            String message = (String) clientParameters.get("message");
            if (message.trim().length() <= 0) {
                message = null;
            }
            if (endDate.trim().length() <= 0) {
                endDate = null;
            }
            String sql = " insert into sr_schedule_templete(sst_templete_name,sst_repeat_type,sst_repeat_days,sst_repeat_year_month,sst_end,sst_end_date, sst_time,"
                    + "sst_attach_type,sst_sendto,sst_sendto_id,sst_sendto_list,sst_message,sst_repeat_duration,retail_outlet_id )  values(?,?,?,?,?,?,?,?,?,?,?,?,?,5)";

            PreparedStatement stmt = con.prepareStatement(sql);
            stmt.setString(1, templateName);
            stmt.setString(2, repeatType);
            stmt.setInt(3, repeatDays);
            stmt.setInt(4, repeatYearMonth);
            stmt.setInt(5, ends);
            stmt.setString(6, endDate);
            stmt.setString(7, timings);
            stmt.setString(8, attachType);
            stmt.setString(9, receverType);
            stmt.setString(10, receverId);
            stmt.setString(11, receverName);
            stmt.setString(12, message);
            stmt.setInt(13, repeatDuration);
            stmt.execute();

            response.getWriter().write(getSuccessResponseMsg("Mail template saved successfully"));

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    public static void processMailSchedule(Connection con, HttpServletResponse response, Map row, String tenant)
            throws SmartReportException, SQLException {
        ResultSet rs = null;
        PreparedStatement selectStmt = null;
        try {

            String templateId = (String) row.get("templateId");
            selectStmt = con.prepareStatement("select sst_templete_name,sst_repeat_type,sst_repeat_days,sst_repeat_year_month,sst_end,sst_end_date,"
                    + "sst_time,sst_attach_type,sst_sendto,sst_sendto_id,sst_sendto_list,sst_message,sst_repeat_duration from sr_schedule_templete where sst_schedule_id=?");
            selectStmt.setString(1, templateId);
            rs = selectStmt.executeQuery();
            if (rs.next()) {

                String sstRepeatType = rs.getString("sst_repeat_type");
                int sstRepeatDays = rs.getInt("sst_repeat_days");
                int sstRepeatYearMonth = rs.getInt("sst_repeat_year_month");
                String sstEndDate = rs.getString("sst_end_date");
                String sstTime = rs.getString("sst_time");
                int sstRepeatDuration = rs.getInt("sst_repeat_duration");

                String[] startTime = null;
                int startHours = 0;
                int startMin = 0;
                if (sstTime.toLowerCase().indexOf("am") > -1) {
                    sstTime = sstTime.toLowerCase().replace("am", "");
                    startTime = sstTime.split("\\.");
                    startHours = Integer.parseInt(startTime[0]);
                    startMin = Integer.parseInt(startTime[1]);
                    if (startHours == 12) {
                        startHours = 0;
                    }
                } else if (sstTime.toLowerCase().indexOf("pm") > -1) {
                    sstTime = sstTime.toLowerCase().replace("pm", "");
                    startTime = sstTime.split("\\.");
                    startHours = Integer.parseInt(startTime[0]);
                    if (startHours < 12) {
                        startHours += 12;
                    }
                    startMin = Integer.parseInt(startTime[1]);
                }

                String fromDate = null;
                String nextDate = null;
                Date currentDate = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat dateWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
                Calendar canlen = Calendar.getInstance();
                canlen.setTime(new Date());

                if ("DAILY".equalsIgnoreCase(sstRepeatType)) {
                    if (sstRepeatDuration > 0) {
                        if (sstRepeatDuration == 15) {
                            if (currentDate.getMinutes() >= 0 && currentDate.getMinutes() < 15) {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 0);
                            } else if (currentDate.getMinutes() >= 15 && currentDate.getMinutes() < 30) {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 15);
                            } else if (currentDate.getMinutes() >= 30 && currentDate.getMinutes() < 45) {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 30);
                            } else if (currentDate.getMinutes() >= 45) {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 45);
                            }
                        } else if (sstRepeatDuration == 30) {
                            if (currentDate.getMinutes() >= 30) {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 30);
                            } else {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 0);
                            }
                        } else {
                            canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                    currentDate.getHours(), 0);
                        }

                        fromDate = dateWithTime.format(canlen.getTime());
                        canlen.add(Calendar.MINUTE, sstRepeatDuration);
                        nextDate = dateWithTime.format(canlen.getTime());
                    } else {
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.DATE, sstRepeatDays);
                        nextDate = sdf.format(canlen.getTime());
                    }
                } else if ("WEEKLY".equalsIgnoreCase(sstRepeatType)) {
                    int currentWeek = currentDate.getDay();
                    if (currentWeek < sstRepeatDays) {
                        canlen.add(Calendar.DATE, (sstRepeatDays - currentWeek));
                        nextDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.DATE, -7);
                        fromDate = sdf.format(canlen.getTime());
                    } else if (currentWeek == sstRepeatDays) {
                        // same day as the schedule: compare against the scheduled time
                        if (currentDate.getHours() < startHours) {
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.DATE, -7);
                            fromDate = sdf.format(canlen.getTime());
                        } else if (currentDate.getHours() == startHours && currentDate.getMinutes() < startMin) {
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.DATE, -7);
                            fromDate = sdf.format(canlen.getTime());
                        } else {
                            fromDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.DATE, 7);
                            nextDate = sdf.format(canlen.getTime());
                        }
                    } else {
                        canlen.add(Calendar.DATE, -(currentWeek - sstRepeatDays));
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.DATE, 7);
                        nextDate = sdf.format(canlen.getTime());
                    }
                } else if ("MONTH".equalsIgnoreCase(sstRepeatType)) {
                    int curDate = currentDate.getDate();
                    if (sstRepeatDays == 32) {
                        sstRepeatDays = canlen.getMaximum(Calendar.DAY_OF_MONTH);
                    }
                    if (curDate < sstRepeatDays) {
                        canlen.add(Calendar.DATE, sstRepeatDays - curDate);
                        nextDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.MONTH, -1);
                        fromDate = sdf.format(canlen.getTime());
                    } else if (curDate == sstRepeatDays) {
                        // same day as the schedule: compare against the scheduled time
                        if (currentDate.getHours() < startHours) {
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.MONTH, -1);
                            fromDate = sdf.format(canlen.getTime());
                        } else if (currentDate.getHours() == startHours && currentDate.getMinutes() < startMin) {
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.MONTH, -1);
                            fromDate = sdf.format(canlen.getTime());
                        } else {
                            fromDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.MONTH, 1);
                            nextDate = sdf.format(canlen.getTime());
                        }

                    } else {
                        canlen.add(Calendar.DATE, sstRepeatDays - curDate);
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.MONTH, 1);
                        nextDate = sdf.format(canlen.getTime());
                    }
                } else if ("YEARLY".equalsIgnoreCase(sstRepeatType)) {
                    int curMonth = currentDate.getMonth();
                    if (curMonth < sstRepeatYearMonth) {
                        canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                        nextDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.YEAR, -1);
                        fromDate = sdf.format(canlen.getTime());
                    } else if (curMonth == sstRepeatYearMonth) {
                        int curDate = currentDate.getDate();
                        if (curDate < sstRepeatDays) {
                            canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.YEAR, -1);
                            fromDate = sdf.format(canlen.getTime());
                        } else if (curDate == sstRepeatDays) {
                            // same day as the schedule: compare against the scheduled time
                            if (currentDate.getHours() < startHours) {
                                canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                                nextDate = sdf.format(canlen.getTime());
                                canlen.add(Calendar.YEAR, -1);
                                fromDate = sdf.format(canlen.getTime());
                            } else if (currentDate.getHours() == startHours && currentDate.getMinutes() < startMin) {
                                canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                                nextDate = sdf.format(canlen.getTime());
                                canlen.add(Calendar.YEAR, -1);
                                fromDate = sdf.format(canlen.getTime());
                            } else {
                                canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                                fromDate = sdf.format(canlen.getTime());
                                canlen.add(Calendar.YEAR, 1);
                                nextDate = sdf.format(canlen.getTime());
                            }
                        } else {
                            canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                            fromDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.YEAR, 1);
                            nextDate = sdf.format(canlen.getTime());
                        }
                    } else {
                        canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.YEAR, 1);
                        nextDate = sdf.format(canlen.getTime());
                    }
                }

                String reportId = (String) row.get("reportId");
                String productId = (String) row.get("RETAILOUTLETID");
                if (reportId == null) {
                    con.rollback();
                    throw new SmartReportException("Invalid parameters or required parameters not available");
                }

                canlen.setTime(sdf.parse(nextDate));
                Calendar stopDate = Calendar.getInstance();
                boolean exQry = true;
                if (sstEndDate != null) {
                    if (!"DAILY".equalsIgnoreCase(sstRepeatType)) {
                        stopDate.setTime(sdf1.parse(sstEndDate));
                        exQry = com.rennero.raymedi.common.util.CommonUtil.checkDate(stopDate, canlen);
                        LOGGER.log(Level.INFO, "Check value " + exQry);
                        if (!exQry) {
                            fromDate = null;
                            nextDate = null;
                        }
                    }
                    sstEndDate = sdf.format(stopDate.getTime());
                }
                String ifnull = "ifnull";
                if (ConnectionUtil.databaseType == 1) {
                    ifnull = "nvl";
                } else if (ConnectionUtil.databaseType == 0) {
                    ifnull = "ifnull";
                } else if (ConnectionUtil.databaseType == 2) {
                    ifnull = "isnull";
                }
                String sql = "insert into med_report_schedule(MRS_REPORT_ID,MRS_TYPE,MRS_PERFORM,MRS_FROM_DATE,"
                        + "MRS_FROM_TIME, MRS_NEXT_DATE,MRS_EXPORT_TYPE,MRS_MAIL_LIST,MRS_MAIL_TYPE,MRS_LOGIN_ID,"
                        + "RETAIL_OUTLET_ID,MRS_NAME_LIST,MRS_TEMPLATE_ID,MRS_REPEAT,MRS_STOP_DATE)  "
                        + "SELECT SRB.REPORT_ID,SST_REPEAT_TYPE,SST_REPEAT_DAYS,?,?,"
                        + "?,SST_ATTACH_TYPE,SST_SENDTO_ID, CASE WHEN UPPER(SST_REPEAT_TYPE)='USERLIST' THEN 'U' WHEN UPPER(SST_REPEAT_TYPE)='ROLELIST' THEN 'R' ELSE 'U' END ,'ADMIN',SRB.RETAIL_OUTLET_ID,SST_SENDTO_LIST, SST_SCHEDULE_ID,?,CASE WHEN " + ifnull + "(SST_END,-1)=-1 THEN NULL ELSE ? END  "
                        + "FROM SR_REPORT_BASE SRB LEFT JOIN SR_SCHEDULE_TEMPLETE ON (1=1) WHERE SRB.REPORT_ID = ? AND SRB.RETAIL_OUTLET_ID = ? AND SST_SCHEDULE_ID=?";
                PreparedStatement stmt = con.prepareStatement(sql);

                stmt.setString(1, fromDate); //from date
                stmt.setString(2, startMin + " " + startHours); //from time
                stmt.setString(3, nextDate); //next date
                stmt.setInt(4, sstRepeatDuration); //repeat duration
                stmt.setString(5, sstEndDate);
                stmt.setString(6, reportId);
                stmt.setString(7, productId);
                stmt.setString(8, templateId);
                stmt.execute();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
            throw new SmartReportException(e.getLocalizedMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (selectStmt != null) {
                selectStmt.close();
                selectStmt = null;
            }
        }
    }

    public static void updateMailSchedule(Connection con, HttpServletResponse response, Map clientParameters,
            String tenant) throws SQLException, SmartReportException {

        try {
            con.setAutoCommit(false);

            ScheduledEMailProcess scEmail = new ScheduledEMailProcess();
            int rowLen = 0;
            scEmail.stopJobCreate(tenant);

            DatabaseUtil.executeQuery(con, "delete from med_report_schedule");
            List repList = (ArrayList) clientParameters.get("reports");

            if (repList == null) {
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                con.rollback();
                return;
            }

            if (repList.isEmpty()) {
                con.commit();
                response.getWriter().write(getSuccessResponseMsg("All schedule reports removed successfully"));
                return;
            }
            rowLen = repList.size();

            if (rowLen > 0) {
                for (int i = 0; i < rowLen; i++) {
                    Map row = (HashMap) repList.get(i);
                    processMailSchedule(con, response, row, tenant);
                }
            }
            con.commit();
            scEmail.startJobCreate(con, tenant);
            response.getWriter().write(getSuccessResponseMsg("Schedule reports updated successfully"));

        } catch (Exception ex) {
            con.rollback();
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        }
    }

    public static void deleteFavoritReport(Connection con, String reportId, int productId, String userId)
            throws SmartReportException {
        String query = "";

        try {

            query = "DELETE FROM SR_USER_FAVRPTS WHERE LOGIN_ID = ? AND REPORT_ID = ? AND RETAIL_OUTLET_ID = ?";

            PreparedStatement ps = con.prepareStatement(query);
            try {
                ps.setString(1, userId);
                ps.setString(2, reportId);
                ps.setInt(3, productId);
                ps.execute();
            } finally {
                ps.close();
            }

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        }

    }

    public static void addRelatedReport(int reportId, Connection con, HttpServletResponse response,
            List relatedReportId)
            throws IOException, SQLException, SmartReportException {
        String query = "";
        PreparedStatement ps = null;
        PreparedStatement countPs = null;
        ResultSet rs = null;
        try {
            con.setAutoCommit(false);
            query = "INSERT INTO SR_RELATED_REPORT (RR_PARENT_REPORT_ID,RR_CHILD_REPORT_ID,RR_CHILD_REPORT_NAME,RR_CHILD_REPORT_URL,"
                    + "RR_CREATED_BY) VALUES (?,?,?,?,?)";
            ps = con.prepareStatement(query);
            countPs = con.prepareStatement(
                    " select count(RR_CHILD_REPORT_ID) from SR_RELATED_REPORT where RR_PARENT_REPORT_ID = ?"
                    + " and RR_CHILD_REPORT_ID = ?");
            for (int i = 0; i < relatedReportId.size(); i++) {
                Map row = (HashMap) relatedReportId.get(i);
                String relReportid = (String) row.get("reportId");
                String relName = (String) row.get("reportName");
                String relUrl = (String) row.get("url");
                String relCreatedUsr = (String) row.get("createdUser");
                if (relReportid == null || relName == null || relUrl == null) {
                    response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                    return;
                }

                countPs.setInt(1, reportId);
                countPs.setString(2, relReportid);
                rs = countPs.executeQuery();
                if (rs.next()) {
                    int count = rs.getInt(1);
                    if (count > 0) {
                        response.getWriter().write(APIErrorCodes.Errors.DUPLICATE_RELATED_REPORT.toString("::" + relName));
                        return;
                    }
                }
                rs.close();
                rs = null;

                ps.setInt(1, reportId);
                ps.setInt(2, Integer.parseInt(relReportid));
                ps.setString(3, relName);
                ps.setString(4, relUrl);
                ps.setString(5, relCreatedUsr);
                ps.addBatch();
            }
            ps.executeBatch();
            con.commit();
        } catch (Exception ex) {
            con.rollback();
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception in Add Related Reports ");
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (ps != null) {
                ps.close();
                ps = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (countPs != null) {
                countPs.close();
                countPs = null;
            }
        }
        response.getWriter().write(getSuccessResponseMsg("Related Reports saved successfully"));
    }

}
