/*
 * Builds a TextButton from a skin's default style, and nothing more.
 */
package com.evdevel.gdx.core.utils;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

public class Tools {

	public static TextButton createTextButton(String text, Skin skin) {
		return new TextButton(text, skin);
	}
}
