/*
 * Every instance carries a Type. Unknown is the only value, and the message-only constructor uses
 * it, so getType always returns Unknown.
 */
package com.lornetra.talriLia.common.util;

/**
 * An error of the app's own web-service calls, with the kind of failure it stands for.
 */
public class TalriliaException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Type {
		Unknown
	}

	private final Type mType;

	public TalriliaException(String message) {
		this(Type.Unknown, message);
	}

	public TalriliaException(Type type, String message) {
		super(message);
		mType = type;
	}

	public Type getType() {
		return mType;
	}
}
