package com.quavalio.powerapp.dnddl214.exception;

@SuppressWarnings("serial")
public abstract class PowerAppException extends RuntimeException {
	public PowerAppException() {
		super();
	}

	/**
	 * @param message	파워앱 내부에서 사용하는 에러 메시지
	 */
	public PowerAppException(String message) {
		super(message);
	}
}
