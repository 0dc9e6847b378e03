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
