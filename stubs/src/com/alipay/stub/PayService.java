/*
 * Stand-in for the online payment service (Alipay). The real service is billed and needs a merchant
 * account, so this one never takes money: every payment answers "not paid". Only a test may make
 * it answer "paid", through setAnswerPaidForTests. It is written from the needs of
 * com.dravodex.app.alipay.PayDemoActivity, not from any real SDK.
 */
package com.alipay.stub;

public final class PayService {

	private static volatile boolean answerPaidForTests = false;

	private PayService() {
	}

	/**
	 * Asks for the amount of the given order to be paid.
	 *
	 * @return whether it was paid: always false, unless a test has called
	 *         setAnswerPaidForTests(true)
	 */
	public static boolean pay(String ordernum, double amount) {
		return answerPaidForTests;
	}

	/**
	 * For tests only: makes every later pay() answer paid (true) or not paid (false, the default).
	 */
	public static void setAnswerPaidForTests(boolean paid) {
		answerPaidForTests = paid;
	}
}
