-- The WebReporter database (MariaDB, started with lower_case_table_names=1): the tables, views
-- and procedures that the program uses, in their plainest working form.
-- Sections by part of the program.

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

-- The locations of the API users (EcommerceUtil.getUserLocation, PostUser).
CREATE TABLE RSM_LOCATION (
  RL_EMP_ID INT NOT NULL,
  RL_LOCATION_ID INT NOT NULL
);

-- Sales orders (resources salesOrders, customerSalesOrders, orderStatus, webOrders): what Sb_Order_Save,
-- Process_API_Order and Process_API_Order_Update write, and the status the order procedures set.
CREATE TABLE med_so_hdr (
  SO_PK INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  SO_ONLINE_REF_NO VARCHAR(50) NOT NULL UNIQUE,
  SO_USER_ID VARCHAR(50),
  SO_IS_OFFLINE INT NOT NULL DEFAULT 0,
  SO_DELIVERY INT NOT NULL DEFAULT 0,
  SO_STATUS VARCHAR(30),
  SO_ORDER_TYPE VARCHAR(20),
  SO_CHANNEL VARCHAR(50),
  SO_PAYMENT_MODE VARCHAR(30),
  SO_LOCATION_ID INT,
  SO_CUSTOMER_ID VARCHAR(30),
  SO_CUSTOMER_NAME VARCHAR(100),
  SO_CUSTOMER_MOBILE VARCHAR(20),
  SO_SHIPPING_NAME VARCHAR(100),
  SO_SHIPPING_MOBILE VARCHAR(20),
  SO_TOTAL_QTY DECIMAL(18,3),
  SO_TOTAL_AMOUNT DECIMAL(18,2),
  SO_CREATED_AT DATETIME,
  SO_GFT_CREATED_AT DATETIME
);
CREATE TABLE med_so_dtl (
  SOD_SO_PK INT NOT NULL,
  SOD_ROW_NO INT NOT NULL,
  SOD_ITEM_ID VARCHAR(30) NOT NULL,
  SOD_ITEM_NAME VARCHAR(200),
  SOD_ITEM_REF_CODE VARCHAR(30),
  SOD_SALE_PRICE DECIMAL(18,2),
  SOD_MRP DECIMAL(18,2),
  SOD_QTY DECIMAL(18,3),
  SOD_SUPPLIED_QTY DECIMAL(18,3),
  SOD_FREE_QTY DECIMAL(18,3),
  SOD_AMOUNT DECIMAL(18,2),
  SOD_IBARU INT,
  SOD_TAX_PERC DECIMAL(7,2),
  SOD_DISC_PERC DECIMAL(7,2),
  SOD_REMARKS VARCHAR(200),
  SOD_BATCH_ID VARCHAR(30)
);
-- The modifiers (add-ons) of an order's lines.
CREATE TABLE med_so_modifier (
  SOM_SO_PK INT NOT NULL,
  SOM_ROW_NO INT,
  SOM_ITEM_ID VARCHAR(30),
  SOM_ITEM_NAME VARCHAR(200),
  SOM_QTY DECIMAL(18,3),
  SOM_SALE_PRICE DECIMAL(18,2)
);
-- The order lines with the batch they are supplied from (SalesOrderRead, header withBatch: true).
CREATE VIEW vuSalesOrderDtlBatch AS
  SELECT SOD_ROW_NO AS rowNo, SO_ONLINE_REF_NO AS ID, SOD_ITEM_ID AS itemId, SOD_ITEM_NAME AS itemName,
    SOD_ITEM_REF_CODE AS Item_Reference_code, SOD_SALE_PRICE AS salePrice, SOD_QTY AS quantity,
    SOD_SUPPLIED_QTY AS suppliedQuantity, SOD_AMOUNT AS itemAmount, SOD_IBARU AS iBarU, SOD_TAX_PERC AS taxPerc,
    SOD_DISC_PERC AS discountPercentage, SOD_REMARKS AS itemRemarks, SOD_MRP AS itemMarketPrice,
    SOD_FREE_QTY AS freeQty, SOD_SO_PK AS orderPK, SOD_BATCH_ID AS batchId
  FROM med_so_dtl INNER JOIN med_so_hdr ON SO_PK = SOD_SO_PK;
-- Customers (SalesOrderDefault; the customer reads Customer and DuplicateCustomer).
CREATE TABLE acmas (
  code VARCHAR(30) NOT NULL PRIMARY KEY,
  name VARCHAR(100),
  street VARCHAR(200),
  ads VARCHAR(200),
  location VARCHAR(100),
  place VARCHAR(100),
  vatstate VARCHAR(50),
  pin VARCHAR(10),
  phone VARCHAR(20),
  email VARCHAR(100)
);
CREATE TABLE CUSTOMERLIST (
  CUST_CODE VARCHAR(30) NOT NULL PRIMARY KEY,
  CUST_ID INT, CUST_TYPE VARCHAR(20), CUST_NAME VARCHAR(100),
  CUST_ADDR1 VARCHAR(200), CUST_ADDR2 VARCHAR(200), CUST_ADDR3 VARCHAR(200),
  CUST_PLACE VARCHAR(100), CUST_CITY VARCHAR(100), CUST_STATE VARCHAR(50), CUST_COUNTRY VARCHAR(50), Pincode VARCHAR(10),
  CUST_PHONE VARCHAR(20), email VARCHAR(100), CUST_BIRTHDATE DATE, CUST_MRGDATE DATE,
  CUST_CRLIMIT DECIMAL(18,2), CUST_CRDAYS INT, CUST_AGE INT, OUTSTANDING DECIMAL(18,2),
  LOGIN_ID VARCHAR(50), SHOW_OFF INT, SHOW_QTY INT, SHOW_FQTY INT,
  REP VARCHAR(100), REPNAME VARCHAR(100), REP_CODE VARCHAR(30), SYNC_TS DATETIME,
  ALLOW_BILLING INT, COMPANY_CODE VARCHAR(30), CUSTOMER_ALIAS VARCHAR(100), STATUS VARCHAR(10),
  MULTI_COMPANY_CODE VARCHAR(100), NO_ORDER_REMARKS VARCHAR(200), ONLINE_AUTO_BILL INT,
  GST_NO VARCHAR(20), AADHAR_NO VARCHAR(20), PAN_NO VARCHAR(20), IS_EXEMPTED INT, STATE_CODE VARCHAR(10),
  IS_Credit_Allowed INT, ISVOUCHERLOCK INT, CUSTPAYMENTMODE VARCHAR(30), CUSTCHQPYMTDAYS INT,
  BEATCODE VARCHAR(30), MARKETCODE VARCHAR(30), AREA VARCHAR(30), Place_latitude DECIMAL(10,6),
  Place_longtitude DECIMAL(10,6), no_of_sales_purc_bills INT, cust_receipt_mode VARCHAR(30), tin_no VARCHAR(30),
  price_level_id INT, dealer_disc_applies INT, due_bills_limit INT, DEFAULT_DOCTOR VARCHAR(100), GENDER VARCHAR(10),
  FATHER_NAME VARCHAR(100), askReminderDays INT, defaultCustomer INT, invoice_type VARCHAR(20)
);
-- The items an order may hold, with their prices (SalesOrderDefault).
CREATE TABLE vuOrderItemList (
  itemId VARCHAR(30) NOT NULL PRIMARY KEY,
  itemName VARCHAR(200),
  itemReferenceCode VARCHAR(30),
  mrp DECIMAL(18,2),
  salePrice DECIMAL(18,2),
  taxPercentage DECIMAL(7,2),
  iBarU INT,
  stock DECIMAL(18,3)
);

