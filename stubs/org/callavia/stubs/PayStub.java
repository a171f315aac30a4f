// Stand-in for the platform's billing bridge (billing can't be had here); the README names it.
package org.callavia.stubs;

import com.evdevel.gdx.core.interfaces.BridgeListener;

/**
 * It keeps the pay code it was asked for and answers unpaid: it never calls payBack.
 * Only a test's own call of the kept payBack makes a purchase paid.
 */
public class PayStub implements BridgeListener {
	public String consumecode;
	public PayBack payBack;

	@Override
	public void pay(String consumecode, PayBack payBack) {
		this.consumecode = consumecode;
		this.payBack = payBack;
		System.out.println("pay " + consumecode + ": unpaid (billing stand-in)");
	}
}
