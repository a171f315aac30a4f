/*
 * Creates one holder lazily under a lock, for the current client, scene and payment bridge. send
 * forwards to the client, so client must be assigned before the first call.
 */
package com.evdevel.gdx.core;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.evdevel.gdx.core.interfaces.BridgeListener;
import com.evdevel.mina.client.BaseClient;

/**
 * 游戏的总管：连接服务器的客户端、正在显示的场景和支付桥
 */
public class Director {
	private static Director director;

	public BridgeListener bridgeListener;
	public BaseClient client;
	public Group scene;

	public static synchronized Director getIntance() {
		if (director == null) {
			director = new Director();
		}
		return director;
	}

	public boolean send(String doString, Object param) {
		return client.send(doString, param);
	}
}
