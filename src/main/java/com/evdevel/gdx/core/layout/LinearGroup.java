/*
 * Places its children itself in layout and reports its current size as its preferred size, so the
 * caller must set that size; the optional background is drawn before the children.
 */
package com.evdevel.gdx.core.layout;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * 把子元素按各自的宽度从左到右排成一行（间隔space，竖直居中），可以有背景
 */
public class LinearGroup extends WidgetGroup {
	private final int space;
	private Drawable background;

	public LinearGroup(int space) {
		this.space = space;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	@Override
	public void layout() {
		// x runs left to right: with widths 50 and 30 and space 10, the children start at 0 and
		// 60; in a group 40 high, a child 20 high sits at y 10.
		float x = 0;
		for (Actor child : getChildren()) {
			child.setPosition(x, (getHeight() - child.getHeight()) / 2);
			x += child.getWidth() + space;
		}
	}

	@Override
	public float getPrefWidth() {
		return getWidth();
	}

	@Override
	public float getPrefHeight() {
		return getHeight();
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
