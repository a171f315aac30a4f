package com.evdevel.gdx.core.layout;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * 把子元素排成一行的容器，可以有背景
 */
public class LinearGroup extends HorizontalGroup {
	private Drawable background;

	public LinearGroup(int space) {
		space(space);
		center();
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		if (background != null) {
			batch.setColor(getColor().r, getColor().g, getColor().b, getColor().a * parentAlpha);
			background.draw(batch, getX(), getY(), getWidth(), getHeight());
		}
		super.draw(batch, parentAlpha);
	}
}
