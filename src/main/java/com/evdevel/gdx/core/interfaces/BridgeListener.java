/*
 * pay takes a consume code plus a callback object for the implementation to invoke.
 */
package com.evdevel.gdx.core.interfaces;

/**
 * 与平台（支付等）之间的桥
 */
public interface BridgeListener {

	void pay(String consumecode, PayBack payBack);

	interface PayBack {
		/** 支付成功后回调 */
		void payBack();
	}
}
