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
CREATE TABLE DDUAL (DUMMY CHAR(1));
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

-- Unpaid bills of the customers: overdue when older than the credit days (overDues), outstanding (creditInfos).
CREATE TABLE view_customer_overdue (
  customer_code VARCHAR(20) NOT NULL,
  company_id INT NOT NULL,
  bill_no INT,
  bill_amount DECIMAL(18,2),
  bill_time DATETIME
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

-- == SellQuick POS saves (the save resources of /api/sellquick/v1, jobs Q8 to Q16) ==
-- The last invoice number of each register (MISM_VOUCHERCODE 5 sales, 6 returns).
CREATE TABLE med_inv_seq_mast (
  mism_countercode VARCHAR(30) NOT NULL,
  MISM_INVTYPE INT NOT NULL,
  MISM_VOUCHERCODE INT NOT NULL,
  mism_seqno INT,
  PRIMARY KEY (mism_countercode, MISM_INVTYPE, MISM_VOUCHERCODE)
);

-- The registers (resource registers; vw_registers of the POS section): numbered by the model's insert, status Y
-- (active) or N, addonType 1 for SellQuick. counter_name: the print profile of each register.
ALTER TABLE vw_registers MODIFY id INT NOT NULL AUTO_INCREMENT, ADD COLUMN status CHAR(1), ADD COLUMN addonType INT;
CREATE TABLE counter_name (
  cn_ctr_code VARCHAR(50) NOT NULL PRIMARY KEY,
  CN_PROFILE_CODE INT
);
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
-- original_bill_no. Usp_ServQuickBillSave posts the rows not posted yet into med_bill_hdr, view_sales_details
-- and med_bill_payment.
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
-- The bills' items are view_sales_details' rows (POS section), with their taxes.
ALTER TABLE view_sales_details ADD COLUMN tax_percentage DOUBLE, ADD COLUMN tax_amount DOUBLE,
  ADD COLUMN sgst_amount DOUBLE, ADD COLUMN cgst_amount DOUBLE, ADD COLUMN igst_amount DOUBLE;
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
  DELETE d FROM view_sales_details d JOIN sq_sales_hdr s ON s.original_bill_no = d.id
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
  INSERT INTO view_sales_details (id, row_no, item_code, bill_date, quantity, rate, amount, tax_percentage,
      tax_amount, sgst_amount, cgst_amount, igst_amount)
    SELECT d.bill_no, d.row_no, d.item_code, h.sale_date, d.quantity, d.price, d.amount, d.tax_percentage,
      d.tax_amount, d.sgst_amount, d.cgst_amount, d.igst_amount
    FROM sq_sales_dtl d JOIN sq_sales_hdr h ON h.bill_no = d.bill_no AND h.is_posted = 0
    WHERE d.is_posted = 0 AND COALESCE(h.status, '') <> 'C';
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
