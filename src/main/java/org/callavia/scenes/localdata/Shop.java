/*
 * Immutable value holding an id, name, description and hcoin amount; Singleton builds one for each
 * element of shop.json.
 */
package org.callavia.scenes.localdata;

/**
 * 商城条目：hcoin是买到的钻石数，也按分显示价格
 */
public class Shop {
	private final String id;
	private final String name;
	private final String desc;
	private final int hcoin;

	public Shop(String id, String name, String desc, int hcoin) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.hcoin = hcoin;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public int getHcoin() {
		return hcoin;
	}
}
