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

-- == SellQuick POS saves (the save resources of /api/sellquick/v1, jobs Q8 to Q16) ==
-- Number sequences of the POS documents (msqm_tran_type SQ_BILL, SQ_VOUCHER, SQ_RETURN, SQ_SO,
-- SQ_SO_REVISION, SQ_PRICE; ES_COUNTER numbers the registers).
CREATE TABLE med_seq_mast (
  msqm_tran_type VARCHAR(20) NOT NULL PRIMARY KEY,
  msqm_tran_slno INT
);
-- The last invoice number of each register (MISM_VOUCHERCODE 5 sales, 6 returns).
CREATE TABLE med_inv_seq_mast (
  mism_countercode VARCHAR(30) NOT NULL,
  MISM_INVTYPE INT NOT NULL,
  MISM_VOUCHERCODE INT NOT NULL,
  mism_seqno INT,
  PRIMARY KEY (mism_countercode, MISM_INVTYPE, MISM_VOUCHERCODE)
);

-- The registers (counters) of the POS (resource registers): cn_location_code holds the register's location
-- codes, comma-separated; CN_PROFILE_CODE its print profile. vw_registers is how the handlers read them.
CREATE TABLE counter_name (
  cn_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cn_ctr_code VARCHAR(30) NOT NULL UNIQUE,
  cn_register_key VARCHAR(100),
  cn_status CHAR(1),
  cn_location_code VARCHAR(100),
  cn_product_mapped INT NOT NULL DEFAULT 0,
  cn_addon_type INT,
  CN_PROFILE_CODE INT
);
CREATE VIEW vw_registers AS
  SELECT cn_id AS id, cn_ctr_code AS name, cn_register_key AS registerKey, cn_status AS status,
    cn_location_code AS locationcode, CAST(SUBSTRING_INDEX(cn_location_code, ',', 1) AS INT) AS locationId,
    cn_product_mapped AS isProductMapped
  FROM counter_name;
-- The locations of each user (employee).
CREATE TABLE RSM_LOCATION (
  RL_LOCATION_ID INT NOT NULL,
  RL_EMP_ID INT NOT NULL
);

-- Cash sessions of the registers (resource sessions; status 0 open, 1 closed) and, at closing, their
-- sales by payment mode (transaction_type 1).
CREATE TABLE sq_sessions (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  register_name VARCHAR(30) NOT NULL,
  user_name VARCHAR(50) NOT NULL,
  location_id INT,
  status INT NOT NULL,
  start_time DATETIME,
  end_time DATETIME,
  opening_cash DOUBLE,
  cash_in DOUBLE,
  cash_out DOUBLE,
  actual_cash DOUBLE,
  expected_cash DOUBLE,
  shortage DOUBLE,
  sales_amount DOUBLE
);
CREATE TABLE sq_session_payments (
  session_id INT NOT NULL,
  transaction_type INT NOT NULL,
  payment_id INT,
  payment_type VARCHAR(30),
  amount DOUBLE
);
-- Cash counted at the opening and the closing of a session (OPEN, CLOSE) and moved in it (IN, OUT: resource
-- sessionCashTransactions).
CREATE TABLE sq_cash_transactions (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_id INT NOT NULL,
  user_id INT,
  location_id INT,
  client_uid VARCHAR(64) UNIQUE,
  tran_type VARCHAR(5) NOT NULL,
  payment_id INT,
  amount DOUBLE NOT NULL,
  remarks VARCHAR(200),
  tran_time DATETIME
);