-- Orders of the DE API (resources deSalesOrders, deSalesOrderUpdates): saved as they come, then taken
-- into med_so_hdr by Process_API_Order.
CREATE TABLE API_ORDER_HDR (
  AOH_ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  AOH_ONLINE_REF_NO VARCHAR(50) NOT NULL,
  AOH_LOCATION_ID INT,
  AOH_CUSTOMER_ID VARCHAR(30),
  AOH_STATUS VARCHAR(30),
  AOH_PROCESSED INT NOT NULL DEFAULT 0
);
CREATE TABLE API_ORDER_DTL (
  AOD_HDR_ID INT NOT NULL,
  AOD_ROW_NO INT NOT NULL,
  AOD_ITEM_ID VARCHAR(30) NOT NULL,
  AOD_QTY DECIMAL(18,3),
  AOD_SALE_PRICE DECIMAL(18,2)
);

-- Purchase orders (resource purchaseOrders): ReorderSave stages the lines, Usp_PurchaseOrderSave makes the order.
CREATE TABLE temp_med_po_dtl (
  tmpod_po_no VARCHAR(50) NOT NULL,
  tmpod_po_dist_code VARCHAR(30),
  tmpod_remarks VARCHAR(200),
  tmpod_exp_date DATE,
  tmpod_item_code VARCHAR(30),
  tmpod_order_qty DECIMAL(18,3),
  tmpod_uom_type VARCHAR(20),
  tmpod_conv_factor DECIMAL(18,3),
  tmpod_cost DECIMAL(18,2),
  tmpod_item_disc_perc DECIMAL(7,2)
);
CREATE TABLE med_po_hdr (
  mph_po_no INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mph_correlation_id VARCHAR(50) NOT NULL UNIQUE,
  mph_dist_code VARCHAR(30) NOT NULL,
  mph_remarks VARCHAR(200),
  mph_exp_date DATE,
  mph_po_date DATETIME
);
CREATE TABLE med_po_dtl (
  mpd_po_no INT NOT NULL,
  mpd_item_code VARCHAR(30) NOT NULL,
  mpd_order_qty DECIMAL(18,3),
  mpd_uom_type VARCHAR(20),
  mpd_conv_factor DECIMAL(18,3),
  mpd_cost DECIMAL(18,2),
  mpd_disc_perc DECIMAL(7,2)
);

-- API permissions (resource apiPermissions): a set per user and add-on, one row per resource.
CREATE TABLE API_PERMISSION (
  AP_ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  AP_USER_ID INT NOT NULL,
  AP_SKEW_CODE VARCHAR(20)
);
CREATE TABLE API_PERMISSION_DTL (
  APD_AP_ID INT NOT NULL,
  APD_RESOURCE VARCHAR(100) NOT NULL,
  APD_ACCESS VARCHAR(10)
);

-- The order procedures answer what their callers parse: Sb_Order_Save and Process_API_Order_Update the
-- XML <response><status>Success|Failure</status><id/><object/><errordesc/></response>, the others 'success'
-- or the reason in their OUT parameter.
DELIMITER //
-- The text at an XPath of an XML, NULL when empty.
CREATE FUNCTION xml_value(p_xml LONGTEXT, p_path VARCHAR(200)) RETURNS VARCHAR(1000) DETERMINISTIC
  RETURN NULLIF(TRIM(ExtractValue(p_xml, p_path)), '')//

CREATE FUNCTION order_result(p_id VARCHAR(30), p_object VARCHAR(100), p_error VARCHAR(500)) RETURNS VARCHAR(1000)
  DETERMINISTIC
  RETURN CONCAT('<response><status>', IF(p_error IS NULL, 'Success', 'Failure'), '</status><id>', COALESCE(p_id, ''),
    '</id><object>', COALESCE(p_object, ''), '</object><errordesc>', COALESCE(p_error, ''), '</errordesc></response>')//

-- Saves a <salesOrder> XML (its orderItems the lines, its modifiers their add-ons) for the user: mode new
-- adds the order, another mode replaces the order of the same onlineReferenceNo.
CREATE PROCEDURE Sb_Order_Save(IN p_xml LONGTEXT, IN p_user_id VARCHAR(50), IN p_mode VARCHAR(20),
    OUT p_result VARCHAR(1000))
