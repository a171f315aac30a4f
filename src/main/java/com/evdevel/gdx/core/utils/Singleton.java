/*
 * Holder created lazily that parses shop.json from the classpath into Shop objects on the first
 * request and returns that same list on every later call.
 */
package com.evdevel.gdx.core.utils;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.callavia.scenes.localdata.Shop;

/**
 * 本地数据：商城条目读自shop.json
 */
public class Singleton {
	private static Singleton singleton;
	private List<Shop> shopList;

	public static synchronized Singleton getIntance() {
		if (singleton == null) {
			singleton = new Singleton();
		}
		return singleton;
	}

	public synchronized List<Shop> getShopList() {
		// The list is assigned before parsing, so a failure keeps the entries read so far and is
		// never retried; a missing resource throws inside the try and is only printed.
		if (shopList == null) {
			shopList = new ArrayList<Shop>();
			try (InputStream in = Singleton.class.getResourceAsStream("/shop.json")) {
				JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					shopList.add(new Shop(o.getString("id"), o.getString("name"), o.getString("desc"), o.getInt("hcoin")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return shopList;
	}
}
