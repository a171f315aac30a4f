/*
 * Builds shared UI resources lazily: getDrawable wraps one white 64x64 texture made on first use,
 * and getSkin builds a default label style and text-button style from a FreeType font at an
 * absolute path. Both need a live libGDX graphics context, and getRes supplies the single
 * instance.
 */
package com.evdevel.gdx.core.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * 图片和皮肤。美术资源缺失：每张图都是空白占位图。字体取自系统的文泉驿微米黑（fonts-wqy-microhei）。
 */
public class ResFactory {
	public static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc";
	private static ResFactory res;
	private Texture blank;
	private Skin skin;

	public static synchronized ResFactory getRes() {
		if (res == null) {
			res = new ResFactory();
		}
		return res;
	}

	public Drawable getDrawable(String name) {
		// The name is ignored: every drawable wraps the same texture, and each call returns a new
		// drawable around it.
		if (blank == null) {
			Pixmap pixmap = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
			pixmap.setColor(Color.WHITE);
			pixmap.fill();
			blank = new Texture(pixmap);
			// The texture has already taken the pixels, so the pixmap can be freed at once.
			pixmap.dispose();
		}
		return new TextureRegionDrawable(new TextureRegion(blank));
	}

	public Skin getSkin() {
		if (skin == null) {
			// The generator is never disposed, because an incremental font renders new glyphs from
			// it later, as they are needed.
			FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.absolute(FONT));
			FreeTypeFontParameter parameter = new FreeTypeFontParameter();
			parameter.size = 15;
			parameter.incremental = true;// 用到哪个字生成哪个字
			parameter.packer = new PixmapPacker(1024, 1024, Pixmap.Format.RGBA8888, 1, false);
			BitmapFont font = generator.generateFont(parameter);
			skin = new Skin();
			skin.add("default", new LabelStyle(font, Color.WHITE));
			// Up and down both use the blank white drawable, so the text is black; Skin keys
			// styles by type, so both styles can be named default.
			TextButtonStyle button = new TextButtonStyle(getDrawable("button"), getDrawable("button"), null, font);
			button.fontColor = Color.BLACK;
			skin.add("default", button);
		}
		return skin;
	}
}
