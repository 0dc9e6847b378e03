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