-- Bills as the registers send them (resource sales): a new bill, or the edit or the cancel (status C) of
-- original_bill_no. Usp_ServQuickBillSave posts the rows not posted yet into med_bill_*.
CREATE TABLE sq_sales_hdr (
  row_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  bill_no INT NOT NULL,
  original_bill_no INT,
  status CHAR(1),
  client_uid VARCHAR(64) NOT NULL UNIQUE,
  voucher_no INT,
  register_name VARCHAR(30) NOT NULL,
  session_id INT,
  sale_date DATETIME,
  invoice_no INT,
  customer_id INT,
  customer_name VARCHAR(100),
  mobile VARCHAR(20),
  tax_type INT,
  net_amount DOUBLE,
  total_tax DOUBLE,
  sgst_amount DOUBLE,
  cgst_amount DOUBLE,
  igst_amount DOUBLE,
  cash_amount DOUBLE,
  card_amount DOUBLE,
  credit_amount DOUBLE,
  round_off DOUBLE,
  total_products INT,
  total_quantity DOUBLE,
  is_posted INT NOT NULL DEFAULT 0
);
CREATE TABLE sq_sales_dtl (
  bill_no INT NOT NULL,
  row_no INT NOT NULL,
  item_code INT NOT NULL,
  quantity DOUBLE,
  price DOUBLE,
  amount DOUBLE,
  item_gross DOUBLE,
  tax_percentage DOUBLE,
  tax_amount DOUBLE,
  sgst_amount DOUBLE,
  cgst_amount DOUBLE,
  igst_amount DOUBLE,
  is_posted INT NOT NULL DEFAULT 0
);
CREATE TABLE sq_sales_payment (
  bill_no INT NOT NULL,
  payment_id INT,
  payment_type VARCHAR(30),
  amount DOUBLE,
  reference_id VARCHAR(50),
  is_posted INT NOT NULL DEFAULT 0
);
CREATE TABLE sq_sales_denomination (
  bill_no INT NOT NULL,
  register_name VARCHAR(30),
  denomination DOUBLE,
  quantity INT
);
-- Fuel dispensed at a station (from the fuel-station controller), billed by a sale (status C).
CREATE TABLE fuel_details (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  station_name VARCHAR(50),
  quantity DOUBLE,
  BILL_NO INT,
  row_no INT,
  VEHICLE_NO VARCHAR(20),
  status CHAR(1)
);
-- The posted bills (GET sales); mbh_status C: cancelled.
CREATE TABLE med_bill_hdr (
  MBH_BILL_NO INT NOT NULL PRIMARY KEY,
  MBH_BILL_UID VARCHAR(64),
  mbh_voucher_no INT,
  mbh_counter_code VARCHAR(30),
  mbh_session_id INT,
  mbh_bill_date DATETIME,
  mbh_invoice_no INT,
  mbh_cust_id INT,
  mbh_cust_name VARCHAR(100),
  mbh_net_amount DOUBLE,
  mbh_tax_amount DOUBLE,
  mbh_cash_amount DOUBLE,
  mbh_card_amount DOUBLE,
  mbh_credit_amount DOUBLE,
  mbh_status CHAR(1),
  mbh_print_required INT,
  mbh_reprint_count INT NOT NULL DEFAULT 0
);
CREATE TABLE med_bill_dtl (
  mbd_bill_no INT NOT NULL,
  mbd_row_no INT NOT NULL,
  mbd_item_code INT NOT NULL,
  mbd_qty DOUBLE,
  mbd_price DOUBLE,
  mbd_amount DOUBLE,
  mbd_tax_perc DOUBLE,
  mbd_tax_amount DOUBLE,
  mbd_sgst_amount DOUBLE,
  mbd_cgst_amount DOUBLE,
  mbd_igst_amount DOUBLE,
  PRIMARY KEY (mbd_bill_no, mbd_row_no)
);
CREATE TABLE med_bill_payment (
  mbp_bill_no INT NOT NULL,
  mbp_payment_id INT,
  mbp_payment_type VARCHAR(30),
  mbp_amount DOUBLE
);

