package com.melbetec.ipcui;

/**
 * Email alarm settings. Each flag field counts as on when greater than zero.
 */
public class AlarmEmailCfg {
	public int flag; /*大于0打开邮件报警*/
	public int smtp_port; /*smtp端口*/
	public String smtp_server; /*邮件服务器地址*/
	public String receiver; /*接收邮件地址*/
	public String smpt_user; /*邮件用户名*/
	public String smpt_code; /*邮件密码*/
	public int safe_type; /*大于0是tls加密方式*/
	public int check_flag; /*大于0是修改标志*/
}
