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