BEGIN
  DECLARE v_ref VARCHAR(50) DEFAULT xml_value(p_xml, '/salesOrder/onlineReferenceNo');
  DECLARE v_items INT DEFAULT ExtractValue(p_xml, 'count(/salesOrder/orderItems)');
  DECLARE v_modifiers INT DEFAULT ExtractValue(p_xml, 'count(/salesOrder/modifiers)');
  DECLARE v_pk INT;
  DECLARE v_item VARCHAR(100);
  DECLARE i INT DEFAULT 1;
  SET v_pk = (SELECT SO_PK FROM med_so_hdr WHERE SO_ONLINE_REF_NO = v_ref);
  IF v_ref IS NULL THEN
    SET p_result = order_result(NULL, 'onlineReferenceNo', 'The online reference number is missing');
  ELSEIF v_items = 0 THEN
    SET p_result = order_result(NULL, 'orderItems', 'The order has no items');
  ELSEIF p_mode = 'new' AND v_pk IS NOT NULL THEN
    SET p_result = order_result(v_pk, 'onlineReferenceNo', CONCAT('Order ', v_ref, ' already exists'));
  ELSEIF p_mode <> 'new' AND v_pk IS NULL THEN
    SET p_result = order_result(NULL, 'onlineReferenceNo', CONCAT('Order ', v_ref, ' not found'));
  ELSE
    DELETE FROM med_so_dtl WHERE SOD_SO_PK = v_pk;
    DELETE FROM med_so_modifier WHERE SOM_SO_PK = v_pk;
    DELETE FROM med_so_hdr WHERE SO_PK = v_pk;
    INSERT INTO med_so_hdr (SO_PK, SO_ONLINE_REF_NO, SO_USER_ID, SO_IS_OFFLINE, SO_STATUS, SO_ORDER_TYPE, SO_CHANNEL,
        SO_PAYMENT_MODE, SO_LOCATION_ID, SO_CUSTOMER_ID, SO_CUSTOMER_NAME, SO_CUSTOMER_MOBILE, SO_SHIPPING_NAME,
        SO_SHIPPING_MOBILE, SO_TOTAL_QTY, SO_TOTAL_AMOUNT, SO_CREATED_AT, SO_GFT_CREATED_AT)
      VALUES (v_pk, v_ref, p_user_id, COALESCE(xml_value(p_xml, '/salesOrder/isOfflineOrder'), 0),
        COALESCE(xml_value(p_xml, '/salesOrder/status'), 'Pending'), xml_value(p_xml, '/salesOrder/orderType'),
        xml_value(p_xml, '/salesOrder/Channel'), xml_value(p_xml, '/salesOrder/paymentMode'),
        xml_value(p_xml, '/salesOrder/locationId'), xml_value(p_xml, '/salesOrder/customerId'),
        xml_value(p_xml, '/salesOrder/customerName'), xml_value(p_xml, '/salesOrder/customerMobile'),
        xml_value(p_xml, '/salesOrder/shippingName'), xml_value(p_xml, '/salesOrder/shippingMobile'),
        xml_value(p_xml, '/salesOrder/totalQuantity'), xml_value(p_xml, '/salesOrder/totalAmount'),
        COALESCE(xml_value(p_xml, '/salesOrder/createdAt'), NOW()), xml_value(p_xml, '/salesOrder/gftCreatedAt'));
    SET v_pk = COALESCE(v_pk, LAST_INSERT_ID());
    WHILE i <= v_items DO
      SET v_item = CONCAT('/salesOrder/orderItems[', i, ']/');
      INSERT INTO med_so_dtl (SOD_SO_PK, SOD_ROW_NO, SOD_ITEM_ID, SOD_ITEM_NAME, SOD_ITEM_REF_CODE, SOD_SALE_PRICE,
          SOD_MRP, SOD_QTY, SOD_SUPPLIED_QTY, SOD_FREE_QTY, SOD_AMOUNT, SOD_IBARU, SOD_TAX_PERC, SOD_DISC_PERC,
          SOD_REMARKS, SOD_BATCH_ID)
        VALUES (v_pk, COALESCE(xml_value(p_xml, CONCAT(v_item, 'rowNo')), i), xml_value(p_xml, CONCAT(v_item, 'itemId')),
          xml_value(p_xml, CONCAT(v_item, 'itemName')), xml_value(p_xml, CONCAT(v_item, 'itemReferenceCode')),
          xml_value(p_xml, CONCAT(v_item, 'salePrice')), xml_value(p_xml, CONCAT(v_item, 'itemMarketPrice')),
          xml_value(p_xml, CONCAT(v_item, 'quantity')), xml_value(p_xml, CONCAT(v_item, 'suppliedQty')),
          xml_value(p_xml, CONCAT(v_item, 'freeQty')), xml_value(p_xml, CONCAT(v_item, 'itemAmount')),
          xml_value(p_xml, CONCAT(v_item, 'iBarU')), xml_value(p_xml, CONCAT(v_item, 'taxPercentage')),
          xml_value(p_xml, CONCAT(v_item, 'discountPercentage')), xml_value(p_xml, CONCAT(v_item, 'itemRemarks')),
          xml_value(p_xml, CONCAT(v_item, 'batchId')));
      SET i = i + 1;
    END WHILE;
    SET i = 1;
    WHILE i <= v_modifiers DO
      SET v_item = CONCAT('/salesOrder/modifiers[', i, ']/');
      INSERT INTO med_so_modifier (SOM_SO_PK, SOM_ROW_NO, SOM_ITEM_ID, SOM_ITEM_NAME, SOM_QTY, SOM_SALE_PRICE)
        VALUES (v_pk, xml_value(p_xml, CONCAT(v_item, 'rowNo')), xml_value(p_xml, CONCAT(v_item, 'itemId')),
          xml_value(p_xml, CONCAT(v_item, 'itemName')), xml_value(p_xml, CONCAT(v_item, 'quantity')),
          xml_value(p_xml, CONCAT(v_item, 'salePrice')));
      SET i = i + 1;
    END WHILE;
    SET p_result = order_result(v_pk, NULL, NULL);
  END IF;
END//

