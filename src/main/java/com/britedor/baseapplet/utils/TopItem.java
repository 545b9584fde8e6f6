/*
 * Mutable holder for one process row of top, filled through one setter per column. Only name and
 * cpu have getters, and both return null until they are set.
 */
package com.britedor.baseapplet.utils;

/**
 * One process row of top output, every column kept as text.
 */
public class TopItem {

    private String pid;
    private String pr;
    /**
     * Kept exactly as the column text, so a caller comparing usage must parse it first.
     */
    private String cpu;
    private String s;
    private String thr;
    private String vss;
    private String rss;
    private String pcy;
    private String uid;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setPr(String pr) {
        this.pr = pr;
    }

    public void setS(String s) {
        this.s = s;
    }

    public void setThr(String thr) {
        this.thr = thr;
    }

    public void setVss(String vss) {
        this.vss = vss;
    }

    public void setRss(String rss) {
        this.rss = rss;
    }

    public void setPcy(String pcy) {
        this.pcy = pcy;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
