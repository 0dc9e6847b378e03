-- The WebReporter database (MariaDB, started with lower_case_table_names=1): the tables, views
-- and procedures that the program's jobs use, in their plainest working form.
-- Sections by part; each issue adds what its jobs use in its own section.

-- == Common (project properties and the start-up) ==
CREATE TABLE project_properties (
  prop_name VARCHAR(100) NOT NULL PRIMARY KEY,
  prop_value VARCHAR(1000)
);

-- The tenants of a multi-tenant program (MultiTenantUtil)
CREATE TABLE tenant_info (
  tenant_id VARCHAR(100) NOT NULL PRIMARY KEY,
  tenant_domain_name VARCHAR(255),
  is_active INT NOT NULL DEFAULT 1
);

-- == E-commerce API (the Smart API resources of /api/v1) ==
-- API users: the e-commerce handlers know a user by the X-Auth-Token of view_users.api_token.
CREATE TABLE rsm_employee_master (
  rem_emp_id INT NOT NULL PRIMARY KEY,
  rem_emp_userid VARCHAR(50) NOT NULL,
  rem_active VARCHAR(10),
  RETAIL_OUTLET_ID INT,
  REM_JOBTITLE VARCHAR(30),
  REM_EMP_PASSWORD VARCHAR(100),
  REM_SYSTEM_ACCESS VARCHAR(10),
  REM_ROLE_ID INT
);
CREATE TABLE rsm_employee_dtl (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userid INT NOT NULL,
  skew_code VARCHAR(20),
  api_key VARCHAR(100),
  is_location_spec CHAR(1)
);
CREATE VIEW view_users AS
  SELECT rem_emp_userid AS user_id, api_key AS api_token
  FROM rsm_employee_master INNER JOIN rsm_employee_dtl ON userid = rem_emp_id;

-- Receipt notes (resource receiptNotes): header and items.
CREATE TABLE NT_TEMP_PDA_INVDETAILS_INV (
  INV_GRN_NO VARCHAR(30) NOT NULL PRIMARY KEY,
  INV_PO_NO VARCHAR(30) NOT NULL,
  INV_STATUS CHAR(1)
);
CREATE TABLE NT_TEMP_PDA_ITEMDETAILS_INV (
  INV_GRN_NO VARCHAR(30) NOT NULL,
  INV_SLNO INT NOT NULL,
  INV_ITM_CODE VARCHAR(30) NOT NULL,
  INV_ITM_NAME VARCHAR(200),
  INV_PO_SLNO INT,
  INV_ITM_QTY DECIMAL(18,3),
  INV_ITM_FREE_QTY DECIMAL(18,3),
  INV_ITM_REJECTED_QTY DECIMAL(18,3),
  INV_ITM_MRP DECIMAL(18,2),
  INV_ITM_SELLING_PRICE DECIMAL(18,2),
  INV_ITM_COST_PRICE DECIMAL(18,2),
  INV_ITM_DISC_PERC DECIMAL(7,2),
  INV_ITM_TAX_RATE DECIMAL(7,2),
  INV_ITM_CONV_TYPE_CODE VARCHAR(20),
  INV_ITM_EAN_CODE VARCHAR(50),
  inv_itm_hsn_code VARCHAR(20),
  PRIMARY KEY (INV_GRN_NO, INV_SLNO)
);

-- == Tools (setup, patch and PeerGroup tools: DefaultValueUpdate, PatchSQL, FileDownload, CmnlUtil) ==
-- The MD5 of each patch query (CHK_TYPE 1, PatchSQL) and of each setup file (CHK_TYPE 0, XmlUtil)
CREATE TABLE dbpatch_check_info (
  order_no DOUBLE NOT NULL,
  chk_info VARCHAR(64),
  xml_filename VARCHAR(500) NOT NULL,
  chk_type VARCHAR(2) NOT NULL,
  updated_time DATETIME,
  is_db_affected VARCHAR(2)
);

-- The errors and the run times of the patch tools (PatchDB)
CREATE TABLE dbpatch_error_log (
  file_name VARCHAR(500),
  order_no VARCHAR(30),
  query_text TEXT,
  remarks VARCHAR(1000),
  error_msg TEXT,
  log_time DATETIME
);

CREATE TABLE dbpatch_time_log (
  name VARCHAR(100),
  time_taken BIGINT,
  status VARCHAR(20),
  error_msg TEXT,
  log_time DATETIME
);

-- Settings that DefaultValueUpdate -configcheck and the PeerGroup proxy read
CREATE TABLE hq_properties (
  prop_name VARCHAR(100) NOT NULL PRIMARY KEY,
  prop_value VARCHAR(1000)
);

CREATE TABLE erp_adapter_properties (
  prop_name VARCHAR(100) NOT NULL PRIMARY KEY,
  prop_value VARCHAR(1000)
);

-- The head office's outlets; outlet 1 is the head office itself (its PeerGroup identity)
CREATE TABLE hq_retail_outlet_info (
  retail_outlet_id INT NOT NULL PRIMARY KEY,
  msm_shop_name VARCHAR(200),
  msm_rad_lic_no VARCHAR(50),
  msm_shop_tel VARCHAR(50)
);

