/*
 * Builds one list row per Shop item: a background group holding an icon, the item's name, its
 * description, its price and a buy button, all drawn from ResFactory's shared skin and drawables.
 * Pressing buy turns the item id into a pay code and passes it to the bridge listener's pay call.
 * Only when that call reports back does it send onBuySuccess with the goods id to the Director.
 */
package com.evdevel.gdx.core.adapters;

import atg.taglib.json.util.JSONException;
import atg.taglib.json.util.JSONObject;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.evdevel.gdx.core.Director;
import com.evdevel.gdx.core.assets.ResFactory;
import com.evdevel.gdx.core.interfaces.BridgeListener;
import com.evdevel.gdx.core.interfaces.SingleClickListener;
import com.evdevel.gdx.core.layout.LinearGroup;
import com.evdevel.gdx.core.ui.Adapter;
import com.evdevel.gdx.core.utils.Tools;

import org.callavia.scenes.localdata.Shop;

public class ChongZhiAdapter extends Adapter<Shop>{
	
	@Override
	public Actor getView(int position) {
		// The row is built fresh on every call, and the final data reference is what the click
		// listener later reads the id from.
		final Shop data = getItem(position);
		LinearGroup contentView = new LinearGroup(0);
		contentView.setBackground(ResFactory.getRes().getDrawable("27"));
		contentView.setSize(800, 90);
		Image chongzhi = new Image(ResFactory.getRes().getDrawable("chongzhi"));
		contentView.addActor(chongzhi);
		Label name = new Label(data.getName(), ResFactory.getRes().getSkin());
		name.setSize(80, 100);
		name.setColor(Color.valueOf("c12f2f"));
		contentView.addActor(name);
		
		Label desc = new Label(data.getDesc(), ResFactory.getRes().getSkin());
		desc.setSize(150, 100);
		desc.setColor(Color.valueOf("c12f2f"));
		contentView.addActor(desc);
		String hcoin;
		// getHcoin is read as hundredths of the displayed unit. 1 and 10 are special-cased to keep
		// their decimals; every other value uses integer division, so 500 shows "5" and 250 shows
		// "2".
		if(data.getHcoin()==1){
			hcoin = "0.01";
		}else if(data.getHcoin()==10){
			hcoin = "0.1";
		}else{
			hcoin = (data.getHcoin() / 100)+"";
		}
		Label price = new Label("价格:"+hcoin+ "元", ResFactory.getRes().getSkin());
		price.setSize(250, 100);
		price.setColor(Color.valueOf("c12f2f"));
		contentView.addActor(price);
		
		TextButton buy = Tools.createTextButton("购买",ResFactory.getRes().getSkin());
		contentView.addActor(buy);
		buy.addListener(new SingleClickListener() {

			@Override
			public void onClick(InputEvent event, float x, float y) {
				// Drops the first two characters of the item id, so an id of "xx7" leaves "7".
				String id = data.getId().substring(2,data.getId().length());
				// Filled before pay is called, so the payBack closure sends a goods id that is
				// already stored.
				final JSONObject obj = new JSONObject();
				System.err.println("id  "+id);
				System.err.println("idString.length()  "+id.length());
				// pay code = app id + two-digit goods index
				String consumecode = (id.length() > 1?"<PAY_APP_ID>":"<PAY_APP_ID>0")+""+id;
				System.err.println("consumecode  "+consumecode);
				try {
					obj.put("goodsid", id+"");
					Director.getIntance().bridgeListener.pay(consumecode, new BridgeListener.PayBack() {

						@Override
						public void payBack() {
							Director.getIntance().send("onBuySuccess", obj);
						}

					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		return contentView;
	}

	

}
