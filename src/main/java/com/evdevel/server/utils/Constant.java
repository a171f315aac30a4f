/*
 * Resource type codes for Tools.modifyMoney, plus success and failure codes.
 */
package com.evdevel.server.utils;

public class Constant {
	public final static int HCOIN=1;
	public final static int MCOIN=0;
	public final static int REPUTATION=2;
	public final static int HUNNENG=3;
	public final static int SHUIJING=4;
	public final static int POWER=5;
	
	public final static int SUCCESS=0;
	public final static int FAIL=1;
}
