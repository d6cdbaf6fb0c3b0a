/*
 * Holds the server base address and a fixed pool of anonymous display names.
 */
package com.tallerix.app.utils;

/**
 * 常量
 */
public class Constants {

	/**
	 * 服务器地址：读取一次系统属性 weboth.host（如 http://127.0.0.1:8080），没有设置时用默认地址
	 */
	public static final String HOST = System.getProperty("weboth.host", "http://203.0.113.10");

	// 匿名用户的名字
	private static final String[] ANONYMITY_NAMES = { "路过的小熊", "害羞的兔子", "沉默的鲸鱼", "迷路的企鹅",
			"快乐的松鼠", "安静的猫头鹰", "倔强的蜗牛", "发呆的考拉", "爱笑的海豚", "神秘的狐狸" };

	/**
	 * 按编号取一个匿名名字，同一个编号总是同一个名字
	 */
	public static String getRandomAnonymityNames(int index) {
		// The remainder keeps the index in range and abs handles negatives; e.g. 13 and -13 both
		// map to slot 3.
		return ANONYMITY_NAMES[Math.abs(index % ANONYMITY_NAMES.length)];
	}
}