CREATE VIEW view_hq_info AS
  SELECT retail_outlet_id, msm_shop_name FROM hq_retail_outlet_info WHERE retail_outlet_id = 1;

-- The files received from PeerGroup, queued for import
CREATE TABLE comm_recv_zipfiles (
  crz_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  crz_filename VARCHAR(500),
  crz_f_name VARCHAR(200),
  crz_status INT,
  crz_rdate DATETIME,
  cpgm_process_group_id INT
);

-- The log of the PeerGroup calls
CREATE TABLE nt_attempts (
  party_code VARCHAR(50),
  company_code VARCHAR(50),
  attempt_time DATETIME,
  status INT,
  status_desc VARCHAR(500)
);

-- A contact's address by process group, and its PeerGroup identity
CREATE TABLE comm_party_detail (
  cpd_contact_id VARCHAR(50) NOT NULL,
  cpd_company_code VARCHAR(50) NOT NULL,
  cpgm_process_group_id INT NOT NULL,
  cpd_ip_addr VARCHAR(100),
  cpd_port VARCHAR(10),
  cpd_lic_number VARCHAR(50),
  cpd_context_path VARCHAR(200),
  cpd_pg_phone VARCHAR(50),
  cpd_pg_licno VARCHAR(50),
  PRIMARY KEY (cpd_contact_id, cpd_company_code, cpgm_process_group_id)
);

-- The outlets' addresses (CmnlUtil.getDynamicURL; the stock look-up reads them too)
CREATE TABLE ftp_settings (
  code VARCHAR(50),
  company_code VARCHAR(50),
  name VARCHAR(200),
  url VARCHAR(200),
  port VARCHAR(10),
  nt_lic VARCHAR(50),
  trans_type VARCHAR(20),
  ptype VARCHAR(5)
);

-- == Smart Reports (report definitions, report API, dashboard) ==
-- Report definitions, loaded from XML by CreateGenReportGenerator
CREATE TABLE sr_report_base (
  REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  REPORT_NAME VARCHAR(200),
  REPORT_DESC TEXT,
  IS_BASE INT,
  SQL_FROM TEXT,
  SQL_WITH TEXT,
  SQL_WHERE TEXT,
  SQL_HAVING TEXT,
  PARAM_LIST VARCHAR(1000),
  PARAM_CHECK_LIST VARCHAR(1000),
  PARAM_CONDITION TEXT,
  FILTER_LIST VARCHAR(1000),
  PROCEDURE_REPORT TEXT,
  PROCEDURE_VIEW_NAME VARCHAR(200),
  PROCEDURE_FIXED_COLUMN VARCHAR(1000),
  DATE_FILTER VARCHAR(1000),
  DATE_FILTER_NAME VARCHAR(200),
  CATEGORY_FIELD_NAME VARCHAR(200),
  IS_CATEGORY INT DEFAULT 0,
  RESOURCE_NAME VARCHAR(100),
  INVOICE_TYPE VARCHAR(50),
  DATE_REPLACE VARCHAR(10),
  TIME_FILTER VARCHAR(10),
  IS_IMAGE_REPORT INT DEFAULT 0,
  IMAGE_URL VARCHAR(500),
  IMAGE_HEADER VARCHAR(200),
  IMAGE_SUB_HEADER VARCHAR(200),
  SHOW_FILTER INT DEFAULT 0,
  SHOW_CATEGORY_COLUMNS INT DEFAULT 0,
  IS_SCREEN_VISIBLE INT DEFAULT 1,
  IS_MOBILE_VISIBLE INT DEFAULT 0,
  IS_TAB_VISIBLE INT DEFAULT 1,
  IS_EXPORT_VISIBLE INT DEFAULT 0,
  IS_PRINT_VISIBLE INT DEFAULT 0,
  SRB_ADVANCE_OPTIONS TEXT,
  SR2_ENABLED INT DEFAULT 0,
  IS_MULTIPLE_USE INT DEFAULT 1,
  QUERY_HINT VARCHAR(500),
  INFO_BOX TEXT,
  IS_GROUP_EXPAND_ENABLED INT DEFAULT 0,
  JAVASCRIPT_CODE TEXT,
  PRIMARY KEY (REPORT_ID, RETAIL_OUTLET_ID)
);

