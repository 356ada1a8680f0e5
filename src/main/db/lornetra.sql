-- Content database lornetra.talrilia.db (zipped into res/raw/lornetra.zip by build.sh).
-- The app adds the talrilia status rows itself when it unpacks the file (DBHelper).
PRAGMA user_version = 1;

CREATE TABLE talrilia (_id INTEGER PRIMARY KEY AUTOINCREMENT , key TEXT NOT NULL, value TEXT NOT NULL);

CREATE TABLE symptoms (_id INTEGER PRIMARY KEY, name TEXT, chief_complaint_id INTEGER,
  chief_complaint_name_id INTEGER, primary_complaint INTEGER, life_threatening INTEGER,
  msp_enabled INTEGER, reason_code INTEGER, diagnosis_count INTEGER);
INSERT INTO symptoms VALUES (1, 'Headache', 101, 1001, 1, 0, 1, 501, 3);
INSERT INTO symptoms VALUES (2, 'Head pain', 101, 1002, 0, 0, 1, 501, 3);
INSERT INTO symptoms VALUES (3, 'Chest pain', 102, 1003, 1, 1, 1, 502, 3);
INSERT INTO symptoms VALUES (4, 'Cough', 103, 1004, 1, 0, 1, 503, 3);
INSERT INTO symptoms VALUES (5, 'Abdominal pain', 104, 1005, 1, 0, 0, 504, 3);
INSERT INTO symptoms VALUES (6, 'Sore throat', 105, 1006, 1, 0, 0, 505, 3);
INSERT INTO symptoms VALUES (7, 'Fever', 106, 1007, 1, 0, 1, 506, 3);
INSERT INTO symptoms VALUES (8, 'Pelvic pain', 107, 1008, 1, 0, 0, 507, 0);

-- body areas: 1 head, 2 neck, 3 chest, 4 abdomen, 5 pelvis, 6 whole body
CREATE TABLE body_areas_symptoms (body_area_id INTEGER, chief_complaint_id INTEGER,
  is_common INTEGER, is_female INTEGER, is_male INTEGER);
INSERT INTO body_areas_symptoms VALUES (1, 101, 1, 1, 1);
INSERT INTO body_areas_symptoms VALUES (1, 106, 0, 1, 1);
INSERT INTO body_areas_symptoms VALUES (2, 105, 1, 1, 1);
INSERT INTO body_areas_symptoms VALUES (3, 102, 1, 1, 1);
INSERT INTO body_areas_symptoms VALUES (3, 103, 1, 1, 1);
INSERT INTO body_areas_symptoms VALUES (4, 104, 1, 1, 1);
INSERT INTO body_areas_symptoms VALUES (5, 104, 0, 1, 1);
INSERT INTO body_areas_symptoms VALUES (5, 107, 1, 1, 0);
INSERT INTO body_areas_symptoms VALUES (6, 106, 1, 1, 1);
-- the body map's own area ids (view.avatar.Avatar): 7 chest, 13 abdomen, 14 pelvis
INSERT INTO body_areas_symptoms VALUES (7, 102, 1, 1, 1);
INSERT INTO body_areas_symptoms VALUES (7, 103, 1, 1, 1);
INSERT INTO body_areas_symptoms VALUES (7, 106, 0, 1, 1);
INSERT INTO body_areas_symptoms VALUES (13, 104, 1, 1, 1);
INSERT INTO body_areas_symptoms VALUES (14, 104, 0, 1, 1);
INSERT INTO body_areas_symptoms VALUES (14, 107, 1, 1, 0);

CREATE TABLE diagnosis_translations (_id INTEGER PRIMARY KEY, name TEXT, description TEXT,
  symptoms TEXT, workup TEXT, other_specific_tests TEXT, treatment TEXT,
  has_inteli_health_additions INTEGER, item_name TEXT);
