/*
 * Scroll pane over a vertical group. setAdapter clears the rows and builds every view at once, so
 * later changes to the adapter appear only after calling it again.
 */
package com.evdevel.gdx.core.ui;

import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;

/**
 * 可滚动的列表，每一行是Adapter的视图
 */
public class ListView extends ScrollPane {
	private final VerticalGroup items = new VerticalGroup();

	public ListView(float width, float height) {
		super(null);
		setActor(items);
		setSize(width, height);
	}

	public void setAdapter(Adapter<?> adapter) {
		items.clearChildren();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.addActor(adapter.getView(i));
		}
	}
}