CREATE TABLE sr_report_field (
  REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  SQL_COLUMN VARCHAR(1000),
  COL_TITLE VARCHAR(200),
  COL_DEFAULT_TITLE VARCHAR(200),
  COL_POSITION INT,
  COL_WIDTH INT,
  COL_GROUPBY INT DEFAULT 0,
  COL_ORDERBY INT DEFAULT 0,
  ORDERBY_TYPE VARCHAR(10),
  COL_TYPE VARCHAR(5),
  COL_SELECTED INT DEFAULT 1,
  COL_LINK TEXT,
  EDIT_LINK TEXT,
  FILTER_CONDITION VARCHAR(1000),
  FORMULA_CONDITION TEXT,
  IS_FILTER INT DEFAULT 0,
  IS_REMOVED INT DEFAULT 0,
  IS_HIDE INT DEFAULT 0,
  IS_SCREEN_HIDE INT DEFAULT 0,
  IS_TAB_HIDE INT DEFAULT 0,
  IS_MOBILE_HIDE INT DEFAULT 0,
  IS_EXPORT_HIDE INT DEFAULT 0,
  IS_PRINT_HIDE INT DEFAULT 0,
  IS_TOTAL INT DEFAULT 0,
  IS_AVERAGE INT DEFAULT 0,
  IS_CONTRIBUTION INT DEFAULT 0,
  IS_GROUPED INT DEFAULT 0,
  IS_FORMULA INT,
  IS_LOV INT DEFAULT 0,
  IS_LOV_MANDATORY INT DEFAULT 0,
  IS_COL_NEED INT DEFAULT 1,
  IS_PROCEDURE_DELETE INT,
  IS_DELETED INT DEFAULT 0,
  PROCEDURE_ARG VARCHAR(200),
  LOV_FLDNAME VARCHAR(500),
  LOV_TABNAME VARCHAR(500),
  LOV_KEYFIELD VARCHAR(200),
  LOV_WHEREFIELD VARCHAR(1000),
  LOV_CAPTION VARCHAR(200),
  LOV_ORDERBY VARCHAR(200),
  LOV_REL_KEYFIELD VARCHAR(200),
  AJAX_FILTER_TYPE VARCHAR(50),
  TAX_TYPE VARCHAR(20),
  COLUMN_DESC VARCHAR(500),
  COL_COLOR VARCHAR(50),
  REF_GROUPBY VARCHAR(200)
);

CREATE TABLE sr_report_buttons (
  SRB_REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  SRB_BTN_ID INT NOT NULL,
  SRB_BTN_NAME VARCHAR(100),
  SRB_BTN_VALUE VARCHAR(500),
  SRB_GRP_BTN_STATUS INT,
  SRB_BASEGRP_BTN_ID INT
);

CREATE TABLE sr_report_props (
  REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  PROP_NAME VARCHAR(100) NOT NULL,
  PROP_VALUE VARCHAR(1000)
);

CREATE TABLE sr_schedule_properties (
  REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  PROP_NAME VARCHAR(100) NOT NULL,
  PROP_VALUE VARCHAR(1000)
);

-- Each user's own layout of a report: column settings, lists of values, frozen columns, saved filters
CREATE TABLE sr_report_disp_config (
  REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  LOGIN_ID VARCHAR(100) NOT NULL,
  COL_NAME VARCHAR(200),
  COL_POSITION INT,
  COL_ADD INT,
  COL_SCREEN_VISIBLE INT,
  COL_TABLET_VISIBLE INT,
  COL_MOBILE_VISIBLE INT,
  COL_EXPORT_ENABLED INT,
  COL_ORDERBY_ENABLED INT,
  COL_ORDERBY_TYPE VARCHAR(10),
  COL_GROUPBY_ENABLED INT,
  COL_WIDTH INT
);

CREATE TABLE sr_lov_config (
  SLC_REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  SLC_LOGIN_ID VARCHAR(100) NOT NULL,
  SLC_COLUMN VARCHAR(200),
  SLC_LOV INT
);

CREATE TABLE sr_report_settings (
  REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  LOGIN_ID VARCHAR(100) NOT NULL,
  COL_FREEZE INT
);

CREATE TABLE sr_report_filter (
  SRF_ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  SRF_REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  SRF_USER_ID VARCHAR(100),
  SRF_COLUMN_TITLE VARCHAR(200),
  SRF_OPERATOR VARCHAR(50),
  SRF_VALUE VARCHAR(1000),
  SRF_CONNECTOR VARCHAR(10),
  SRF_TYPE VARCHAR(50)
);

-- Filters a report's FILTER_LIST names, and the area filters
CREATE TABLE sr_filter_list (
  SRF_FILTER_ID INT NOT NULL PRIMARY KEY,
  SRF_NAME VARCHAR(100),
  SRF_CAPTION VARCHAR(200),
  SRF_TYPE VARCHAR(50),
  SRF_AJAX_ID VARCHAR(100),
  SRF_STORED_AJAX_ID VARCHAR(100),
  SRF_OPTION VARCHAR(1000),
  SRF_VALUE VARCHAR(200),
  SRF_ISMANDATORY INT,
  SRF_DEPENDENT_FILTER VARCHAR(100),
  SRF_SNO INT
);

CREATE TABLE view_area_filter_type (
  FILTER_TYPE_ID INT NOT NULL PRIMARY KEY,
  FILTER_TYPE_NAME VARCHAR(100)
);

CREATE TABLE view_area_filter (
  FILTER_TYPE_ID INT NOT NULL,
  FILTER_ID INT NOT NULL,
  FILTER_NAME VARCHAR(100),
  SELECTION_TYPE VARCHAR(50),
  AJAX_ID VARCHAR(100),
  SERVLET_PATH VARCHAR(200),
  SERVER_PARAM VARCHAR(500)
);

