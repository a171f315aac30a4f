/*
 * Public, mutable instance array of eight fixed names; nothing here picks among them.
 */
package com.evdevel.server.utils;

/**
 * 男性角色的随机名字
 */
public class ManName {
	public String[] man = { "李逍遥", "张无忌", "萧十一", "杨过儿", "段天涯", "燕南天", "方世玉", "陆小凤" };
}
