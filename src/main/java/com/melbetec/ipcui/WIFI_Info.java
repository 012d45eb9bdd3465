/*
 * Plain public-field record for one scanned access point: SSID, MAC address, authentication and
 * cipher settings, password, WEP options, connection status and signal value.
 */
package com.melbetec.ipcui;

/**
 * 描述扫描的配置信息
 * 
 */
public class WIFI_Info {

	/**
	 * ssid
	 */
	public String ssid;
	public String mac_addr;
	/**
	 * auth_flag标识使用何种鉴权方式
	 */
	public int auth_flag;
	public int auth_type;
	/**
	 * group_auth_type分组模式
	 */
	public int group_auth_type;
	/**
	 * password为鉴权所需的密码
	 */
	public String password;
	/**
	 * pairwise_type鉴权类型。
	 */
	public int pairwise_type;
	/**
	 * status为此AP的连接状态
	 */
	public int status;
	// wep信息
	/**
	 * wep_key_format为WEP密码格式
	 */
	public int wep_key_format;
	/**
	 * wep_auth_type为WEP鉴权类型
	 */
	public int wep_auth_type;
	// 信号相关信息
	/**
	 * signal_value为此AP的信号值
	 */
	public int signal_value;
	
}
