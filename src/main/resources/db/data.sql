-- The rows the program needs to start. Sections by part, as in schema.sql.

-- == Common (project properties and the start-up) ==
