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
