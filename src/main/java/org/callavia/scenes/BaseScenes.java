/*
 * Base group sized 1000 by 480. create centres a 300x60 title near the top at x = (1000-300)/2 =
 * 350 and y = 480-60-10 = 410; a title that is not a Drawable, null included, is skipped.
 */
package org.callavia.scenes;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * 场景基类：create()时在顶部放上标题图
 */
public abstract class BaseScenes extends Group {
	public static final float WIDTH = 1000, HEIGHT = 480;

	/** 标题图（Drawable） */
	public abstract Object setTitle();

	public void create() {
		setSize(WIDTH, HEIGHT);
		Object title = setTitle();
		if (title instanceof Drawable) {
			Image image = new Image((Drawable) title);
			image.setSize(300, 60);
			image.setPosition((WIDTH - image.getWidth()) / 2, HEIGHT - image.getHeight() - 10);
			addActor(image);
		}
	}
}
