package com.britedor.baseapplet.connection.systeminfo;

/**
 * One network interface as Utils finds it. Every field stays null until set; a null MAC means the
 * interface has no hardware address.
 */
public class NetworkAdapter {

    private String mac;
    private String name;
    private String ip_address;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp_address() {
        return ip_address;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }
}
