/*
 * Builds a scene whose title is a drawable resource and whose body is a list view of shop entries
 * read from a shared singleton and fed in through an adapter.
 */
package org.callavia.scenes;

import com.evdevel.gdx.core.adapters.ChongZhiAdapter;
import com.evdevel.gdx.core.assets.ResFactory;
import com.evdevel.gdx.core.ui.ListView;
import com.evdevel.gdx.core.utils.Singleton;

import java.util.List;

import org.callavia.scenes.localdata.Shop;

public class ChongZhiScene extends BaseScenes {

	@Override
	public Object setTitle() {
		return ResFactory.getRes().getDrawable("chongzhi111");
	}

	@Override
	public void create() {
		super.create();		
		ListView listView =new ListView(800, 350);
		listView.setPosition(100, 50);
		List<Shop> shopList = Singleton.getIntance().getShopList();
		ChongZhiAdapter adapter = new ChongZhiAdapter();		
		System.out.println("shopList.size() = "+shopList.size());
		// The empty check keeps get(0) from throwing on an empty list.
		System.out.println("shopList 1 = "+(shopList.isEmpty() ? "" : shopList.get(0).getId()));
		// show the last 11 shop entries (or all of them if there are fewer)
		for(int i=Math.max(0, shopList.size()-11);i<shopList.size();i++){
			// With 15 entries the loop starts at index 4 and adds indices 4 to 14 in order.
			adapter.addItem(shopList.get(i));
		}
		
		listView.setAdapter(adapter);
		addActor(listView);
	}
}
