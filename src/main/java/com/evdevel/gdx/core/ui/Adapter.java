/*
 * Append-only item list plus a per-index view factory; ListView reads getCount, then asks getView
 * for each index from 0 to count-1.
 */
package com.evdevel.gdx.core.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表的数据和每一行的视图
 */
public abstract class Adapter<T> {
	private final List<T> items = new ArrayList<T>();

	public void addItem(T item) {
		items.add(item);
	}

	public T getItem(int position) {
		return items.get(position);
	}

	public int getCount() {
		return items.size();
	}

	public abstract Actor getView(int position);
}
