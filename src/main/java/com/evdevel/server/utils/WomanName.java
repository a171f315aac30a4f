/*
 * Public, mutable instance array of eight fixed names; nothing here picks among them.
 */
package com.evdevel.server.utils;

/**
 * 女性角色的随机名字
 */
public class WomanName {
	public String[] woman = { "林婉儿", "苏小小", "柳如烟", "白素素", "李清照", "上官燕", "秦若兰", "叶灵儿" };
}
