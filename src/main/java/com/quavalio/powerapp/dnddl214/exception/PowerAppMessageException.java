package com.quavalio.powerapp.dnddl214.exception;

@SuppressWarnings("serial")
public class PowerAppMessageException extends PowerAppException {
	public PowerAppMessageException() {
		super();
	}

	/**
	 * @param message	파워앱 내부에서 사용하는 에러 메시지
	 */
	public PowerAppMessageException(String message) {
		super(message);
	}
}
