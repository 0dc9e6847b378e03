-- The rows the program needs to start. Sections by part, as in schema.sql.

-- == Common (project properties and the start-up) ==

-- == E-commerce API ==
-- The notification service the order handlers post to: its stand-in (stubs/ NotificationServer) on this
-- machine; the message of a new order ({ORDER_ID}, {ORDER_DATE}, {ORDER_TYPE} are filled in).
INSERT INTO project_properties (prop_name, prop_value) VALUES
  ('NS_URL', 'http://127.0.0.1:8687'),
  ('NS_TOKEN', 'ns-token'),
  ('SALESORDER_MSG', 'New order {ORDER_ID} from {ORDER_TYPE} at {ORDER_DATE}');