INSERT INTO diagnosis_translations VALUES (11, 'Migraine', 'Recurring throbbing headaches, often on one side of the head.', 'Throbbing pain, nausea, sensitivity to light and sound.', 'Diagnosis is based on the history and a neurological exam.', 'Imaging only when the pattern of the headaches changes.', 'Pain relievers at onset, triptans, and avoiding triggers.', 0, 'migraine');
INSERT INTO diagnosis_translations VALUES (12, 'Tension headache', 'A dull, band-like headache linked to stress and muscle tightness.', 'Pressure around the forehead and the back of the head.', 'Diagnosis is based on the history and exam.', 'Usually none.', 'Rest, over-the-counter pain relievers and stress relief.', 0, 'tension-headache');
INSERT INTO diagnosis_translations VALUES (13, 'Sinusitis', 'Swelling of the sinus linings, usually after a cold.', 'Facial pressure, stuffy nose, thick nasal discharge.', 'Exam of the nose and face.', 'CT scan only for long-lasting cases.', 'Saline rinses, decongestants, antibiotics for bacterial cases.', 0, 'sinusitis');
INSERT INTO diagnosis_translations VALUES (14, 'Heart attack', 'Blocked blood flow to part of the heart muscle.', 'Chest pressure spreading to the arm or jaw, sweating, shortness of breath.', 'ECG and blood tests for heart damage.', 'Coronary angiography.', 'Emergency care to reopen the artery, aspirin, nitrates.', 1, 'heart-attack');
INSERT INTO diagnosis_translations VALUES (15, 'Angina', 'Chest pain caused by reduced blood flow to the heart.', 'Chest tightness with exertion that eases with rest.', 'ECG and a stress test.', 'Coronary angiography.', 'Nitrates, lifestyle changes, procedures to open arteries.', 0, 'angina');
INSERT INTO diagnosis_translations VALUES (16, 'Pneumonia', 'An infection that inflames the air sacs of the lungs.', 'Cough with phlegm, fever, chills, trouble breathing.', 'Exam and chest X-ray.', 'Blood tests and sputum culture.', 'Antibiotics for bacterial pneumonia, rest and fluids.', 0, 'pneumonia');
INSERT INTO diagnosis_translations VALUES (17, 'Common cold', 'A viral infection of the nose and throat.', 'Runny nose, sore throat, cough, mild fever.', 'Diagnosis is based on the symptoms.', 'Usually none.', 'Rest, fluids and symptom relief.', 0, 'common-cold');
INSERT INTO diagnosis_translations VALUES (18, 'Appendicitis', 'Inflammation of the appendix.', 'Pain starting near the navel and moving to the lower right abdomen, fever, nausea.', 'Exam, blood tests and imaging.', 'CT scan of the abdomen.', 'Surgery to remove the appendix.', 0, 'appendicitis');
INSERT INTO diagnosis_translations VALUES (19, 'Gastroenteritis', 'Inflammation of the stomach and intestines, usually from a virus.', 'Diarrhea, cramps, nausea, vomiting.', 'Diagnosis is based on the symptoms.', 'Stool tests for long-lasting cases.', 'Fluids and rest.', 0, 'gastroenteritis');
INSERT INTO diagnosis_translations VALUES (20, 'Strep throat', 'A bacterial infection of the throat.', 'Sudden sore throat, fever, swollen glands.', 'Rapid strep test.', 'Throat culture.', 'Antibiotics.', 0, 'strep-throat');
INSERT INTO diagnosis_translations VALUES (21, 'Influenza', 'A contagious viral infection of the airways.', 'Fever, body aches, cough, tiredness.', 'Diagnosis is based on the symptoms.', 'Rapid flu test.', 'Rest, fluids, antiviral medicine when started early.', 0, 'influenza');
INSERT INTO diagnosis_translations VALUES (22, 'Acid reflux', 'Stomach acid flowing back into the food pipe.', 'Heartburn, sour taste, chest discomfort after meals.', 'Diagnosis is based on the symptoms.', 'Upper endoscopy.', 'Diet changes and acid-reducing medicine.', 0, 'acid-reflux');

CREATE TABLE differential_diagnoses (diagnosis_id INTEGER, chief_complaint_id INTEGER,
  most_common INTEGER, common_peds INTEGER, life_or_limb_threatening INTEGER);
INSERT INTO differential_diagnoses VALUES (11, 101, 1, 0, 0);
INSERT INTO differential_diagnoses VALUES (12, 101, 1, 1, 0);
INSERT INTO differential_diagnoses VALUES (13, 101, 0, 1, 0);
INSERT INTO differential_diagnoses VALUES (14, 102, 0, 0, 1);
INSERT INTO differential_diagnoses VALUES (15, 102, 1, 0, 0);
INSERT INTO differential_diagnoses VALUES (22, 102, 1, 0, 0);
INSERT INTO differential_diagnoses VALUES (16, 103, 0, 1, 0);
INSERT INTO differential_diagnoses VALUES (17, 103, 1, 1, 0);
INSERT INTO differential_diagnoses VALUES (21, 103, 1, 1, 0);
INSERT INTO differential_diagnoses VALUES (18, 104, 0, 1, 1);
INSERT INTO differential_diagnoses VALUES (19, 104, 1, 1, 0);
INSERT INTO differential_diagnoses VALUES (22, 104, 1, 0, 0);
INSERT INTO differential_diagnoses VALUES (17, 105, 1, 1, 0);
INSERT INTO differential_diagnoses VALUES (20, 105, 1, 1, 0);
INSERT INTO differential_diagnoses VALUES (21, 105, 0, 1, 0);
INSERT INTO differential_diagnoses VALUES (16, 106, 0, 1, 0);
INSERT INTO differential_diagnoses VALUES (20, 106, 0, 1, 0);
INSERT INTO differential_diagnoses VALUES (21, 106, 1, 1, 0);