-- Returns as the registers send them (resource refunds), posted by Usp_SalesreturnSave into med_return_*.
CREATE TABLE sq_return_hdr (
  return_no INT NOT NULL PRIMARY KEY,
  bill_no INT NOT NULL,
  register_name VARCHAR(30) NOT NULL,
  session_id INT,
  return_date DATETIME,
  invoice_no INT,
  customer_id INT,
  net_amount DOUBLE,
  total_tax DOUBLE,
  cash_amount DOUBLE,
  card_amount DOUBLE,
  credit_amount DOUBLE,
  round_off DOUBLE,
  total_products INT,
  total_quantity DOUBLE,
  is_posted INT NOT NULL DEFAULT 0
);
CREATE TABLE sq_return_dtl (
  return_no INT NOT NULL,
  bill_no INT,
  row_no INT NOT NULL,
  item_code INT NOT NULL,
  quantity DOUBLE,
  price DOUBLE,
  amount DOUBLE,
  tax_amount DOUBLE
);
CREATE TABLE sq_return_payment (
  return_no INT NOT NULL,
  payment_id INT,
  payment_type VARCHAR(30),
  amount DOUBLE
);
CREATE TABLE med_return_hdr (
  mrh_return_no INT NOT NULL PRIMARY KEY,
  mrh_bill_no INT NOT NULL,
  mrh_counter_code VARCHAR(30),
  mrh_session_id INT,
  mrh_return_date DATETIME,
  mrh_invoice_no INT,
  mrh_net_amount DOUBLE,
  mrh_cash_amount DOUBLE,
  mrh_card_amount DOUBLE
);
CREATE TABLE med_return_dtl (
  mrd_return_no INT NOT NULL,
  mrd_row_no INT NOT NULL,
  mrd_item_code INT NOT NULL,
  mrd_qty DOUBLE,
  mrd_amount DOUBLE,
  PRIMARY KEY (mrd_return_no, mrd_row_no)
);

-- POS sales orders (resource salesOrders); status B once a bill is made of the order.
CREATE TABLE sq_so_hdr (
  order_no INT NOT NULL PRIMARY KEY,
  order_uid VARCHAR(64) UNIQUE,
  revision_no INT,
  ref_revision_no VARCHAR(30),
  order_date DATETIME,
  cust_code VARCHAR(30),
  cust_name VARCHAR(100),
  location_id INT,
  tax_type INT,
  amount DOUBLE,
  credit_amount DOUBLE,
  payment_mode VARCHAR(5),
  total_products INT,
  total_item_disc DOUBLE,
  status CHAR(1)
);
CREATE TABLE sq_so_dtl (
  order_no INT NOT NULL,
  row_no INT NOT NULL,
  item_code INT NOT NULL,
  quantity DOUBLE,
  discount_amount DOUBLE,
  amount DOUBLE,
  gst_code INT,
  tax_percentage DOUBLE,
  PRIMARY KEY (order_no, row_no)
);

DELIMITER //
-- Posts the bills of sq_sales_* not posted yet: a cancel marks the original bill cancelled, an edit replaces
-- the original bill's rows, a new bill is added; p_print is kept on the bill; p_order_no (when > 0) is the
-- sales order the bill was made of, marked billed. The caller expects 'success' in p_status.
CREATE PROCEDURE Usp_ServQuickBillSave(OUT p_status VARCHAR(200), IN p_print INT, IN p_order_no INT,
    IN p_tran_type VARCHAR(20))
