-- The rows the program needs to start. Sections by part, as in schema.sql.

-- == Common (project properties and the start-up) ==

-- == SellQuick POS ==
-- DDUAL: the one-row table that the category item counts join.
INSERT INTO DDUAL (DUMMY) VALUES ('X');