CREATE TABLE medical_test_translations (_id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO medical_test_translations VALUES (61, 'Blood count');
INSERT INTO medical_test_translations VALUES (62, 'Chest X-ray');
INSERT INTO medical_test_translations VALUES (63, 'CT scan');
INSERT INTO medical_test_translations VALUES (64, 'Electrocardiogram (ECG)');
INSERT INTO medical_test_translations VALUES (65, 'Rapid strep test');
INSERT INTO medical_test_translations VALUES (66, 'Troponin blood test');

CREATE TABLE diagnoses_medical_tests (diagnosis_id INTEGER, medical_test_id INTEGER);
INSERT INTO diagnoses_medical_tests VALUES (13, 63);
INSERT INTO diagnoses_medical_tests VALUES (14, 64);
INSERT INTO diagnoses_medical_tests VALUES (14, 66);
INSERT INTO diagnoses_medical_tests VALUES (15, 64);
INSERT INTO diagnoses_medical_tests VALUES (16, 61);
INSERT INTO diagnoses_medical_tests VALUES (16, 62);
INSERT INTO diagnoses_medical_tests VALUES (18, 61);
INSERT INTO diagnoses_medical_tests VALUES (18, 63);
INSERT INTO diagnoses_medical_tests VALUES (20, 65);

CREATE TABLE medical_specialties (_id INTEGER PRIMARY KEY, deleted_at TEXT);
INSERT INTO medical_specialties VALUES (184, NULL);
INSERT INTO medical_specialties VALUES (191, NULL);
INSERT INTO medical_specialties VALUES (195, NULL);
INSERT INTO medical_specialties VALUES (197, NULL);
INSERT INTO medical_specialties VALUES (228, NULL);
INSERT INTO medical_specialties VALUES (242, NULL);
INSERT INTO medical_specialties VALUES (249, NULL);
INSERT INTO medical_specialties VALUES (256, NULL);
INSERT INTO medical_specialties VALUES (300, '2014-03-01T00:00:00Z');

CREATE TABLE medical_specialty_translations (_id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO medical_specialty_translations VALUES (184, 'Cardiology');
INSERT INTO medical_specialty_translations VALUES (191, 'Emergency Medicine');
INSERT INTO medical_specialty_translations VALUES (195, 'Family Medicine');
INSERT INTO medical_specialty_translations VALUES (197, 'Gastroenterology');
INSERT INTO medical_specialty_translations VALUES (228, 'Neurology');
INSERT INTO medical_specialty_translations VALUES (242, 'Otolaryngology');
INSERT INTO medical_specialty_translations VALUES (249, 'Pulmonology');
INSERT INTO medical_specialty_translations VALUES (256, 'General Surgery');
INSERT INTO medical_specialty_translations VALUES (300, 'Allergy and Immunology');

CREATE TABLE diagnoses_medical_specialties (diagnosis_id INTEGER, medical_specialty_id INTEGER);
INSERT INTO diagnoses_medical_specialties VALUES (11, 228);
INSERT INTO diagnoses_medical_specialties VALUES (12, 195);
INSERT INTO diagnoses_medical_specialties VALUES (12, 228);
INSERT INTO diagnoses_medical_specialties VALUES (13, 242);
INSERT INTO diagnoses_medical_specialties VALUES (14, 184);
INSERT INTO diagnoses_medical_specialties VALUES (14, 191);
INSERT INTO diagnoses_medical_specialties VALUES (15, 184);
INSERT INTO diagnoses_medical_specialties VALUES (16, 249);
INSERT INTO diagnoses_medical_specialties VALUES (17, 195);
INSERT INTO diagnoses_medical_specialties VALUES (18, 256);
INSERT INTO diagnoses_medical_specialties VALUES (19, 197);
INSERT INTO diagnoses_medical_specialties VALUES (20, 195);
INSERT INTO diagnoses_medical_specialties VALUES (21, 195);
INSERT INTO diagnoses_medical_specialties VALUES (22, 197);

CREATE TABLE procedure_translations (_id INTEGER PRIMARY KEY, name TEXT, description TEXT,
  common_complications TEXT);
INSERT INTO procedure_translations VALUES (31, 'Appendectomy', 'Surgery to remove an inflamed appendix, often through small cuts with a camera.', 'Wound infection, bleeding, an abscess.');
INSERT INTO procedure_translations VALUES (32, 'Colonoscopy', 'A look inside the colon with a thin flexible camera.', 'Bleeding where a polyp was removed, bowel tear (rare).');
INSERT INTO procedure_translations VALUES (33, 'Coronary angioplasty', 'Opening a narrowed heart artery with a balloon and usually a stent.', 'Bleeding at the catheter site, the artery narrowing again.');
INSERT INTO procedure_translations VALUES (34, 'Tonsillectomy', 'Surgery to remove the tonsils.', 'Bleeding, throat pain for one to two weeks.');
INSERT INTO procedure_translations VALUES (35, 'Upper endoscopy', 'A look at the food pipe, stomach and upper bowel with a thin camera.', 'Sore throat, bleeding (rare).');

CREATE TABLE medical_specialties_procedures (medical_specialty_id INTEGER, procedure_id INTEGER);
INSERT INTO medical_specialties_procedures VALUES (256, 31);
INSERT INTO medical_specialties_procedures VALUES (197, 32);
INSERT INTO medical_specialties_procedures VALUES (184, 33);
INSERT INTO medical_specialties_procedures VALUES (242, 34);
INSERT INTO medical_specialties_procedures VALUES (197, 35);

CREATE TABLE medications (_id INTEGER PRIMARY KEY, name TEXT, side_effects TEXT, how TEXT,
  other_information TEXT, overdose TEXT, precautions TEXT, special_dietary TEXT,
  storage_conditions TEXT, why TEXT, group_name TEXT, prescription INTEGER, created_at TEXT,
  updated_at TEXT, if_i_forget TEXT, meta_title TEXT, meta_description TEXT, deleted_at TEXT,
  print_class TEXT, import_file_name TEXT, generic_medication_id INTEGER, combination INTEGER DEFAULT 0,
  last_updated_at TEXT, last_deleted_at TEXT);
-- last_updated_at: epoch seconds (the app parses it as a number to time the medication-update check)
INSERT INTO medications VALUES (41, 'Ibuprofen', 'Upset stomach, heartburn.', 'Take with food or milk.', 'Do not take with other NSAIDs.', 'Call poison control.', 'Tell your doctor about stomach ulcers or kidney disease.', 'None.', 'Room temperature, away from moisture.', 'Relieves pain, fever and swelling.', 'ibuprofen', 0, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Take it when you remember; do not double the dose.', 'Ibuprofen', 'Ibuprofen uses and side effects', NULL, 'NSAIDs', 'ibuprofen.json', 0, 0, 1370044800, NULL);
INSERT INTO medications VALUES (42, 'Advil®', 'Upset stomach, heartburn.', 'Take with food or milk.', 'A brand of ibuprofen.', 'Call poison control.', 'Tell your doctor about stomach ulcers or kidney disease.', 'None.', 'Room temperature.', 'Relieves pain, fever and swelling.', 'ibuprofen', 0, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Take it when you remember.', 'Advil', 'Advil uses', NULL, 'NSAIDs', 'advil.json', 41, 0, 1370044800, NULL);
INSERT INTO medications VALUES (43, 'Sumatriptan', 'Tingling, warmth, dizziness.', 'Take at the first sign of a migraine.', 'Not for prevention of migraines.', 'Seek emergency care.', 'Not for people with heart disease.', 'None.', 'Room temperature.', 'Treats migraine attacks.', 'sumatriptan', 1, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Only taken when needed.', 'Sumatriptan', 'Sumatriptan uses', NULL, 'Triptans', 'sumatriptan.json', 0, 0, 1370044800, NULL);
INSERT INTO medications VALUES (44, 'Amoxicillin', 'Diarrhea, rash.', 'Take every 8 or 12 hours, with or without food.', 'Finish the whole course.', 'Call poison control.', 'Tell your doctor about penicillin allergy.', 'None.', 'Room temperature; liquid in the refrigerator.', 'Treats bacterial infections.', 'amoxicillin', 1, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Take it when you remember.', 'Amoxicillin', 'Amoxicillin uses', NULL, 'Penicillin antibiotics', 'amoxicillin.json', 0, 0, 1370044800, NULL);
INSERT INTO medications VALUES (45, 'Aspirin', 'Upset stomach, easy bruising.', 'Take with a full glass of water.', 'Not for children with viral illness.', 'Call poison control.', 'Tell your doctor about bleeding problems.', 'Limit alcohol.', 'Room temperature.', 'Relieves pain; prevents blood clots.', 'aspirin', 0, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Take it when you remember.', 'Aspirin', 'Aspirin uses', NULL, 'Salicylates', 'aspirin.json', 0, 0, 1370044800, NULL);
INSERT INTO medications VALUES (46, 'Nitroglycerin', 'Headache, dizziness.', 'Place under the tongue at the start of chest pain.', 'Call for help if pain lasts after one dose.', 'Seek emergency care.', 'Do not use with erectile dysfunction drugs.', 'None.', 'In its glass bottle, tightly closed.', 'Relieves angina chest pain.', 'nitroglycerin', 1, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Only taken when needed.', 'Nitroglycerin', 'Nitroglycerin uses', NULL, 'Nitrates', 'nitroglycerin.json', 0, 0, 1370044800, NULL);
INSERT INTO medications VALUES (47, 'Omeprazole', 'Headache, stomach pain.', 'Take before a meal.', 'Long use can lower magnesium.', 'Call poison control.', 'Tell your doctor about liver disease.', 'None.', 'Room temperature.', 'Reduces stomach acid.', 'omeprazole', 1, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Take it when you remember.', 'Omeprazole', 'Omeprazole uses', NULL, 'Proton pump inhibitors', 'omeprazole.json', 0, 0, 1370044800, NULL);
INSERT INTO medications VALUES (48, 'Acetaminophen', 'Rare at normal doses.', 'Take every 4 to 6 hours as needed.', 'Many cold medicines also contain it.', 'Can damage the liver; seek care at once.', 'Limit alcohol.', 'Limit alcohol.', 'Room temperature.', 'Relieves pain and fever.', 'acetaminophen', 0, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Take it when you remember.', 'Acetaminophen', 'Acetaminophen uses', NULL, 'Analgesics', 'acetaminophen.json', 0, 0, 1370044800, NULL);
INSERT INTO medications VALUES (49, 'Oseltamivir', 'Nausea, vomiting.', 'Take twice a day for five days.', 'Works best within two days of symptoms.', 'Call poison control.', 'Tell your doctor about kidney disease.', 'None.', 'Room temperature.', 'Treats and prevents influenza.', 'oseltamivir', 1, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Take it when you remember.', 'Oseltamivir', 'Oseltamivir uses', NULL, 'Antivirals', 'oseltamivir.json', 0, 0, 1370044800, NULL);
-- availability not recorded (prescription NULL): listed on a condition's medications page
INSERT INTO medications VALUES (60, 'Naproxen', 'Upset stomach, heartburn.', 'Take with food, twice a day.', 'Do not take with other NSAIDs.', 'Call poison control.', 'Tell your doctor about stomach ulcers or kidney disease.', 'None.', 'Room temperature.', 'Relieves pain and swelling.', 'naproxen', NULL, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Take it when you remember.', 'Naproxen', 'Naproxen uses', NULL, 'NSAIDs', 'naproxen.json', 0, 0, 1370044800, NULL);
INSERT INTO medications VALUES (50, 'Dextromethorphan', 'Drowsiness, dizziness.', 'Take every 6 to 8 hours as needed.', 'Not for coughs with a lot of phlegm.', 'Call poison control.', 'Do not take with MAO inhibitors.', 'None.', 'Room temperature.', 'Quiets a dry cough.', 'dextromethorphan', NULL, '2013-01-10T00:00:00Z', '2013-06-01T00:00:00Z', 'Take it when you remember.', 'Dextromethorphan', 'Dextromethorphan uses', NULL, NULL, 'dextromethorphan.json', 0, 0, 1370044800, NULL);

CREATE TABLE diagnosis_medications (diagnosis_id INTEGER, medication_id INTEGER);
INSERT INTO diagnosis_medications VALUES (11, 41);
INSERT INTO diagnosis_medications VALUES (11, 42);
INSERT INTO diagnosis_medications VALUES (11, 43);
INSERT INTO diagnosis_medications VALUES (11, 48);
INSERT INTO diagnosis_medications VALUES (12, 41);
INSERT INTO diagnosis_medications VALUES (12, 48);
INSERT INTO diagnosis_medications VALUES (14, 45);
INSERT INTO diagnosis_medications VALUES (14, 46);
INSERT INTO diagnosis_medications VALUES (15, 46);
INSERT INTO diagnosis_medications VALUES (16, 44);
INSERT INTO diagnosis_medications VALUES (17, 48);
INSERT INTO diagnosis_medications VALUES (17, 50);
INSERT INTO diagnosis_medications VALUES (20, 44);
INSERT INTO diagnosis_medications VALUES (21, 48);
INSERT INTO diagnosis_medications VALUES (21, 49);
INSERT INTO diagnosis_medications VALUES (22, 47);
INSERT INTO diagnosis_medications VALUES (11, 60);
INSERT INTO diagnosis_medications VALUES (12, 60);

CREATE TABLE insurance_carriers (_id INTEGER PRIMARY KEY, name TEXT, specialty_type TEXT,
  approved INTEGER, premier INTEGER);
INSERT INTO insurance_carriers VALUES (33, 'Aetna', 'medical', 1, 1);
INSERT INTO insurance_carriers VALUES (63, 'Aetna Dental', 'dental', 1, 0);
INSERT INTO insurance_carriers VALUES (570, 'Talrilia Health Plan', 'medical', 1, 1);
INSERT INTO insurance_carriers VALUES (785, 'Innovation Health', 'medical', 1, 0);
INSERT INTO insurance_carriers VALUES (787, 'Innovation Health Fairfax', 'medical', 0, 0);
INSERT INTO insurance_carriers VALUES (901, 'blue ridge mutual', 'medical', 0, 0);
INSERT INTO insurance_carriers VALUES (902, 'Coastal Dental Cooperative', 'dental', 1, 0);

CREATE TABLE insurance_carrier_plans (_id INTEGER PRIMARY KEY, insurance_carrier_id INTEGER, name TEXT);
INSERT INTO insurance_carrier_plans VALUES (3301, 33, 'Choice POS II');
INSERT INTO insurance_carrier_plans VALUES (3302, 33, 'Open Access HMO');
INSERT INTO insurance_carrier_plans VALUES (3303, 33, 'PPO');
INSERT INTO insurance_carrier_plans VALUES (6301, 63, 'Dental PPO');
INSERT INTO insurance_carrier_plans VALUES (57001, 570, 'Silver 2000');
INSERT INTO insurance_carrier_plans VALUES (78501, 785, 'Innovation Health PPO');
INSERT INTO insurance_carrier_plans VALUES (90101, 901, 'Mutual Basic');
INSERT INTO insurance_carrier_plans VALUES (90201, 902, 'Cooperative Dental Plus');

CREATE TABLE medical_societies (_id INTEGER PRIMARY KEY, icon_file BLOB);
-- a 2x2 green PNG
INSERT INTO medical_societies VALUES (71, X'89504E470D0A1A0A0000000D4948445200000002000000020802000000FDD49A730000001049444154789C63D0586003440C100A001C2E041105C8E7AE0000000049454E44AE426082');

CREATE TABLE wise_contents (wiseable_id INTEGER, wiseable_type TEXT, content TEXT,
  attribution_text TEXT, medical_society_id INTEGER, pdf_url TEXT);
INSERT INTO wise_contents VALUES (12, 'Diagnosis', 'Brain scans are rarely needed for a typical tension headache.', 'Advice from a society of neurologists', 71, 'https://www.carehub.example/choosing-wisely/headache-imaging.pdf');
INSERT INTO wise_contents VALUES (32, 'Procedure', 'Most adults at average risk need a colonoscopy only every ten years.', 'Advice from a society of gastroenterologists', 71, 'https://www.carehub.example/choosing-wisely/colonoscopy-interval.pdf');

CREATE TABLE content_reviewers (_id INTEGER PRIMARY KEY, name TEXT, attribution_text TEXT);
INSERT INTO content_reviewers VALUES (81, 'Medical Review Board', 'Reviewed by the medical review board.');

CREATE TABLE content_reviews (content_field TEXT, content_reviewable_id INTEGER,
  content_reviewable_type TEXT, content_reviewer_id INTEGER);
INSERT INTO content_reviews VALUES ('Description', 11, 'Diagnosis', 81);
INSERT INTO content_reviews VALUES ('Treatment', 11, 'Diagnosis', 81);
INSERT INTO content_reviews VALUES ('Description', 32, 'Procedure', 81);