-- Favourites, related reports, pivots, keyboard shortcuts and the reports each user opened
CREATE TABLE sr_user_favrpts (
  LOGIN_ID VARCHAR(100) NOT NULL,
  REPORT_ID INT NOT NULL,
  REPORT_NAME VARCHAR(200),
  RETAIL_OUTLET_ID INT NOT NULL
);

CREATE TABLE sr_related_report (
  RR_PARENT_REPORT_ID INT NOT NULL,
  RR_CHILD_REPORT_ID INT NOT NULL,
  RR_CHILD_REPORT_NAME VARCHAR(200),
  RR_CHILD_REPORT_URL VARCHAR(500),
  RR_CREATED_BY VARCHAR(100)
);

CREATE TABLE med_pivot_reports (
  MPR_BASE_REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  MPR_SEQ_ID INT NOT NULL,
  MPR_REPORT_NAME VARCHAR(200),
  MPR_ROWS TEXT,
  MPR_COLUMNS TEXT,
  MPR_SUMMARIES TEXT,
  MPR_USER_ID VARCHAR(100),
  MPR_ROLE_ID VARCHAR(100),
  MPR_ACCESS INT,
  MPR_FILTER TEXT
);

CREATE TABLE sr_report_function_keys (
  SRFK_MAP VARCHAR(50) NOT NULL PRIMARY KEY,
  SRFK_KEY VARCHAR(50),
  SRFK_DESCRIPTION VARCHAR(200),
  SRFK_GROUP_NAME VARCHAR(100),
  SRFK_IS_DEFAULT INT
);

CREATE TABLE sr_report_audit (
  REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  LOGIN_ID VARCHAR(100),
  SESSION_ID VARCHAR(200),
  LAST_ACCESS_DATE DATETIME,
  QUERY_TIME_TAKEN BIGINT
);

-- E-mail templates of the report schedules
CREATE TABLE sr_schedule_templete (
  SST_SCHEDULE_ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  SST_TEMPLETE_NAME VARCHAR(200),
  SST_REPEAT_TYPE VARCHAR(20),
  SST_REPEAT_DAYS INT,
  SST_REPEAT_YEAR_MONTH INT,
  SST_END INT,
  SST_END_DATE VARCHAR(20),
  SST_TIME VARCHAR(20),
  SST_ATTACH_TYPE VARCHAR(10),
  SST_SENDTO VARCHAR(20),
  SST_SENDTO_ID VARCHAR(1000),
  SST_SENDTO_LIST VARCHAR(1000),
  SST_MESSAGE TEXT,
  SST_REPEAT_DURATION INT,
  RETAIL_OUTLET_ID INT
);

CREATE TABLE med_report_schedule (
  MRS_REPORT_ID INT,
  RETAIL_OUTLET_ID INT,
  MRS_TEMPLATE_ID INT,
  MRS_TYPE VARCHAR(20),
  MRS_PERFORM VARCHAR(20),
  MRS_FROM_DATE VARCHAR(20),
  MRS_FROM_TIME VARCHAR(20),
  MRS_NEXT_DATE VARCHAR(20),
  MRS_EXPORT_TYPE VARCHAR(10),
  MRS_MAIL_LIST VARCHAR(1000),
  MRS_MAIL_TYPE VARCHAR(5),
  MRS_NAME_LIST VARCHAR(1000),
  MRS_LOGIN_ID VARCHAR(100),
  MRS_REPEAT INT,
  MRS_STOP_DATE VARCHAR(20)
);

-- Labels, users, roles and menus of the host product, in their plainest form
CREATE TABLE appl_resource_master (
  ARM_ID INT NOT NULL PRIMARY KEY,
  ARM_LABEL_KEY VARCHAR(200),
  ARM_EN_VALUE VARCHAR(500)
);

CREATE TABLE appl_resource_detail (
  ARD_ID INT NOT NULL,
  ARD_LANGUAGE_CODE VARCHAR(10),
  ARD_LABEL_VALUE VARCHAR(500)
);

-- The users of the reports and their rights (1 = allowed)
CREATE TABLE view_sr_users (
  ID INT NOT NULL PRIMARY KEY,
  NAME VARCHAR(100) NOT NULL,
  FULLNAME VARCHAR(200),
  ROLEID INT,
  ROLENAME VARCHAR(100),
  EMAIL VARCHAR(200),
  ISACTIVE VARCHAR(10),
  PDF VARCHAR(1) DEFAULT '0',
  EXCEL VARCHAR(1) DEFAULT '0',
  ODS VARCHAR(1) DEFAULT '0',
  CSV VARCHAR(1) DEFAULT '0',
  SETTINGS VARCHAR(1) DEFAULT '0',
  EMAILSCHEDULE VARCHAR(1) DEFAULT '0',
  SENDMAIL VARCHAR(1) DEFAULT '0',
  IS_BORDER_ENABLED INT DEFAULT 0,
  XLS_EXPORT_TYPE VARCHAR(10)
);

CREATE TABLE view_sr_roles (
  ID INT NOT NULL PRIMARY KEY,
  NAME VARCHAR(100) NOT NULL
);

