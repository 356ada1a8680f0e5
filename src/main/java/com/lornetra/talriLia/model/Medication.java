/*
 * Collects what is known about one medication. This includes reference text (side effects, usage,
 * overdose, precautions, storage and more), bookkeeping strings such as creation, update and
 * deletion stamps, and a link to a generic equivalent. It also has user-entry fields: doctor,
 * notes, date, amount, unit, method and frequency. The long constructor fills only the reference
 * and bookkeeping fields, so the user-entry fields, genericMedication and genericMedicationName
 * can be set only through setters. getDisplayName joins the name with the generic's name, and the
 * natural ordering sorts by name.
 */
package com.lornetra.talriLia.model;

public class Medication implements Comparable<Medication> {
	private long id;
	private String name;
	private String sideEffects;
    private String frequency;
	private String how;
	private String otherInformation;
	private String overdose;
	private String precautions;
	private String specialDietary;
	private String storageConditions;
	private String why;
	private String groupName;
	/**
	 * genericMedication and genericMedicationId change independently: setGeneric does not update
	 * the id, and setGenericId does not clear the object. For that reason getDisplayName checks
	 * the object first.
	 */
	private Medication genericMedication;
	/**
	 * A value of 0 means no generic id; getDisplayName relies on this to decide whether to append
	 * genericMedicationName.
	 */
	private long genericMedicationId;
	private String prescription;
	/**
	 * These date stamps are kept exactly as the strings given; this class never parses or formats
	 * them.
	 */
	private String createdAt;
	private String updatedAt;
	private String ifIForget;
	private boolean isCombination;
	private String metaTitle;
	private String metaDescription;
	private String deletedAt;
	private String printClass;
	private String importFileName;
	private String lastUpdatedAt;
	private String lastDeletedAt;
	/**
	 * Only setGenericName writes this field, and no getter returns it. getDisplayName reads it
	 * when there is a nonzero id but no generic object.
	 */
	private String genericMedicationName;

    /**
     * These six fields, along with frequency above, are filled only by setters; neither
     * constructor touches them.
     */
    private String doctor;
    private String notes;
    private String date;
    private String amount;
    private String unit;
    private String method;

	/**
	 * Leaves every field null or 0 and isCombination false; callers fill in the rest through
	 * setters.
	 */
	public Medication() {

	}

	/**
	 * Sets only the id and name, which is enough for getDisplayName and sorting; every other field
	 * stays null or 0.
	 */
	public Medication(long id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * genericMedicationId and combination sit between importFileName and lastUpdatedAt in this
	 * long, mostly String argument list, so callers must pass arguments in exactly this order.
	 * Because most arguments are Strings, passing them in the wrong order still compiles.
	 */
	public Medication(long id, String name, String sideEffects, String how,
					  String otherInformation, String overdose, String precautions,
					  String specialDietary, String storageConditions, String why,
					  String groupName, String prescription, String createdAt,
					  String updatedAt, String ifIForget, String metaTitle,
					  String metaDescription, String deletedAt, String printClass,
					  String importFileName, long genericMedicationId, int combination,
					  String lastUpdatedAt, String lastDeletedAt) {

		this.id = id;
		this.name = name;
		this.sideEffects = sideEffects;
		this.how = how;
		this.otherInformation = otherInformation;
		this.overdose = overdose;
		this.precautions = precautions;
		this.specialDietary = specialDietary;
		this.storageConditions = storageConditions;
		this.why = why;
		this.groupName = groupName;
		this.genericMedicationId = genericMedicationId;
		this.prescription = prescription;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.ifIForget = ifIForget;
		// Any nonzero value counts as a combination, not only 1: 0 gives false, while 1 or -1 give
		// true.
		this.isCombination = combination == 0 ? false : true;
		this.metaTitle = metaTitle;
		this.metaDescription = metaDescription;
		this.deletedAt = deletedAt;
		this.printClass = printClass;
		this.importFileName = importFileName;
		this.lastUpdatedAt = lastUpdatedAt;
		this.lastDeletedAt = lastDeletedAt;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getDeletedAt() {
		return deletedAt;
	}

	public String getDisplayName() {
		// With a generic object set, a name of "Alpha" and a generic name of "beta" give "Alpha
		// (beta)".
		if (genericMedication != null) {
			return String.format("%s (%s)", name, genericMedication.name);
		} else if (genericMedicationId != 0) {
			return String.format("%s (%s)", name, genericMedicationName);
		}

		return name;
	}

	public Medication getGeneric() {
		return genericMedication;
	}

	public long getGenericId() {
		return genericMedicationId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getHow() {
		return how;
	}

	public long getId() {
		return id;
	}

	public String getIfIForget() {
		return ifIForget;
	}

	public String getImportFileName() {
		return importFileName;
	}

	public String getLastDeletedAt() {
		return lastDeletedAt;
	}

	public String getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public String getMetaDescription() {
		return metaDescription;
	}

	public String getMetaTitle() {
		return metaTitle;
	}

	public String getName() {
		return name;
	}

	public String getOtherInformation() {
		return otherInformation;
	}

	public String getOverdose() {
		return overdose;
	}

	public String getPrecautions() {
		return precautions;
	}

	public String getPrescription() {
		return prescription;
	}

	public String getPrintClass() {
		return printClass;
	}

	public String getSideEffects() {
		return sideEffects;
	}

	public String getSpecialDietary() {
		return specialDietary;
	}

	public String getStorageConditions() {
		return storageConditions;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public String getWhy() {
		return why;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setDeletedAt(String deletedAt) {
		this.deletedAt = deletedAt;
	}

	public void setGeneric(Medication generic) {
		this.genericMedication = generic;
	}

	public void setGenericId(long genericMedicationId) {
		this.genericMedicationId = genericMedicationId;
	}

	public void setGenericName(String genericMedicationName) {
		this.genericMedicationName = genericMedicationName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setHow(String how) {
		this.how = how;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setIfIForget(String ifIForget) {
		this.ifIForget = ifIForget;
	}

	public void setImportFileName(String importFileName) {
		this.importFileName = importFileName;
	}

	public void setLastDeletedAt(String lastDeletedAt) {
		this.lastDeletedAt = lastDeletedAt;
	}

	public void setLastUpdatedAt(String lastUpdatedAt) {
		this.lastUpdatedAt = lastUpdatedAt;
	}

	public void setMetaDescription(String metaDescription) {
		this.metaDescription = metaDescription;
	}

	public void setMetaTitle(String metaTitle) {
		this.metaTitle = metaTitle;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOtherInformation(String otherInformation) {
		this.otherInformation = otherInformation;
	}

	public void setOverdose(String overdose) {
		this.overdose = overdose;
	}

	public void setPrecautions(String precautions) {
		this.precautions = precautions;
	}

	public void setPrescription(String prescription) {
		this.prescription = prescription;
	}

	public void setPrintClass(String printClass) {
		this.printClass = printClass;
	}

	public void setSideEffects(String sideEffects) {
		this.sideEffects = sideEffects;
	}

	public void setSpecialDietary(String specialDietary) {
		this.specialDietary = specialDietary;
	}

	public void setStorageConditions(String storageConditions) {
		this.storageConditions = storageConditions;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setWhy(String why) {
		this.why = why;
	}

	@Override
	public String toString() {
		return this != null ? this.getName() : null;
	}

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

	@Override
	public int compareTo(Medication another) {
		// The comparison is case-sensitive, so "Zinc" sorts before "aspirin". A null name on
		// either side throws NullPointerException.
		return this.getName().compareTo(another.getName());
	}
}