BEGIN
  UPDATE med_bill_hdr b JOIN sq_sales_hdr s ON s.original_bill_no = b.MBH_BILL_NO
    SET b.mbh_status = 'C' WHERE s.is_posted = 0 AND s.status = 'C';
  DELETE d FROM med_bill_dtl d JOIN sq_sales_hdr s ON s.original_bill_no = d.mbd_bill_no
    WHERE s.is_posted = 0 AND COALESCE(s.status, '') <> 'C';
  DELETE p FROM med_bill_payment p JOIN sq_sales_hdr s ON s.original_bill_no = p.mbp_bill_no
    WHERE s.is_posted = 0 AND COALESCE(s.status, '') <> 'C';
  DELETE b FROM med_bill_hdr b JOIN sq_sales_hdr s ON s.original_bill_no = b.MBH_BILL_NO
    WHERE s.is_posted = 0 AND COALESCE(s.status, '') <> 'C';
  INSERT INTO med_bill_hdr (MBH_BILL_NO, MBH_BILL_UID, mbh_voucher_no, mbh_counter_code, mbh_session_id,
      mbh_bill_date, mbh_invoice_no, mbh_cust_id, mbh_cust_name, mbh_net_amount, mbh_tax_amount, mbh_cash_amount,
      mbh_card_amount, mbh_credit_amount, mbh_print_required)
    SELECT bill_no, client_uid, voucher_no, register_name, session_id, sale_date, invoice_no, customer_id,
      customer_name, net_amount, total_tax, cash_amount, card_amount, credit_amount, p_print
    FROM sq_sales_hdr WHERE is_posted = 0 AND COALESCE(status, '') <> 'C';
  INSERT INTO med_bill_dtl (mbd_bill_no, mbd_row_no, mbd_item_code, mbd_qty, mbd_price, mbd_amount, mbd_tax_perc,
      mbd_tax_amount, mbd_sgst_amount, mbd_cgst_amount, mbd_igst_amount)
    SELECT bill_no, row_no, item_code, quantity, price, amount, tax_percentage, tax_amount, sgst_amount,
      cgst_amount, igst_amount
    FROM sq_sales_dtl WHERE is_posted = 0 AND bill_no IN
      (SELECT bill_no FROM sq_sales_hdr WHERE is_posted = 0 AND COALESCE(status, '') <> 'C');
  INSERT INTO med_bill_payment (mbp_bill_no, mbp_payment_id, mbp_payment_type, mbp_amount)
    SELECT bill_no, payment_id, payment_type, amount
    FROM sq_sales_payment WHERE is_posted = 0 AND bill_no IN
      (SELECT bill_no FROM sq_sales_hdr WHERE is_posted = 0 AND COALESCE(status, '') <> 'C');
  IF p_order_no > 0 THEN
    UPDATE sq_so_hdr SET status = 'B' WHERE order_no = p_order_no;
  END IF;
  UPDATE sq_sales_dtl SET is_posted = 1 WHERE is_posted = 0;
  UPDATE sq_sales_payment SET is_posted = 1 WHERE is_posted = 0;
  UPDATE sq_sales_hdr SET is_posted = 1 WHERE is_posted = 0;
  SET p_status = 'success';
END //

-- Posts the return p_return_no of sq_return_* into med_return_* and keeps its invoice number as the
-- register's last return invoice. p_return_number: the return's number, 0 when it cannot be posted
-- (the reason in p_status).
CREATE PROCEDURE Usp_SalesreturnSave(IN p_return_no INT, OUT p_return_number INT, OUT p_status VARCHAR(200))
BEGIN
  SET p_return_number = 0;
  IF NOT EXISTS (SELECT 1 FROM sq_return_hdr WHERE return_no = p_return_no AND is_posted = 0) THEN
    SET p_status = 'Return not found';
  ELSEIF NOT EXISTS (SELECT 1 FROM sq_return_hdr r JOIN med_bill_hdr b ON b.MBH_BILL_NO = r.bill_no
      WHERE r.return_no = p_return_no AND COALESCE(b.mbh_status, '') <> 'C') THEN
    SET p_status = 'Bill not found';
  ELSE
    INSERT INTO med_return_hdr (mrh_return_no, mrh_bill_no, mrh_counter_code, mrh_session_id, mrh_return_date,
        mrh_invoice_no, mrh_net_amount, mrh_cash_amount, mrh_card_amount)
      SELECT return_no, bill_no, register_name, session_id, return_date, invoice_no, net_amount, cash_amount,
        card_amount
      FROM sq_return_hdr WHERE return_no = p_return_no;
    INSERT INTO med_return_dtl (mrd_return_no, mrd_row_no, mrd_item_code, mrd_qty, mrd_amount)
      SELECT return_no, row_no, item_code, quantity, amount FROM sq_return_dtl WHERE return_no = p_return_no;
    UPDATE med_inv_seq_mast m JOIN sq_return_hdr r ON m.mism_countercode = r.register_name
      SET m.mism_seqno = r.invoice_no
      WHERE r.return_no = p_return_no AND m.MISM_INVTYPE = 0 AND m.MISM_VOUCHERCODE = 6;
    UPDATE sq_return_hdr SET is_posted = 1 WHERE return_no = p_return_no;
    SET p_return_number = p_return_no;
    SET p_status = 'success';
  END IF;
END //
DELIMITER ;
