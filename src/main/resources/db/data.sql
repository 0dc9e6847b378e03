-- The rows the program needs to start. Sections by part, as in schema.sql.

-- == Common (project properties and the start-up) ==

-- == Tools (setup, patch and PeerGroup tools) ==
-- The PeerGroup relay: its stand-in (stubs/ PeerGroupServer) on this machine
INSERT INTO project_properties (prop_name, prop_value) VALUES ('PEER_GROUP_SITE', '127.0.0.1:8585');

-- == Start-up (the WebReporter start, job W1) ==
-- SAM, the licence and analytics server: its stand-in (stubs/ SamServer) on this machine
INSERT INTO project_properties (prop_name, prop_value) VALUES
  ('SAM_URL', 'http://127.0.0.1:8686'),
  ('ECOMMERCE_SAM_URL', 'http://127.0.0.1:8686/license_module/addonActivation.php?req=plugin');
-- The WebReporter: its version, the oldest POS version it reports on, the cron of its analytics post to SAM
INSERT INTO project_properties (prop_name, prop_value) VALUES
  ('WR_VERSION', '7.0.0'),
  ('WR_MIN_POS_VERSION', '7.0'),
  ('SAM_POST_CRON', '0 0 0/4 ? * *');
-- The shop whose WebReporter this is (its customer id at SAM and its licence number)
INSERT INTO med_shop_mast (MSM_CUSTOMERID, MSM_RAD_LIC_NO) VALUES ('100001', 'RPOS7-000001');
