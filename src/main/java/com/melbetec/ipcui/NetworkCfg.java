/*
 * Mutable settings record exchanged with the native calls; Network uses only dhcp_flag and the
 * five address strings.
 */
package com.melbetec.ipcui;

public class NetworkCfg {
	public int dhcp_flag;
    public String mask;
    public String gateway;
    public String dns1;
    public String dns2;
    public String ip;
    public int rtsp_port;
    public int web_port;
    public int video_port;
    public int upnp_flag;

}
