-- Search-term database medical_terms.db (zipped into res/raw/medical_terms.zip by build.sh),
-- built from the same content as lornetra.sql. term_type: 1 symptom, 2 condition,
-- 3 procedure, 4 medication, 5 specialty; term_id is the row id in the content database, as text
-- (the app deletes terms by the text of the id).
PRAGMA user_version = 60;

CREATE VIRTUAL TABLE medical_terms USING fts3 (suggest_text_1, term_id, term_type);