-- Takes the DE API orders not yet taken (API_ORDER_HDR/DTL) into the sales orders; an order whose
-- onlineReferenceNo is there already is left out. Commits, as it runs after the saving transaction.
CREATE PROCEDURE Process_API_Order()
BEGIN
  INSERT INTO med_so_hdr (SO_ONLINE_REF_NO, SO_STATUS, SO_ORDER_TYPE, SO_LOCATION_ID, SO_CUSTOMER_ID, SO_TOTAL_QTY,
      SO_TOTAL_AMOUNT, SO_CREATED_AT)
    SELECT AOH_ONLINE_REF_NO, COALESCE(MAX(AOH_STATUS), 'Pending'), 'API', MAX(AOH_LOCATION_ID), MAX(AOH_CUSTOMER_ID),
        SUM(AOD_QTY), SUM(AOD_QTY * AOD_SALE_PRICE), NOW()
      FROM API_ORDER_HDR LEFT JOIN API_ORDER_DTL ON AOD_HDR_ID = AOH_ID
      WHERE AOH_PROCESSED = 0 AND AOH_ONLINE_REF_NO NOT IN (SELECT SO_ONLINE_REF_NO FROM med_so_hdr)
      GROUP BY AOH_ID, AOH_ONLINE_REF_NO;
  INSERT INTO med_so_dtl (SOD_SO_PK, SOD_ROW_NO, SOD_ITEM_ID, SOD_QTY, SOD_SALE_PRICE, SOD_AMOUNT)
    SELECT SO_PK, AOD_ROW_NO, AOD_ITEM_ID, AOD_QTY, AOD_SALE_PRICE, AOD_QTY * AOD_SALE_PRICE
      FROM API_ORDER_HDR INNER JOIN API_ORDER_DTL ON AOD_HDR_ID = AOH_ID
        INNER JOIN med_so_hdr ON SO_ONLINE_REF_NO = AOH_ONLINE_REF_NO
      WHERE AOH_PROCESSED = 0 AND NOT EXISTS (SELECT 1 FROM med_so_dtl WHERE SOD_SO_PK = SO_PK);
  UPDATE API_ORDER_HDR SET AOH_PROCESSED = 1 WHERE AOH_PROCESSED = 0;
  COMMIT;
END//

-- Updates the sales order of a <DE_Process_Order> XML (onlineReferenceNo): its status and customer when
-- given, and its lines when dtl lines are given.
CREATE PROCEDURE Process_API_Order_Update(IN p_xml LONGTEXT, IN p_user_id VARCHAR(50), OUT p_result VARCHAR(1000))
BEGIN
  DECLARE v_ref VARCHAR(50) DEFAULT xml_value(p_xml, '/DE_Process_Order/onlineReferenceNo');
  DECLARE v_lines INT DEFAULT ExtractValue(p_xml, 'count(/DE_Process_Order/dtl)');
  DECLARE v_pk INT;
  DECLARE v_line VARCHAR(100);
  DECLARE i INT DEFAULT 1;
  SET v_pk = (SELECT SO_PK FROM med_so_hdr WHERE SO_ONLINE_REF_NO = v_ref);
  IF v_pk IS NULL THEN
    SET p_result = order_result(NULL, 'onlineReferenceNo', CONCAT('Order ', COALESCE(v_ref, ''), ' not found'));
  ELSE
    UPDATE med_so_hdr SET SO_STATUS = COALESCE(xml_value(p_xml, '/DE_Process_Order/status'), SO_STATUS),
        SO_CUSTOMER_ID = COALESCE(xml_value(p_xml, '/DE_Process_Order/customerId'), SO_CUSTOMER_ID)
      WHERE SO_PK = v_pk;
    IF v_lines > 0 THEN
      DELETE FROM med_so_dtl WHERE SOD_SO_PK = v_pk;
      WHILE i <= v_lines DO
        SET v_line = CONCAT('/DE_Process_Order/dtl[', i, ']/');
        INSERT INTO med_so_dtl (SOD_SO_PK, SOD_ROW_NO, SOD_ITEM_ID, SOD_QTY, SOD_SALE_PRICE, SOD_AMOUNT)
          SELECT v_pk, COALESCE(xml_value(p_xml, CONCAT(v_line, 'rowNo')), i), xml_value(p_xml, CONCAT(v_line, 'itemId')),
            q, p, q * p
          FROM (SELECT xml_value(p_xml, CONCAT(v_line, 'quantity')) AS q,
              xml_value(p_xml, CONCAT(v_line, 'salePrice')) AS p) l;
        SET i = i + 1;
      END WHILE;
      UPDATE med_so_hdr SET SO_TOTAL_QTY = (SELECT SUM(SOD_QTY) FROM med_so_dtl WHERE SOD_SO_PK = v_pk),
          SO_TOTAL_AMOUNT = (SELECT SUM(SOD_AMOUNT) FROM med_so_dtl WHERE SOD_SO_PK = v_pk)
        WHERE SO_PK = v_pk;
    END IF;
    SET p_result = order_result(v_pk, NULL, NULL);
  END IF;
END//

-- Sets the status of a sales order (p_print: print the order, not done here).
CREATE PROCEDURE USP_Update_Order_Status(IN p_order_pk INT, IN p_status VARCHAR(30), IN p_print INT,
    OUT p_result VARCHAR(200))
BEGIN
  IF EXISTS (SELECT 1 FROM med_so_hdr WHERE SO_PK = p_order_pk) THEN
    UPDATE med_so_hdr SET SO_STATUS = p_status WHERE SO_PK = p_order_pk;
    SET p_result = 'success';
  ELSE
    SET p_result = CONCAT('Order ', p_order_pk, ' not found');
  END IF;
END//

