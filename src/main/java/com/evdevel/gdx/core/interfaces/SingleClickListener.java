/*
 * Narrows libGDX ClickListener to one abstract onClick, which receives every clicked event with
 * its coordinates unchanged.
 */
package com.evdevel.gdx.core.interfaces;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * 点击监听：一次点击调用onClick
 */
public abstract class SingleClickListener extends ClickListener {

	@Override
	public void clicked(InputEvent event, float x, float y) {
		onClick(event, x, y);
	}

	public abstract void onClick(InputEvent event, float x, float y);
}