CREATE TABLE rsm_menu_master (
  RSM_MENU_ID INT NOT NULL PRIMARY KEY,
  RSM_MENU_CAPTION VARCHAR(200),
  RSM_MENU_LINK VARCHAR(500),
  RSM_FORM_NAME VARCHAR(500),
  RSM_MENU_INTERNALID VARCHAR(50),
  RSM_MENU_NAME VARCHAR(200),
  RSM_PARENT_ID INT,
  RMM_SCREEN_CODE INT,
  ISPOPUP INT,
  RETAIL_OUTLET_ID INT
);

CREATE TABLE rsm_menu_role (
  RMR_ROLE_ID INT NOT NULL,
  RMR_MENU_ID INT NOT NULL,
  RMR_MENU_STATUS INT,
  RETAIL_OUTLET_ID INT,
  RMR_ID INT,
  SCR_CONTROL_STATUS INT,
  RMR_ROLE_TOOLBAR INT
);

-- The one-row table the MySQL queries join a user's name to
CREATE TABLE ddual (
  DUMMY VARCHAR(1)
);

-- A report's buttons each user (USER_ID: the login name) may use: every button to every active user
CREATE VIEW view_srbutton_access_config AS
  SELECT b.SRB_BTN_ID BTN_ID, b.SRB_REPORT_ID REPORT_ID, b.RETAIL_OUTLET_ID, u.NAME USER_ID, 1 IS_ENABLED
  FROM sr_report_buttons b CROSS JOIN view_sr_users u WHERE u.ISACTIVE IN ('A', 'ACTIVE');

CREATE TABLE sr_properties (
  PROP_NAME VARCHAR(100) NOT NULL PRIMARY KEY,
  PROP_VALUE VARCHAR(1000)
);

-- The sales register of the example report definition (src/main/resources/smartreports/sales_register.xml)
CREATE TABLE sales_register (
  SALE_ID INT NOT NULL PRIMARY KEY,
  SALE_DATE DATE,
  OUTLET_NAME VARCHAR(100),
  ITEM_NAME VARCHAR(100),
  QTY INT,
  AMOUNT DECIMAL(12,2)
);

-- == Start-up (the WebReporter start, job W1: InitWebReporterServlet and the classes it runs) ==
-- The shop: its customer id at SAM, its licence (order) number, product codes
CREATE TABLE med_shop_mast (
  MSM_CUSTOMERID VARCHAR(50),
  MSM_RAD_LIC_NO VARCHAR(50),
  msm_prod_code VARCHAR(50),
  MSM_BASE_PRDCODE VARCHAR(200)
);

-- The reports of the menus; a short report has mrb_isshortrpt 1
CREATE TABLE MED_REPORT_BASE (
  RETAIL_OUTLET_ID INT,
  mrb_id INT NOT NULL PRIMARY KEY,
  mrb_isshortrpt INT
);

-- The online orders logged for SAM's add-on analytics (QueryGen LOG_ORDER inserts 10 values in this order);
-- sync_status '' until SamAnalytic has posted the row, then 'Y'
CREATE TABLE sam_ecommerce_analytics (
  skew_code VARCHAR(20),
  customer_mobile VARCHAR(50),
  order_mode VARCHAR(20),
  order_time DATETIME,
  sync_status VARCHAR(5),
  outlet_id VARCHAR(50),
  online_reference_no VARCHAR(100),
  total_amount DECIMAL(18,2),
  channel VARCHAR(50),
  customer_id VARCHAR(50)
);

-- The prepaid add-on orders synced from SAM: the orders left by add-on, and each order bought
CREATE TABLE ADDON_ORDER_SUMMARY (
  SKEW_CODE VARCHAR(20) NOT NULL PRIMARY KEY,
  CURRENT_ORDER_COUNT INT,
  LAST_UPDATED VARCHAR(30)
);
CREATE TABLE ADDON_ORDER_HISTORY (
  SKEW_CODE VARCHAR(20),
  ORDER_NO VARCHAR(50),
  ORDER_PURCHASED VARCHAR(20),
  PURCHASED_DATE VARCHAR(30),
  ORDER_OLD_VALUE VARCHAR(20),
  ORDER_NEW_VALUE VARCHAR(20),
  ORDER_STATUS VARCHAR(20)
);

-- == SellQuick POS (the Smart API resources of /api/sellquick/v1) ==
-- The reads of jobs Q1 to Q7. A name the code reads as a view (view_..., vw_..., Vw_...) is a table here
-- where no table behind it is known; ESM_vu_DoctorList, vu_GenericCategoryNames and view_sales_summary
-- are views, since DoctorRead and GenericNamesRead look for the views and the summary adds up the details.

-- POS registers (counters): their location, and whether only the products mapped to them are sold.
CREATE TABLE vw_registers (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(50),
  registerKey VARCHAR(100),
  locationId INT,
  locationCode INT AS (locationId),
  isProductMapped INT NOT NULL DEFAULT 0,
  config_value INT NOT NULL DEFAULT 0
);

