-- The rows the program needs to start. Sections by part, as in schema.sql.

-- == Common (project properties and the start-up) ==

-- == SellQuick POS ==
-- DDUAL: the one-row table that the category item counts join.
INSERT INTO DDUAL (DUMMY) VALUES ('X');

-- == SellQuick POS saves ==
INSERT INTO med_seq_mast (msqm_tran_type, msqm_tran_slno) VALUES ('SQ_BILL', 0), ('SQ_VOUCHER', 0),
  ('SQ_RETURN', 0), ('SQ_SO', 0), ('SQ_SO_REVISION', 0), ('SQ_PRICE', 0), ('ES_COUNTER', 0);
