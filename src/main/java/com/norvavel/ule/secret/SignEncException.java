package com.norvavel.ule.secret;

/**
 * 问题扩展类
 * 
 * 
 */
public class SignEncException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable when the class changes.
	 */
	private static final long serialVersionUID = 8564389106566648956L;

	/**
	 * 构造器
	 */
	public SignEncException() {
	}

	/**
	 * 构造器
	 * 
	 * @param message
	 */
	public SignEncException(String message) {
		super(message);
	}

	/**
	 * 构造器
	 * 
	 * @param cause
	 */
	public SignEncException(Throwable cause) {
		super(cause);
	}
}