-- Products (resource products): a row per item, location and batch; GROUP BY ITEM_CODE makes the product.
CREATE TABLE view_products (
  ITEM_CODE INT NOT NULL, ITEM_NAME VARCHAR(200), ITEM_ALIAS VARCHAR(100), CATEGORY_ID INT, CATEGORY_NAME VARCHAR(100),
  PRODUCT_TYPE INT, MFR_NAME VARCHAR(100), MFR_CODE INT, EXPIRY_FORMAT VARCHAR(20), INCLUSIVE_TAX INT, TRADE_CONF CHAR(1),
  EAN_CODE VARCHAR(50), BAL_STOCK DECIMAL(18,3), SYNC_TS DATETIME, MRP DECIMAL(18,2), HDR_MRP DECIMAL(18,2),
  MAX_RATE DECIMAL(18,2), HDR_MAX_RATE DECIMAL(18,2), TAX_CODE INT, VERTICAL_TYPE INT, IMAGE_PATH VARCHAR(255),
  DECIMAL_POINT INT, COMPANY_CODE INT, DRUG_NAME VARCHAR(100), PACK VARCHAR(30), COST DECIMAL(18,2), HDR_COST DECIMAL(18,2),
  COSTWOT DECIMAL(18,2), HDR_COSTWOT DECIMAL(18,2), DESCRIPTION VARCHAR(255), ITEM_TYPE INT, ALLOW_RATE_EDIT INT,
  VALIDATE_MIN_SELLING_PRICE INT, MIN_SELLING_PRICE DECIMAL(18,2), HDR_MIN_SELLING_PRICE DECIMAL(18,2),
  MIH_SAL_CALC_GST_ON INT, MIH_SAL_ABATEMENT DECIMAL(7,2), MIH_GST_VAT INT, MIH_HSN_CODE VARCHAR(20), MIH_TAX_EXEMPT INT,
  PREPARATION_STATUS INT, PARENT_ITEM_CODE INT, PARENT_ITEM_CONVERSION DECIMAL(18,3), CHILD_ITEM_CONVERSION DECIMAL(18,3),
  isoffer INT, OFFER1FQTY DECIMAL(18,3), OFFER1PDISC DECIMAL(7,2), OFFER1QTY DECIMAL(18,3), OFFER1RATE DECIMAL(18,2),
  offer1perqtydisc DECIMAL(18,2), VOLUME DECIMAL(18,3), DISCOUNT_APPLICABLE INT, ITEM_DISC_PERCENTAGE DECIMAL(7,2),
  ITEM_DISC_AMOUNT DECIMAL(18,2), MAX_DISC_PERCENTAGE DECIMAL(7,2), SPECIAL_RATE DECIMAL(18,2), ALLOW_REFUND INT,
  DEFAULT_CONVERSION_ID INT, FINAL_CONVERSION_ID INT, CONVERSION_APPLICABLE INT, PRICE_TYPE INT, PRICE_TYPE_DESC VARCHAR(50),
  allow_change_selling INT, rack VARCHAR(20), shelf VARCHAR(20), box VARCHAR(20), kindOfMedicine VARCHAR(50),
  CheckExpiry INT, TOTAL_STOCK DECIMAL(18,3), ALLOW_FREE INT, allowUnit INT, taxSlabId INT, location_code INT
);
-- The products of the registers whose products are mapped (vw_registers.isProductMapped = 1).
CREATE TABLE view_product_counter LIKE view_products;
ALTER TABLE view_product_counter ADD COLUMN COUNTER_CODE INT, ADD COLUMN CATEGORY_STATUS CHAR(1);
-- The batches (skuDetails), bar codes (eanCodeDetails), serial numbers and ingredients of a product.
CREATE TABLE view_product_details (
  ROW_ID INT NOT NULL PRIMARY KEY,
  ITEM_CODE INT NOT NULL,
  BATCH_NO VARCHAR(30),
  BARCODE_VALUE VARCHAR(50),
  BAL_STOCK DECIMAL(18,3),
  MRP DECIMAL(18,2),
  MAX_RATE DECIMAL(18,2),
  COST DECIMAL(18,2),
  LOCATION_CODE INT,
  DIV_ID INT,
  COMP_ID INT
);
CREATE TABLE view_product_eancode (
  AUTO_ID INT NOT NULL PRIMARY KEY,
  ITEM_CODE INT NOT NULL,
  EANCODE VARCHAR(50),
  CONVERSION_NAME VARCHAR(50),
  RATE DECIMAL(18,2),
  CONVERSION_RATE DECIMAL(18,2)
);
CREATE TABLE view_product_serials (
  ITEM_CODE INT NOT NULL,
  ROW_ID INT,
  SERIAL1 VARCHAR(50),
  SERIAL2 VARCHAR(50),
  LOCATION_CODE INT
);
CREATE TABLE view_product_ingredients (
  ITEM_CODE INT NOT NULL,
  INGREDIENT_CODE INT NOT NULL,
  INGREDIENT_NAME VARCHAR(200),
  QUANTITY DECIMAL(18,3),
  PRICE DECIMAL(18,2),
  LOCATION_CODE INT
);

