package com.britedor.baseapplet.connection.systeminfo;

/**
 * Holder of memory figures kept as text, not numbers.
 */
public class MemoryInfo {
 
    /**
     * Fields start as empty strings, not null. Setters store whatever they get, null included, and
     * getters return it unchanged.
     */
    public String total_ram = "";
    public String used_ram = "";
    public String free_ram = "";
    public String path = "";

    public MemoryInfo(){}
    
    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the total_ram
     */
    public String getTotal_ram() {
        return total_ram;
    }

    /**
     * @param total_ram the total_ram to set
     */
    public void setTotal_ram(String total_ram) {
        this.total_ram = total_ram;
    }

    /**
     * @return the used_ram
     */
    public String getUsed_ram() {
        return used_ram;
    }

    /**
     * @param used_ram the used_ram to set
     */
    public void setUsed_ram(String used_ram) {
        this.used_ram = used_ram;
    }

    /**
     * @return the free_ram
     */
    public String getFree_ram() {
        return free_ram;
    }

    /**
     * @param free_ram the free_ram to set
     */
    public void setFree_ram(String free_ram) {
        this.free_ram = free_ram;
    }

}
