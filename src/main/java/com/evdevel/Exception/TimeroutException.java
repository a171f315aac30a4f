/*
 * Checked exception that adds nothing to Exception except a fixed serial version id.
 */
package com.evdevel.Exception;

/**
 * 请求超时
 */
public class TimeroutException extends Exception {
	private static final long serialVersionUID = 1L;
}