-- Categories (resource categories): the category slots of the item master (MIH_CATEGORY_1 to 10), the slot
-- that SellQuick uses (med_seq_mast 'SELLQK_CAT'), the categories of each slot and the items in them.
-- (DDUAL, the one-row table the category item counts join, is Smart Reports' ddual.)
CREATE TABLE med_seq_mast (
  msqm_tran_type VARCHAR(30) NOT NULL PRIMARY KEY,
  msqm_tran_slno INT
);
CREATE TABLE MED_TYPE_MASTER (
  MTM_TYPE_CODE INT NOT NULL PRIMARY KEY,
  MTM_TYPE_ACTIVE CHAR(1)
);
CREATE TABLE med_category_hdr (
  mch_type_code INT NOT NULL,
  mch_cat_aname VARCHAR(30) NOT NULL,
  mch_cat_name VARCHAR(100),
  MCH_CAT_ENABLED CHAR(1),
  PRIMARY KEY (mch_type_code, mch_cat_aname)
);
CREATE TABLE view_category_dtl (
  mcd_cat_code INT NOT NULL PRIMARY KEY,
  mcd_cat_name VARCHAR(100),
  mcd_type_code INT,
  mcd_cat_aname VARCHAR(30),
  timestamp DATETIME,
  company_code INT,
  MCD_APPLIES_SELLQUICK INT,
  displayOrder INT
);
CREATE TABLE MED_ITEM_HDR (
  MIH_ITEM_CODE INT NOT NULL PRIMARY KEY,
  MIH_PRODTYPE INT,
  MIH_CATEGORY_1 INT, MIH_CATEGORY_2 INT, MIH_CATEGORY_3 INT, MIH_CATEGORY_4 INT, MIH_CATEGORY_5 INT,
  MIH_CATEGORY_6 INT, MIH_CATEGORY_7 INT, MIH_CATEGORY_8 INT, MIH_CATEGORY_9 INT, MIH_CATEGORY_10 INT
);
CREATE TABLE med_item_dtl (
  mid_item_code INT NOT NULL,
  mid_locaid INT
);

-- Matrix products: the categories of each matrix item, and the bar codes of its variants.
CREATE TABLE view_matrix_category_dtl (
  ITEM_ID INT NOT NULL,
  CATEGORY_ID INT NOT NULL,
  SYNCTS DATETIME,
  PRIMARY KEY (ITEM_ID, CATEGORY_ID)
);
CREATE TABLE view_matrix_eancode (
  AUTO_ID INT NOT NULL PRIMARY KEY,
  ITEM_ID INT NOT NULL,
  EANCODE VARCHAR(50),
  CATEGORY_IDS VARCHAR(100),
  RATE DECIMAL(18,2),
  SYNC_TS DATETIME
);

-- Manufacturers of each sales rep, and the customers mapped to a manufacturer.
CREATE TABLE rep_mfr (
  Mfr_Code INT NOT NULL,
  mfr_name VARCHAR(100),
  is_active CHAR(1),
  company_code INT,
  salesman_name VARCHAR(50)
);
CREATE TABLE rep_mfr_customers (
  Mfr_Code INT NOT NULL,
  customer_code VARCHAR(20) NOT NULL,
  customer_name VARCHAR(100)
);

-- Organizations (companies), and the companies of each outlet (a rep sees those of his outlet).
CREATE TABLE Vw_Organizations (
  id INT NOT NULL PRIMARY KEY, name VARCHAR(100), contact VARCHAR(30), email VARCHAR(100), currencySymbol VARCHAR(5),
  address VARCHAR(255), countryName VARCHAR(50), state VARCHAR(50), city VARCHAR(50), pincode VARCHAR(10),
  Faxno VARCHAR(30), companyid INT, taxId VARCHAR(30), weburl VARCHAR(100), shopCstNo VARCHAR(30), drugNo VARCHAR(30),
  addDrugNo VARCHAR(30), billPrintMsg VARCHAR(255), addBillPrintMsg VARCHAR(255), narration VARCHAR(255),
  addNarration VARCHAR(255), financialYearStart DATE, financialYearEnd DATE, stateCode VARCHAR(5), gstNo VARCHAR(20),
  syncTS DATETIME, companycode INT, Vertical_Name VARCHAR(50), Vertical_Id INT, cin_no VARCHAR(30), tax_type INT
);
CREATE TABLE COMPANYMAST (
  CMPCODE INT NOT NULL,
  Retail_Outlet_Id INT NOT NULL
);

-- Doctors and generic names: DoctorRead and GenericNamesRead answer only when these views exist.
CREATE TABLE med_doctor_mast (
  doctor_code INT NOT NULL PRIMARY KEY,
  doctor_name VARCHAR(100),
  qualification VARCHAR(100),
  phone VARCHAR(30)
);
CREATE VIEW ESM_vu_DoctorList AS
  SELECT doctor_code, doctor_name, qualification, phone FROM med_doctor_mast;
CREATE TABLE med_generic_mast (
  generic_code INT NOT NULL PRIMARY KEY,
  generic_name VARCHAR(200)
);
CREATE VIEW vu_GenericCategoryNames AS
  SELECT generic_code, generic_name FROM med_generic_mast;

-- Offers of an item: Find_Offer_list(itemCode, offerDate) puts those in force on the date into offer_list,
-- which the resource offers reads.
CREATE TABLE item_offers (
  offer_id INT NOT NULL PRIMARY KEY,
  item_code VARCHAR(30) NOT NULL,
  from_date DATE,
  to_date DATE,
  offer_qty DECIMAL(18,3),
  free_qty DECIMAL(18,3),
  disc_perc DECIMAL(7,2),
  offer_rate DECIMAL(18,2)
);
CREATE TABLE offer_list (
  offer_id INT NOT NULL PRIMARY KEY,
  item_code VARCHAR(30),
  offer_qty DECIMAL(18,3),
  free_qty DECIMAL(18,3),
  disc_perc DECIMAL(7,2),
  offer_rate DECIMAL(18,2)
);
DELIMITER //
CREATE PROCEDURE Find_Offer_list(IN itemCode VARCHAR(30), IN offerDate DATE)
BEGIN
  DELETE FROM offer_list;
  INSERT INTO offer_list (offer_id, item_code, offer_qty, free_qty, disc_perc, offer_rate)
    SELECT offer_id, item_code, offer_qty, free_qty, disc_perc, offer_rate FROM item_offers
    WHERE item_code = itemCode AND offerDate BETWEEN from_date AND to_date;
END //
DELIMITER ;

-- Locations (outlets); a user's outlet is rsm_employee_master.RETAIL_OUTLET_ID.
CREATE TABLE vw_outlets (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(100),
  address VARCHAR(255),
  stateCode VARCHAR(5),
  status CHAR(1)
);

-- Payment modes of the counters and of each user, and the add-on products a payment vendor supports.
CREATE TABLE view_payments (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(50),
  type VARCHAR(30),
  vendorCode INT
);
CREATE TABLE view_user_payments (
  user_id INT NOT NULL,
  id INT NOT NULL,
  name VARCHAR(50),
  type VARCHAR(30),
  vendorCode INT,
  PRIMARY KEY (user_id, id)
);
CREATE TABLE MED_PAYMENT_SUPPORTED_PRODUCTS (
  VENDORCODE INT NOT NULL,
  ADDONCODE VARCHAR(30) NOT NULL
);

-- Configuration of each user (resource configurations).
CREATE TABLE user_config (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userid INT NOT NULL,
  config_name VARCHAR(100),
  config_value VARCHAR(1000)
);

-- Screen layouts and their fields; VIEW_LAYOUT_FIELDS gives the fields for each register.
CREATE TABLE layouts (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(100),
  status CHAR(1)
);
CREATE TABLE layout_fields (
  ID INT NOT NULL PRIMARY KEY,
  LAYOUT_ID INT NOT NULL,
  GROUP_ID INT,
  NAME VARCHAR(100),
  FIELD VARCHAR(100),
  FIELDTYPE VARCHAR(30),
  WIDTH_RATIO DECIMAL(7,4),
  POSITION INT,
  SYNC_TS DATETIME,
  IS_SEGMENT INT,
  COLUMN_NAME VARCHAR(100),
  STATUS CHAR(1),
  isLivestockApplicable INT NOT NULL DEFAULT 0
);
CREATE VIEW VIEW_LAYOUT_FIELDS AS
  SELECT layout_fields.*, vw_registers.id AS register_id FROM layout_fields CROSS JOIN vw_registers;

-- Unpaid bills of the customers: overdue when older than the credit days (overDues); outstanding, and
-- overdue past their due date (creditInfos).
CREATE TABLE view_customer_overdue (
  customer_code VARCHAR(20) NOT NULL,
  company_id INT NOT NULL,
  bill_no INT,
  bill_amount DECIMAL(18,2),
  bill_time DATETIME,
  due_date DATE
);

-- Sold items of the bills (salesDetail), their serial numbers, and a bill's totals (saleSummary).
CREATE TABLE view_sales_details (
  id INT NOT NULL,
  row_no INT NOT NULL,
  item_code INT NOT NULL,
  item_name VARCHAR(200),
  bill_date DATETIME,
  quantity DECIMAL(18,3),
  rate DECIMAL(18,2),
  amount DECIMAL(18,2),
  PRIMARY KEY (id, row_no)
);
CREATE TABLE view_serial_sales_details (
  billNo INT NOT NULL,
  itemCode INT NOT NULL,
  rowNo INT NOT NULL,
  serial1 VARCHAR(50),
  serial2 VARCHAR(50)
);
CREATE VIEW view_sales_summary AS
  SELECT id, MAX(bill_date) AS bill_date, COUNT(*) AS item_count, SUM(quantity) AS quantity, SUM(amount) AS amount
  FROM view_sales_details GROUP BY id;

-- Visits of the sales reps, with the order taken on the visit, if any (orderConversionPercentage).
CREATE TABLE rep_visits (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  visit_date DATE NOT NULL,
  order_no VARCHAR(30)
);
