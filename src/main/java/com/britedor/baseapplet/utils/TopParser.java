package com.britedor.baseapplet.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses lines of top output. The first line gives the system figure, and process rows start at
 * index 3.
 */
public class TopParser {

    public String system;
    private List<String> data;
    private List<TopItem> items;

    public TopParser(List<String> data) {

        this.data = data;

        items = new ArrayList<>();
        system = "";
    }

    public void parse() {
        String s = data.get(0);
        // Takes the fourth whitespace token with commas turned into spaces. Example: "User 5%,
        // System 3%, IOW 0%" gives "3% ". Throws if the line has fewer than four tokens or data is
        // empty.
        s = s.split("\\s+")[3];
        s = s.replace(',', ' ');
        system = s;

        for (int i = 3; i < data.size(); i++) {
            TopItem item = new TopItem();

            String[] subItems = data.get(i).split("\\s+");
            // Only the first columns are read, so a name containing spaces keeps only its first
            // word.
            if (subItems.length > 10) {
                // A leading space makes split return an empty first token, shifting every column
                // by one.
                if (subItems[0].equals("")) {
                    item.setPid(subItems[1]);
                    item.setPr(subItems[2]);
                    item.setCpu(subItems[3]);
                    item.setS(subItems[4]);
                    item.setThr(subItems[5]);
                    item.setVss(subItems[6]);
                    item.setRss(subItems[7]);
                    item.setPcy(subItems[8]);
                    item.setUid(subItems[9]);
                    item.setName(subItems[10]);
                } else {
                    item.setPid(subItems[0]);
                    item.setPr(subItems[1]);
                    item.setCpu(subItems[2]);
                    item.setS(subItems[3]);
                    item.setThr(subItems[4]);
                    item.setVss(subItems[5]);
                    item.setRss(subItems[6]);
                    item.setPcy(subItems[7]);
                    item.setUid(subItems[8]);
                    item.setName(subItems[9]);
                }
                this.items.add(item);
            } else if (subItems.length > 9 && subItems.length < 11) {
                item.setPid(subItems[0]);
                item.setPr(subItems[1]);
                item.setCpu(subItems[2]);
                item.setS(subItems[3]);
                item.setThr(subItems[4]);
                item.setVss(subItems[5]);
                item.setRss(subItems[6]);
                item.setPcy(subItems[7]);
                item.setUid(subItems[8]);
                item.setName(subItems[9]);
                this.items.add(item);
            } else if (subItems.length > 8 && subItems.length < 10) {
                item.setPid(subItems[0]);
                item.setCpu(subItems[1]);
                item.setS(subItems[2]);
                item.setThr(subItems[3]);
                item.setVss(subItems[4]);
                item.setRss(subItems[5]);
                item.setPcy(subItems[6]);
                item.setUid(subItems[7]);
                item.setName(subItems[8]);
                item.setPr("");
                this.items.add(item);
            } else {
                // Lines with eight or fewer tokens, such as blank lines, are skipped.
                Log.e("TopCommandParse", "Not parsed");
            }
        }
    }

    /**
     * Returns CPU for the first exact name match, or null if none matches or parse has not run.
     */
    public String getCpu(String processName) {
        for (TopItem item : items) {
            if (item.getName().equals(processName)) {
                return item.getCpu();
            }
        }
        return null;
    }
}