-- Bills: tran type SOBILL bills the sales order p_order_pk (its status becomes Billed). Else (SellQuick's Sale)
-- it posts the bills of sq_sales_* not posted yet: a cancel marks the original bill cancelled, an edit replaces
-- the original bill's rows, a new bill is added (med_bill_hdr, view_sales_details, med_bill_payment); p_print
-- is kept on the bill; p_order_pk (when > 0) is the POS sales order the bill was made of, marked billed.
CREATE PROCEDURE Usp_ServQuickBillSave(OUT p_status VARCHAR(200), IN p_print INT, IN p_order_pk INT,
    IN p_tran_type VARCHAR(20))
BEGIN
  IF COALESCE(p_tran_type, '') <> 'SOBILL' THEN
    UPDATE med_bill_hdr b JOIN sq_sales_hdr s ON s.original_bill_no = b.MBH_BILL_NO
      SET b.mbh_status = 'C' WHERE s.is_posted = 0 AND s.status = 'C';
    DELETE d FROM view_sales_details d JOIN sq_sales_hdr s ON s.original_bill_no = d.id
      WHERE s.is_posted = 0 AND COALESCE(s.status, '') <> 'C';
    DELETE p FROM med_bill_payment p JOIN sq_sales_hdr s ON s.original_bill_no = p.mbp_bill_no
      WHERE s.is_posted = 0 AND COALESCE(s.status, '') <> 'C';
    DELETE b FROM med_bill_hdr b JOIN sq_sales_hdr s ON s.original_bill_no = b.MBH_BILL_NO
      WHERE s.is_posted = 0 AND COALESCE(s.status, '') <> 'C';
    INSERT INTO med_bill_hdr (MBH_BILL_NO, MBH_BILL_UID, mbh_voucher_no, mbh_counter_code, mbh_session_id,
        mbh_bill_date, mbh_invoice_no, mbh_online_ref_no, mbh_bill_type, mbh_inter_state, mbh_cust_id, mbh_cust_name,
        mbh_net_amount, mbh_tax_amount, mbh_cash_amount, mbh_card_amount, mbh_credit_amount, mbh_print_required)
      SELECT bill_no, client_uid, voucher_no, register_name, session_id, sale_date, invoice_no, online_ref_no,
        bill_type, is_inter_state, customer_id, customer_name, net_amount, total_tax, cash_amount, card_amount,
        credit_amount, p_print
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
    IF p_order_pk > 0 THEN
      UPDATE sq_so_hdr SET status = 'B' WHERE order_no = p_order_pk;
    END IF;
    UPDATE sq_sales_dtl SET is_posted = 1 WHERE is_posted = 0;
    UPDATE sq_sales_payment SET is_posted = 1 WHERE is_posted = 0;
    UPDATE sq_sales_hdr SET is_posted = 1 WHERE is_posted = 0;
    SET p_status = 'success';
  ELSEIF EXISTS (SELECT 1 FROM med_so_hdr WHERE SO_PK = p_order_pk) THEN
    UPDATE med_so_hdr SET SO_STATUS = 'Billed' WHERE SO_PK = p_order_pk;
    SET p_status = 'success';
  ELSE
    SET p_status = CONCAT('Order ', p_order_pk, ' not found');
  END IF;
END//

-- Makes the purchase order of the lines staged in temp_med_po_dtl under p_po_no, then drops them. On
-- success p_status is 'success' and p_po_number the new number, else p_po_number is '0'.
CREATE PROCEDURE Usp_PurchaseOrderSave(IN p_po_no VARCHAR(50), OUT p_status VARCHAR(200), OUT p_po_number VARCHAR(30))
BEGIN
  DECLARE v_supplier VARCHAR(30);
  SET p_po_number = '0';
  SET v_supplier = (SELECT MAX(tmpod_po_dist_code) FROM temp_med_po_dtl WHERE tmpod_po_no = p_po_no);
  IF NOT EXISTS (SELECT 1 FROM temp_med_po_dtl WHERE tmpod_po_no = p_po_no) THEN
    SET p_status = 'No items to order';
  ELSEIF v_supplier IS NULL THEN
    SET p_status = 'The supplier is missing';
  ELSEIF EXISTS (SELECT 1 FROM med_po_hdr WHERE mph_correlation_id = p_po_no) THEN
    SET p_status = CONCAT('Purchase order ', p_po_no, ' already saved');
  ELSE
    INSERT INTO med_po_hdr (mph_correlation_id, mph_dist_code, mph_remarks, mph_exp_date, mph_po_date)
      SELECT p_po_no, v_supplier, MAX(tmpod_remarks), MAX(tmpod_exp_date), NOW() FROM temp_med_po_dtl
        WHERE tmpod_po_no = p_po_no;
    SET p_po_number = LAST_INSERT_ID();
    INSERT INTO med_po_dtl (mpd_po_no, mpd_item_code, mpd_order_qty, mpd_uom_type, mpd_conv_factor, mpd_cost, mpd_disc_perc)
      SELECT p_po_number, tmpod_item_code, tmpod_order_qty, tmpod_uom_type, tmpod_conv_factor, tmpod_cost,
          tmpod_item_disc_perc
        FROM temp_med_po_dtl WHERE tmpod_po_no = p_po_no;
    DELETE FROM temp_med_po_dtl WHERE tmpod_po_no = p_po_no;
    SET p_status = 'success';
  END IF;
END//
DELIMITER ;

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

-- The data sources (jdbc/<name>) into whose databases CreateGenReportGeneratorDE loads report definitions
CREATE TABLE dsname_info (
  conn_name VARCHAR(100)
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

-- == Start-up (the WebReporter start: InitWebReporterServlet and the classes it runs) ==
-- The shop: its customer id at SAM, its licence (order) number, product codes
CREATE TABLE med_shop_mast (
  MSM_CUSTOMERID VARCHAR(50),
  MSM_RAD_LIC_NO VARCHAR(50),
  msm_prod_code VARCHAR(50),
  MSM_BASE_PRDCODE VARCHAR(200)
);

-- The reports of the menus; a short report has mrb_isshortrpt 1; MRB_SMART_ENABLED 2 once the report's
-- default view is Smart Reports' (/reportsApi/<id>/updateReportsDef)
CREATE TABLE MED_REPORT_BASE (
  RETAIL_OUTLET_ID INT,
  mrb_id INT NOT NULL PRIMARY KEY,
  mrb_isshortrpt INT,
  MRB_SMART_ENABLED INT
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
-- The GET resources. A name the code reads as a view (view_..., vw_..., Vw_...) is a table here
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
  MCH_CAT_DISPLAY_NAME VARCHAR(100),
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
  MIH_ITEM_NAME VARCHAR(200),
  MIH_PRODTYPE INT,
  MIH_MITEM_TYPE INT,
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
  syncTS DATETIME, companycode INT, Vertical_Name VARCHAR(50), Vertical_Id INT, cin_no VARCHAR(30),
  tax_type VARCHAR(10) NOT NULL DEFAULT ''
);
CREATE TABLE COMPANYMAST (
  CMPCODE INT NOT NULL,
  Retail_Outlet_Id INT NOT NULL,
  cname VARCHAR(200)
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

-- == SellQuick POS saves (the save resources of /api/sellquick/v1) ==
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
  online_ref_no VARCHAR(50),
  bill_type VARCHAR(2),
  is_inter_state INT,
  customer_id INT,
  customer_name VARCHAR(100),
  mobile VARCHAR(20),
  tax_type INT,
  sales_type INT,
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
-- The ingredients of the bills' products: the batch (view_product_details.ROW_ID) each is sold from, its prices there.
CREATE TABLE sq_sales_ingredient_dtl (
  bill_no INT NOT NULL,
  product_code INT NOT NULL,
  ingredient_code INT NOT NULL,
  batch_id INT,
  quantity DOUBLE,
  selling DOUBLE,
  cost DOUBLE,
  mrp DOUBLE
);
-- The state of a location (chain_master) or of the shop (med_shop_mast of the start-up section): an online
-- order's bill is inter-state when its customer is of another state.
CREATE TABLE chain_master (
  cm_no INT NOT NULL PRIMARY KEY,
  CM_STATE_CODE INT
);
ALTER TABLE med_shop_mast ADD COLUMN MSM_STATE_CODE INT;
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
  mbh_online_ref_no VARCHAR(50),
  mbh_bill_type VARCHAR(2),
  mbh_inter_state INT,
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
-- The bills' items are view_sales_details' rows (POS section), with their taxes; a product of ingredients is
-- billed as its ingredients' rows, all with its row number (SalesDetailDataAccessor counts by item, bill and row).
ALTER TABLE view_sales_details ADD COLUMN tax_percentage DOUBLE, ADD COLUMN tax_amount DOUBLE,
  ADD COLUMN sgst_amount DOUBLE, ADD COLUMN cgst_amount DOUBLE, ADD COLUMN igst_amount DOUBLE,
  DROP PRIMARY KEY, ADD PRIMARY KEY (id, row_no, item_code);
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

-- The customers (a sales order of an SD retailer names its customer by MCM_CUST_ID, its erpCode).
CREATE TABLE med_customer_mast (
  MCM_CUST_ID INT NOT NULL PRIMARY KEY,
  MCM_CUST_CODE VARCHAR(30) NOT NULL,
  MCM_CUST_NAME VARCHAR(100),
  mcm_phone1 VARCHAR(20),
  mcm_address1 VARCHAR(200)
);
-- POS sales orders (resource salesOrders; an SD retailer's may repeat an orderUID); status B once a bill is made
-- of the order.
CREATE TABLE sq_so_hdr (
  order_no INT NOT NULL PRIMARY KEY,
  order_uid VARCHAR(64),
  revision_no INT,
  ref_revision_no VARCHAR(30),
  order_date DATETIME,
  cust_code VARCHAR(30),
  cust_name VARCHAR(100),
  cust_mobile VARCHAR(20),
  cust_address VARCHAR(200),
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

-- Stock reserved in the carts of the registers (resource reserveStocks): a row per batch (view_product_details'
-- ROW_ID) of a cart line.
CREATE TABLE sq_reserve_stock (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  client_uuid VARCHAR(64) NOT NULL,
  register_name VARCHAR(50),
  row_no INT,
  product_id INT NOT NULL,
  row_id INT NOT NULL,
  location_id INT,
  div_id INT,
  company_id INT,
  quantity DOUBLE,
  price DOUBLE
);

-- Price changes (resource priceUpdates), applied by Usp_ChangeSellingApp to the prices that the products read.
CREATE TABLE sq_price_updates (
  id INT NOT NULL,
  s_no INT NOT NULL,
  item_code INT NOT NULL,
  new_selling DOUBLE,
  old_selling DOUBLE,
  new_mrp DOUBLE,
  old_mrp DOUBLE,
  batch_name VARCHAR(30),
  div_id INT,
  comp_id VARCHAR(10),
  location_id INT,
  is_applied INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id, s_no)
);
-- Accounting vouchers and the approvals sent for them (resource accountsApprovalUpdates), applied by
-- Usp_Approvals.
CREATE TABLE acc_voucher_hdr (
  voucher_no INT NOT NULL,
  voucher_date DATE NOT NULL,
  div_id INT NOT NULL,
  comp_id INT NOT NULL,
  approval_status INT,
  approved_date DATE,
  approval_remarks VARCHAR(200),
  PRIMARY KEY (voucher_no, voucher_date, div_id, comp_id)
);
CREATE TABLE sq_voucher_approvals (
  id INT NOT NULL,
  s_no INT NOT NULL,
  voucher_no INT NOT NULL,
  voucher_date DATE,
  approved_date DATE,
  approval_status INT,
  remarks VARCHAR(200),
  div_id INT,
  comp_id INT,
  is_applied INT NOT NULL DEFAULT 0
);

-- Favourite items of each device, user, register and location, by position (resource itemFavorites).
CREATE TABLE sq_item_favorites (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  device_id VARCHAR(64) NOT NULL,
  location_id INT NOT NULL,
  register_id INT NOT NULL,
  user_id INT NOT NULL,
  item_id INT NOT NULL,
  position INT,
  UNIQUE (device_id, location_id, register_id, user_id, item_id)
);
-- What the users did on the devices (resource clientAudits).
CREATE TABLE sq_client_audit_hdr (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  client_uid VARCHAR(64) NOT NULL UNIQUE,
  user_id INT,
  register_name VARCHAR(50),
  audit_time DATETIME
);
CREATE TABLE sq_client_audit_dtl (
  audit_id INT NOT NULL,
  action VARCHAR(50),
  description VARCHAR(500)
);
-- Print jobs for the print service (resource reprints), and the reprints of bills (resource reprintDetails).
CREATE TABLE sq_print_jobs (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  print_no VARCHAR(30) NOT NULL,
  profile_id INT,
  connection_string VARCHAR(500),
  system_name VARCHAR(100),
  disable_autocut INT
);
CREATE TABLE sq_reprint_log (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  transaction_type VARCHAR(20),
  bill_no INT,
  client_uid VARCHAR(64)
);
-- Replies of the payment vendors (card terminals, wallets) to the registers (resource paymentVendorLogs).
CREATE TABLE sq_payment_vendor_logs (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  vendor_code INT,
  client_uid VARCHAR(64),
  transaction_id VARCHAR(64),
  amount DOUBLE,
  status VARCHAR(20),
  message VARCHAR(500)
);
-- The sales reps (rsm_employee_master): the app version and the time of their last sync (resource salesMen);
-- the reps whose locations (RSM_LOCATION, a user's location once) were sent (resource salesManLocations).
ALTER TABLE rsm_employee_master ADD COLUMN rem_app_version VARCHAR(20), ADD COLUMN rem_sync_time DATETIME;
ALTER TABLE RSM_LOCATION ADD UNIQUE (RL_EMP_ID, RL_LOCATION_ID);
CREATE TABLE sq_rep_locations (
  rep_id INT NOT NULL PRIMARY KEY,
  created_at DATETIME
);
-- Where the customers are (resource customerLocations).
CREATE TABLE sq_customer_locations (
  customer_id INT NOT NULL PRIMARY KEY,
  latitude DOUBLE,
  longitude DOUBLE
);
-- Images of the products (resource imageUploads), stored as the upload settings (WEB-INF/s3-config.yml) say.
CREATE TABLE sq_image_uploads (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  item_id INT NOT NULL,
  file_name VARCHAR(200),
  image_url VARCHAR(500)
);
-- The fuel stations (resource fccStations): each is sold as an item of category PETROL STATIONS
-- (usp_itemCreation).
CREATE TABLE fcc_stations (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  station_name VARCHAR(50) NOT NULL UNIQUE,
  product_id INT
);

DELIMITER //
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

-- Applies the price change p_id of sq_price_updates: the new selling price and MRP of the item at the location
-- (of the batch, when one is named). 'success', or why not in p_status.
CREATE PROCEDURE Usp_ChangeSellingApp(IN p_id INT, OUT p_status VARCHAR(200))
BEGIN
  IF NOT EXISTS (SELECT 1 FROM sq_price_updates WHERE id = p_id AND is_applied = 0) THEN
    SET p_status = CONCAT('No price update ', p_id);
  ELSE
    UPDATE view_product_details d JOIN sq_price_updates u ON d.ITEM_CODE = u.item_code
        AND d.LOCATION_CODE = u.location_id AND (u.batch_name = '' OR d.BATCH_NO = u.batch_name)
      SET d.MRP = u.new_selling, d.MAX_RATE = u.new_mrp WHERE u.id = p_id AND u.is_applied = 0;
    UPDATE view_products p JOIN sq_price_updates u ON p.ITEM_CODE = u.item_code AND p.location_code = u.location_id
      SET p.MRP = u.new_selling, p.HDR_MRP = u.new_selling, p.MAX_RATE = u.new_mrp, p.HDR_MAX_RATE = u.new_mrp
      WHERE u.id = p_id AND u.is_applied = 0;
    UPDATE sq_price_updates SET is_applied = 1 WHERE id = p_id;
    SET p_status = 'success';
  END IF;
END //

-- Applies the approvals p_id of sq_voucher_approvals to their vouchers. 'success', or why not in p_status; refused
-- approvals are dropped at once (committed: the caller rolls back on a refusal), so that none waits for a later call.
CREATE PROCEDURE Usp_Approvals(IN p_id INT, OUT p_status VARCHAR(200))
BEGIN
  IF NOT EXISTS (SELECT 1 FROM sq_voucher_approvals WHERE id = p_id AND is_applied = 0) THEN
    SET p_status = 'No approvals';
  ELSEIF EXISTS (SELECT 1 FROM sq_voucher_approvals a WHERE a.id = p_id AND a.is_applied = 0 AND NOT EXISTS
      (SELECT 1 FROM acc_voucher_hdr v WHERE v.voucher_no = a.voucher_no AND v.voucher_date = a.voucher_date
        AND v.div_id = a.div_id AND v.comp_id = a.comp_id)) THEN
    DELETE FROM sq_voucher_approvals WHERE id = p_id AND is_applied = 0;
    COMMIT;
    SET p_status = 'Voucher not found';
  ELSE
    UPDATE acc_voucher_hdr v JOIN sq_voucher_approvals a ON v.voucher_no = a.voucher_no
        AND v.voucher_date = a.voucher_date AND v.div_id = a.div_id AND v.comp_id = a.comp_id
      SET v.approval_status = a.approval_status, v.approved_date = a.approved_date, v.approval_remarks = a.remarks
      WHERE a.id = p_id AND a.is_applied = 0;
    UPDATE sq_voucher_approvals SET is_applied = 1 WHERE id = p_id;
    SET p_status = 'success';
  END IF;
END //

-- Makes the item p_name in the category named p_category (its slot MIH_CATEGORY_n of the item master), a
-- product of the POS without stock, and gives its code.
CREATE PROCEDURE usp_itemCreation(IN p_name VARCHAR(200), IN p_category VARCHAR(100), OUT p_item_code INT)
BEGIN
  DECLARE v_category INT;
  DECLARE v_slot VARCHAR(30);
  SELECT mcd_cat_code, mcd_cat_aname INTO v_category, v_slot FROM view_category_dtl
    WHERE mcd_cat_name = p_category ORDER BY mcd_cat_code LIMIT 1;
  SET p_item_code = (SELECT COALESCE(MAX(MIH_ITEM_CODE), 0) + 1 FROM MED_ITEM_HDR);
  SET @item_sql = CONCAT('INSERT INTO MED_ITEM_HDR (MIH_ITEM_CODE, MIH_PRODTYPE, ', COALESCE(v_slot, 'MIH_CATEGORY_1'),
    ') VALUES (?, 1, ?)');
  PREPARE item_stmt FROM @item_sql;
  EXECUTE item_stmt USING p_item_code, v_category;
  DEALLOCATE PREPARE item_stmt;
  INSERT INTO view_products (ITEM_CODE, ITEM_NAME, CATEGORY_ID, CATEGORY_NAME, PRODUCT_TYPE) VALUES (p_item_code, p_name,
    v_category, p_category, 1);
END //
DELIMITER ;

-- == Stock look-up (the JAX-RS services at /ecom/stockLookUp) ==
-- NetTrade's version table: where it is, NetTrade keeps the outlets in ftp_settings (StockLookUp).
CREATE TABLE nt_ver_update (
  nt_version VARCHAR(20)
);
-- The values of the category slots (MIH_CATEGORY_1 to 10), and the values each matrix item comes in.
CREATE TABLE MED_CATEGORY_DTL (
  MCD_CAT_CODE INT NOT NULL PRIMARY KEY,
  MCD_CAT_NAME VARCHAR(100)
);
CREATE TABLE MED_CATEGORY_DTL_MATRIX (
  MCDM_Item_code INT NOT NULL,
  MCDM_CAT_ANAME VARCHAR(30) NOT NULL,
  MCDM_Cat_Code INT NOT NULL
);
-- The batches of the items' stock; those of a matrix item hold the category values of their variant.
CREATE TABLE vuItemBatchDetails (
  itemId INT NOT NULL,
  cat1 VARCHAR(100), cat2 VARCHAR(100), cat3 VARCHAR(100), cat4 VARCHAR(100), cat5 VARCHAR(100),
  cat6 VARCHAR(100), cat7 VARCHAR(100), cat8 VARCHAR(100), cat9 VARCHAR(100), cat10 VARCHAR(100),
  BATCHNAME VARCHAR(30),
  EXPIRYDATE DATE,
  QTY DECIMAL(18,3),
  MRP DECIMAL(18,2),
  PTS DECIMAL(18,2)
);
-- The items of the item master that are in the order item list (resources items and itemStockLookUp).
CREATE VIEW vuItemMaster AS
  SELECT MIH_ITEM_CODE AS itemId, MIH_ITEM_NAME AS itemName, itemReferenceCode
  FROM MED_ITEM_HDR INNER JOIN vuOrderItemList ON vuOrderItemList.itemId = MIH_ITEM_CODE;
-- The variants of the matrix items (one per set of category values): their stock from the batches.
CREATE VIEW vu_sla_matrixItems AS
  SELECT b.itemId AS id, MIH_ITEM_NAME AS name, MAX(l.salePrice) AS sellingPrice, SUM(b.QTY) AS stock, MAX(b.MRP) AS mrp,
    cat1, cat2, cat3, cat4, cat5, cat6, cat7, cat8, cat9, cat10
  FROM vuItemBatchDetails b INNER JOIN MED_ITEM_HDR ON MIH_ITEM_CODE = b.itemId
    LEFT JOIN vuOrderItemList l ON l.itemId = b.itemId
  GROUP BY b.itemId, MIH_ITEM_NAME, cat1, cat2, cat3, cat4, cat5, cat6, cat7, cat8, cat9, cat10;
-- == Smart Reports data and exports (RFWdataProcessServlet, ReportExporter, group and pivot spreadsheets) ==
-- The number and date formats of the reports (one row)
CREATE TABLE view_report_format (
  DATE_FORMAT VARCHAR(20),
  NUMERIC_PLACE INT,
  QUANTITY_PLACE INT,
  CURRENCY_PLACE INT,
  CURRENCY_FORMAT VARCHAR(50)
);

-- Properties of the Jasper layouts (XLS_FOOTER_TEXT, DEFAULT_JASPER_PAGINATION); none is needed
CREATE TABLE hq_jasp_prop (
  JASP_PROP_NAME VARCHAR(100) NOT NULL PRIMARY KEY,
  JASP_PROP_VALUE VARCHAR(1000)
);

-- == Smart Reports e-mail (schedules of the report mails and the mails sent) ==
-- One row a time of day of a user's schedule of a report (SCHEDULE_COUNT 1..n); dates and times as the code
-- writes them, 'yyyy-MM-dd' and 'HH:mm' (REPEAT_TIME holds the hours of an HOURLY schedule)
CREATE TABLE sr_report_schedule (
  REPORT_ID INT NOT NULL,
  RETAIL_OUTLET_ID INT NOT NULL,
  CREATEDBY VARCHAR(100) NOT NULL,
  SCHEDULE_COUNT INT NOT NULL,
  REPEAT_TYPE VARCHAR(20),
  REPEAT_DAYS INT,
  REPEAT_TIME VARCHAR(10),
  REPEAT_INTERVAL INT,
  SCHEDULE_TYPE VARCHAR(1),
  END_DATE VARCHAR(20),
  FROM_DATE VARCHAR(20),
  NEXT_DATE VARCHAR(20),
  NEXT_TIME VARCHAR(10),
  ATTACH_TYPE VARCHAR(10),
  SUBJECT VARCHAR(500),
  MESSAGE TEXT,
  MAILTO_NAMES VARCHAR(2000),
  MAIL_CC_TO_NAMES VARCHAR(2000),
  GROUP_COL VARCHAR(200),
  RESOURCE_NAME VARCHAR(100)
);

-- The report mails sent: HEO_MESSAHE_TYPE S (scheduled) or M (sent by hand), HEO_STATUS P (sending), S, F
CREATE TABLE hq_email_out (
  HEO_ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  HEO_RECIPIENT VARCHAR(2000),
  HEO_MESSAHE TEXT,
  HEO_MESSAHE_TYPE VARCHAR(1),
  HEO_SEND_DATE DATETIME,
  HEO_SEND_BY VARCHAR(100),
  HEO_REPORT_ID INT,
  HEO_STATUS VARCHAR(1),
  HEO_FAILURE_MESSAGE TEXT
);

-- Where the settlement option of a report (sr_report_base.SRB_ADVANCE_OPTIONS) reads its procedure's arguments
CREATE TABLE sr_adv_opt_params_dtl (
  OPTIONS_TYPE VARCHAR(50) NOT NULL,
  TABLE_NAME VARCHAR(100),
  PARAMS_COLUMN VARCHAR(500)
);
