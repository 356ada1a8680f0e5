#!/bin/sh
# Builds the content databases from their SQL and zips them into res/raw (one entry each).
# Run from this directory: sh build.sh
set -e
RAW=../res/raw
TMP=$(mktemp -d)
mkdir -p "$RAW"
sqlite3 "$TMP/lornetra.talrilia.db" < lornetra.sql
sqlite3 "$TMP/medical_terms.db" < medical_terms.sql
sqlite3 "$TMP/medical_terms.db" "ATTACH '$TMP/lornetra.talrilia.db' AS c;
INSERT INTO medical_terms (suggest_text_1, term_id, term_type)
  SELECT name, CAST(_id AS TEXT), '1' FROM c.symptoms WHERE diagnosis_count > 0;
INSERT INTO medical_terms (suggest_text_1, term_id, term_type)
  SELECT name, CAST(_id AS TEXT), '2' FROM c.diagnosis_translations;
INSERT INTO medical_terms (suggest_text_1, term_id, term_type)
  SELECT name, CAST(_id AS TEXT), '3' FROM c.procedure_translations;
INSERT INTO medical_terms (suggest_text_1, term_id, term_type)
  SELECT name, CAST(_id AS TEXT), '4' FROM c.medications WHERE deleted_at IS NULL;
INSERT INTO medical_terms (suggest_text_1, term_id, term_type)
  SELECT t.name, CAST(t._id AS TEXT), '5' FROM c.medical_specialty_translations t
  JOIN c.medical_specialties s ON s._id = t._id WHERE s.deleted_at IS NULL;"
rm -f "$RAW/lornetra.zip" "$RAW/medical_terms.zip"
(cd "$TMP" && touch -t 201401010000 lornetra.talrilia.db medical_terms.db && zip -q -X lornetra.zip lornetra.talrilia.db && zip -q -X medical_terms.zip medical_terms.db)
cp "$TMP/lornetra.zip" "$TMP/medical_terms.zip" "$RAW/"
rm -rf "$TMP"
