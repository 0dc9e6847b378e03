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

-- The locations of the API users (EcommerceUtil.getUserLocation, PostUser).
CREATE TABLE RSM_LOCATION (
  RL_EMP_ID INT NOT NULL,
  RL_LOCATION_ID INT NOT NULL
);
-- The shop: its customer id (the notification service, the order analytics) and product (PostUser).
CREATE TABLE med_shop_mast (
  msm_customerid VARCHAR(30),
  msm_prod_code VARCHAR(30)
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
-- The order lines with the batch they are supplied from (SalesOrderRead, header withBatch: true).
CREATE VIEW vuSalesOrderDtlBatch AS
  SELECT SOD_ROW_NO AS rowNo, SO_ONLINE_REF_NO AS ID, SOD_ITEM_ID AS itemId, SOD_ITEM_NAME AS itemName,
    SOD_ITEM_REF_CODE AS Item_Reference_code, SOD_SALE_PRICE AS salePrice, SOD_QTY AS quantity,
    SOD_SUPPLIED_QTY AS suppliedQuantity, SOD_AMOUNT AS itemAmount, SOD_IBARU AS iBarU, SOD_TAX_PERC AS taxPerc,
    SOD_DISC_PERC AS discountPercentage, SOD_REMARKS AS itemRemarks, SOD_MRP AS itemMarketPrice,
    SOD_FREE_QTY AS freeQty, SOD_SO_PK AS orderPK, SOD_BATCH_ID AS batchId
  FROM med_so_dtl INNER JOIN med_so_hdr ON SO_PK = SOD_SO_PK;
-- One row per order saved through SalesOrder / SalesOrderDefault (QueryMySQL.LOG_ORDER, positional).
CREATE TABLE sam_ecommerce_analytics (
  skew_code INT,
  customer_mobile VARCHAR(20),
  order_mode VARCHAR(20),
  order_time DATETIME,
  remarks VARCHAR(100),
  outlet_id VARCHAR(30),
  online_reference_no VARCHAR(50),
  total_amount VARCHAR(30),
  channel VARCHAR(50),
  customer_id VARCHAR(30)
);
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
  iBarU INT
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

-- Saves a <salesOrder> XML (its orderItems the lines) for the user: mode new adds the order, another mode
-- replaces the order of the same onlineReferenceNo.
CREATE PROCEDURE Sb_Order_Save(IN p_xml LONGTEXT, IN p_user_id VARCHAR(50), IN p_mode VARCHAR(20),
    OUT p_result VARCHAR(1000))
BEGIN
  DECLARE v_ref VARCHAR(50) DEFAULT xml_value(p_xml, '/salesOrder/onlineReferenceNo');
  DECLARE v_items INT DEFAULT ExtractValue(p_xml, 'count(/salesOrder/orderItems)');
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

-- Bills: tran type SOBILL bills the sales order p_order_pk (its status becomes Billed); the bills of the
-- other tran types are written by their callers, so there is nothing more to do for them.
CREATE PROCEDURE Usp_ServQuickBillSave(OUT p_status VARCHAR(200), IN p_print INT, IN p_order_pk INT,
    IN p_tran_type VARCHAR(20))
BEGIN
  IF COALESCE(p_tran_type, '') <> 'SOBILL' THEN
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
