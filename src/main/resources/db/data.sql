-- The rows the program needs to start. Sections by part, as in schema.sql.

-- == Common (project properties and the start-up) ==

-- == Tools (setup, patch and PeerGroup tools) ==
-- The PeerGroup relay: its stand-in (stubs/ PeerGroupServer) on this machine
INSERT INTO project_properties (prop_name, prop_value) VALUES ('PEER_GROUP_SITE', '127.0.0.1:8585');

-- == Start-up (the WebReporter start) ==
-- SAM, the licence and analytics server: its stand-in (stubs/ SamServer) on this machine
INSERT INTO project_properties (prop_name, prop_value) VALUES
  ('SAM_URL', 'http://127.0.0.1:8686'),
  ('ECOMMERCE_SAM_URL', 'http://127.0.0.1:8686/license_module/addonActivation.php?req=plugin');
-- The WebReporter: its version, the oldest POS version it reports on, the cron of its analytics post to SAM
INSERT INTO project_properties (prop_name, prop_value) VALUES
  ('WR_VERSION', '7.0.0'),
  ('WR_MIN_POS_VERSION', '7.0'),
  ('SAM_POST_CRON', '0 0 0/4 ? * *');
-- The shop whose WebReporter this is (its customer id at SAM and its licence number)
INSERT INTO med_shop_mast (MSM_CUSTOMERID, MSM_RAD_LIC_NO) VALUES ('100001', 'RPOS7-000001');

-- == Smart Reports (report definitions, report API, dashboard) ==
INSERT INTO ddual (DUMMY) VALUES ('X');

INSERT INTO sr_properties (PROP_NAME, PROP_VALUE) VALUES
  ('BUILD_VERSION', '1.0'),
  ('BUILD_DATE_TIME', '2026-01-01 00:00:00');

-- The reports' keyboard shortcuts; SRFK_IS_DEFAULT 0 marks the ones a user with SETTINGS may change
INSERT INTO sr_report_function_keys (SRFK_MAP, SRFK_KEY, SRFK_DESCRIPTION, SRFK_GROUP_NAME, SRFK_IS_DEFAULT) VALUES
  ('pdf', 'Alt+P', 'Export as PDF', 'Downloads', 1),
  ('xls', 'Alt+X', 'Export as Excel', 'Downloads', 1),
  ('csv', 'Alt+C', 'Export as CSV', 'Downloads', 1),
  ('ods', 'Alt+O', 'Export as ODS', 'Downloads', 1),
  ('settings', 'Alt+S', 'Report settings', 'General', 1),
  ('mail', 'Alt+M', 'Send the report by mail', 'General', 0),
  ('schedule', 'Alt+E', 'Schedule the report mail', 'General', 0),
  ('refresh', 'F5', 'Refresh the report', 'General', 0);

-- == E-commerce API ==
-- The notification service the order handlers post to: its stand-in (stubs/ NotificationServer) on this
-- machine; the message of a new order ({ORDER_ID}, {ORDER_DATE}, {ORDER_TYPE} are filled in).
INSERT INTO project_properties (prop_name, prop_value) VALUES
  ('NS_URL', 'http://127.0.0.1:8687'),
  ('NS_TOKEN', 'ns-token'),
  ('SALESORDER_MSG', 'New order {ORDER_ID} from {ORDER_TYPE} at {ORDER_DATE}');
-- The numbers of the web orders (resource webOrders)
INSERT INTO med_seq_mast (msqm_tran_type, msqm_tran_slno) VALUES ('WEBSO', 0);

-- == SellQuick POS saves ==
INSERT INTO med_seq_mast (msqm_tran_type, msqm_tran_slno) VALUES ('SQ_BILL', 0), ('SQ_VOUCHER', 0),
  ('SQ_RETURN', 0), ('SQ_SO', 0), ('SQ_SO_REVISION', 0), ('SQ_PRICE', 0), ('ES_COUNTER', 0);

-- == Stock look-up ==
-- The outlets whose stock the stock look-up reads (NetTrade's ftp_settings): a web outlet (trans_type W) is the
-- WebReporter at <url>, port 8482 on RPOS7; this one is this program on this machine.
INSERT INTO ftp_settings (name, url, nt_lic, trans_type, ptype) VALUES ('This outlet', '127.0.0.1', 'RPOS7-000001', 'W', 'O');

-- == Smart Reports data and exports ==
INSERT INTO view_report_format (DATE_FORMAT, NUMERIC_PLACE, QUANTITY_PLACE, CURRENCY_PLACE, CURRENCY_FORMAT) VALUES
  ('DD-MM-YYYY', 2, 0, 2, '##,##,##,##0.00');
-- Exports carry no Jasper groups unless this is TRUE
INSERT INTO project_properties (prop_name, prop_value) VALUES ('COMMON_REPORT_EXPORT_GROUP', 'FALSE');

-- == Smart Reports e-mail ==
-- The report mails go out (EMAIL_STATUS) through the SMTP server on this machine (GreenMail, see the README)
INSERT INTO project_properties (prop_name, prop_value) VALUES
  ('EMAIL_STATUS', 'Active'),
  ('SMTP_HOST_NAME', '127.0.0.1'),
  ('MAIL_PORT_NO', '3025');
