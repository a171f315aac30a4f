/*
 * Static helpers for game formulas. Reward values come from app.properties, loaded once in the
 * static initializer. getDateFormat shares one formatter. modifyMoney updates resources through
 * the inherited call helper.
 */
package com.evdevel.server.utils;

import com.evdevel.server.services.BaseService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

public class Tools extends BaseService {
	
	public static Properties properties;
	public static SimpleDateFormat format;
	static {
		properties = new Properties();
		try {
			properties.load(Thread.currentThread().getContextClassLoader().getResourceAsStream("app.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		format = new SimpleDateFormat("yyyy-MM-dd");
	}
	
	/**
	 * 计算玩家缴纳的赋税
	 * @param lev 等级
	 * @param coeff 赋税系数
	 */
	public static int getTheTaxData(int lev, int coeff){
		if(lev < 1 || lev > 80) throw new IllegalArgumentException("等级必须是1到80的整数");
		// The tax grows once per ten levels: lev 10 gives ceil(1.0)=1 times coeff, lev 15 gives
		// ceil(1.5)=2 times coeff.
		return (int) (Math.ceil(lev / 10f) * coeff);
	}
	/**
	 * 获取在线时间达到指定时长后的奖励
	 * @param minutes 指定分钟数
	 */
	public static int getOnlineRewards(int minutes){
		// Reads a key such as "30minutes"; a missing key makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(properties.getProperty(minutes + "minutes"));
	}
	/**
	 * 根据玩家竞技场排名获取奖励
	 * @param rank 排名
	 */
	public static int getArenaRank(int rank){
		if(rank < 1) throw new IllegalArgumentException("排名必须大于0");
		//第一名
		String key;
		// Ranks map to bands: 1, 2 to 3, 4 to 10, 11 to 20 and 21 to 50, each read from its own
		// property key.
		if(rank == 1) {
			key = "rank_1";
		}else if(rank >= 2 && rank <= 3) {
			key = "rank_2_3";
		}else if(rank >= 4 && rank <= 10) {
			key = "rank_4_10";
		}else if(rank >= 11 && rank <= 20) {
			key = "rank_11_20";
		}else if(rank >= 21 && rank <= 50) {
			key = "rank_21_50";
		}else {
			// Ranks beyond 50 earn nothing and never touch the properties.
			return 0;
		}
		return Integer.parseInt(properties.getProperty(key));
	}
	/**
	 * 根据当前等级来计算升到下一级所需要的经验值
	 * @param curlev 当前等级
	 */
	public static int getNextLevExp(int curlev){
		if(curlev < 1 || curlev > 80) throw new IllegalArgumentException("等级必须是1-80的数");
		if(curlev == 80){
			// Level 80 is the cap, so -1 signals that there is no next level.
			return -1;
		}
		// Total experience at level n is floor(n^1.5*10)*10. Level 1 gives 100 and level 2 gives
		// floor(28.28)*10=280, so the step from 1 to 2 costs 180.
		int curExp = (int) (Math.floor(Math.pow(curlev, 1.5) * 10D) * 10D);
		int nextExp = (int) (Math.floor(Math.pow(curlev + 1, 1.5) * 10D) * 10D);
		return nextExp - curExp;
	}
	public static synchronized String getDateFormat(Date date){// format不能同时给多个线程用
		return format.format(date);
	}
	
	public static String initcap(String str) {  
		
		  if (str == null || "".equals(str))  
		   return null;  
		  
		  String initStr = str.substring(0, 1);  
		  
		  // Upper-cases the first character; null or empty input returns null.
		  return str.replaceFirst(initStr, initStr.toUpperCase());  
		  
		 }  
	public static String getName(int sex){
    	String[] strings;
    	// sex 1 picks a woman's name; any other value picks a man's name.
    	if(sex==1){
    		strings = new WomanName().woman;
    	}else{
    		strings = new ManName().man;
    	}
    	Random r = new Random();
		int i = r.nextInt(strings.length);
    	return strings[i];
    }
	
	/**
	 * 货币与资源的增减
	 * @param type  见 Constant：0 MCOIN，1 HCOIN，2 REPUTATION，3 HUNNENG，4 SHUIJING，5 POWER
	 * @param count
	 * @param id
	 */
	
	public static boolean modifyMoney(int type,int count,int id){
		boolean result = false;
		switch (type) {
		case Constant.MCOIN:
			// The condition mcoin+?>=0 makes the update touch no row when the balance would go
			// negative, so the result is false: a balance of 30 with count -50 fails. An unknown
			// type also returns false.
			result = Integer.valueOf(1).equals(call("update user set mcoin=mcoin+? where id=? and mcoin+?>=0", count, id, count));
			break;
		case Constant.HCOIN:
			result = Integer.valueOf(1).equals(call("update user set hcoin=hcoin+? where id=? and hcoin+?>=0", count, id, count));
			break;
		case Constant.REPUTATION:
			result = Integer.valueOf(1).equals(call("update user set reputation=reputation+? where id=? and reputation+?>=0", count, id, count));
			break;
		case Constant.HUNNENG:
			result = Integer.valueOf(1).equals(call("update user set hunneng=hunneng+? where id=? and hunneng+?>=0", count, id, count));
			break;
		case Constant.SHUIJING:
			result = Integer.valueOf(1).equals(call("update user set shuijing=shuijing+? where id=? and shuijing+?>=0", count, id, count));
			break;
		case Constant.POWER:
			result = Integer.valueOf(1).equals(call("update user set power=power+? where id=? and power+?>=0", count, id, count));
			break;
		default:
			break;
		}
		return result;
	}
	
	public static long setTime(long time, long timeChange) {
		// Returns the cooldown left in ms: with time 1000 ms ago and timeChange 5000 it gives
		// 4000, and once the elapsed time exceeds timeChange it gives 0.
		return (System.currentTimeMillis() - time > timeChange) ? 0 
			: (timeChange - (System.currentTimeMillis() - time));
	}
	
	public static boolean RandomNum(float num){
		boolean result = false;
		// rannum falls in [0, 100), so num works as a percentage: 30 succeeds about 30% of the
		// time, 100 or more always succeeds, and a negative num never does.
		float rannum = new Random().nextFloat()*100;
		if(rannum<=num){
			result=true;
		}
		return result;
	}
}
