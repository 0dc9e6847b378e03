-- The rows the program needs to start. Sections by part, as in schema.sql.

-- == Common (project properties and the start-up) ==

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
