package com.norvavel.ule.api;

/**
 * http任务异常, thrown when a task cannot be built from its config
 */
public class httptaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public httptaskException(String message) {
		super(message);
	}
}
