/*
 * Ties three integer ids (id, ccid, did) to three integer flags (common, pediatric and lifeThreat)
 * in a plain mutable record.
 */
package com.lornetra.talriLia.model;

public class DifferentialDiagnosis {
	
	private int id;
	private int ccid;
	private int did;
	private int common;
	private int pediatric;
	private int lifeThreat;
	
	/**
	 * Leaves all six fields at Java's default of 0, unlike the three-argument constructor.
	 */
	public DifferentialDiagnosis() {	
		
	}
	
	public DifferentialDiagnosis (int id, int ccid, int did) {
		this.id = id;
		this.ccid = ccid;
		this.did = did;
		// Here the three flags start at -1 rather than 0, so a record built this way differs from
		// one built by the no-argument constructor.
		this.common = -1;
		this.pediatric = -1;
		this.lifeThreat = -1;
	}
	
	public DifferentialDiagnosis (int id, int ccid, int did, int common, int pediatric, int lifeThreat) {
		this.id = id;
		this.ccid = ccid;
		this.did = did;
		this.common = common;
		this.pediatric = pediatric;
		this.lifeThreat = lifeThreat;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCcid() {
		return ccid;
	}

	public void setCcid(int ccid) {
		this.ccid = ccid;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public int getCommon() {
		return common;
	}

	public void setCommon(int common) {
		this.common = common;
	}

	public int getPediatric() {
		return pediatric;
	}

	public void setPediatric(int pediatric) {
		this.pediatric = pediatric;
	}

	public int getLifeThreat() {
		return lifeThreat;
	}

	public void setLifeThreat(int lifeThreat) {
		this.lifeThreat = lifeThreat;
	}
}
