package com.britedor.baseapplet.utils;

import com.britedor.utils.BALog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Top {

    /**
     * Runs one pass of top and parses its non-blank lines, so the summary line is line 0 and the
     * process rows start at line 3 after the counters and the column header. Output TopParser
     * cannot read (no top, or another top's layout) is logged and gives a parser with an empty
     * system figure and no processes, whose getCpu returns null.
     */
    public static TopParser getTop() {
        List<String> lines = new ArrayList<>();
        try {
            Process process = new ProcessBuilder("top", "-n", "1").start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            BALog.WriteToLog("[Top] getTop - Exception: " + e.getLocalizedMessage());
        }

        TopParser parser = new TopParser(lines);
        try {
            parser.parse();
        } catch (Exception e) {
            BALog.WriteToLog("[Top] getTop - Output not parsed: " + e.getLocalizedMessage());
        }
        return parser;
    }
}
