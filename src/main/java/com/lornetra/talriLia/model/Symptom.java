/*
 * A symptom whose database ids and flags are fixed at construction, together with a mutable
 * answer. The answer starts as UNSURE until setAnswer records yes or no.
 */
package com.lornetra.talriLia.model;

/**
 * A symptom (chief complaint) from the content database, with the user's answer to it when it is
 * asked as a follow-up question.
 */
public class Symptom {

	/**
	 * Each answer carries its CLICKSTREAM_TEXT; for example, NO maps to "no".
	 */
	public static enum ANSWER {
		YES("yes"), NO("no"), UNSURE("unsure");

		public final String CLICKSTREAM_TEXT;

		ANSWER(String clickstreamText) {
			this.CLICKSTREAM_TEXT = clickstreamText;
		}
	}

	private int id;
	private String name;
	private int ccId;
	private int ccNameId;
	private boolean lifeThreatening;
	private boolean mspEnabled;
	private int reasonCode;
	/**
	 * Because this defaults to UNSURE, a symptom that was never asked still has an answer, unless
	 * setAnswer is passed null.
	 */
	private ANSWER answer = ANSWER.UNSURE;

	public Symptom(int id, String name, int ccId, int ccNameId, boolean lifeThreatening,
			boolean mspEnabled, int reasonCode) {
		this.id = id;
		this.name = name;
		this.ccId = ccId;
		this.ccNameId = ccNameId;
		this.lifeThreatening = lifeThreatening;
		this.mspEnabled = mspEnabled;
		this.reasonCode = reasonCode;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCcid() {
		return ccId;
	}

	public int getCcnid() {
		return ccNameId;
	}

	public boolean isLifeThreatening() {
		return lifeThreatening;
	}

	public boolean isMspEnabled() {
		return mspEnabled;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public ANSWER getAnswer() {
		return answer;
	}

	public void setAnswer(ANSWER answer) {
		this.answer = answer;
	}

	/**
	 * Gives the name, so lists show it.
	 */
	@Override
	public String toString() {
		return name;
	}
}
