/*
 * Takes one metrics sample for the agent process: CPU share and resident memory from a ps aux
 * listing of the given pid, and an event total and per-second rate from the JSON status file the
 * agent maintains. getMetrics runs the four readers in order, and most failures inside them yield
 * 0 instead of an exception. A new helper is built for each sample, but the per-log count maps and
 * the last status text are static, so every sample in the JVM shares them. A sample takes at least
 * three seconds because of the wait inside getEventSpeed.
 */
package com.cloud.dc.node.remotelinux;

import com.cloud.dc.node.log.Metrics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class LinuxAgentNodeMetricsHelper {

    String pid = "";
    String linuxMachineStatusFile = "";
    /**
     * Keys are machine name, underscore, log name. getEventSpeed replaces the old map with the one
     * it has just filled, and both maps are shared by every helper instance.
     */
    static Map<String, Double> oldMachineLogCount = new HashMap<>();
    static Map<String, Double> newMachineLogCount = new HashMap<>();
    static String status;

    public LinuxAgentNodeMetricsHelper(String pid, String linuxMachineStatusFile) {
        this.pid = pid;
        this.linuxMachineStatusFile = linuxMachineStatusFile;
    }

    /**
     * getEventTotal can retry for about 600 ms, and getEventSpeed blocks for at least three
     * seconds.
     */
    public Metrics getMetrics() {
        LinuxAgentNodeMetrics lam = new LinuxAgentNodeMetrics();
        lam.setTimestamp(System.currentTimeMillis());
        lam.setCpuUsage(getCpuUsage());
        lam.setMemUsed(getMemUsed());
        lam.setEventTotal(getEventTotal());
        lam.setEventSpeed(getEventSpeed());
        return lam;
    }

    /**
     * ps aux columns are USER, PID, %CPU, %MEM, VSZ, RSS, and then TTY, STAT, START and TIME,
     * which hold the first colon.
     */
    private double getCpuUsage() {
        try {
            Runtime runtime = Runtime.getRuntime();
            Process exec = runtime.exec("/bin/ps aux");
            BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String result = "";
            while ((result = br.readLine()) != null) {
                // Only the line whose PID field is this pid, so digits elsewhere never match.
                if (result.split("\\s+")[1].equals(pid)) {
                    sb.append(result);
                }
            }
            br.close();
            exec.destroy();
            // Trace: "root 1234 12.5 0.3 ..." with pid 1234 gives the text after " 1234 " up to
            // the first colon; its first token is "12.5", returned as 0.125. With no matching line
            // substringsBetween gives null, and the catch returns 0.0.
            String psInfo = StringUtils.substringsBetween(sb.toString(), " " + pid + " ", ":")[0].trim();
            return Double.parseDouble(psInfo.split("\\s+")[0]) / 100d;
        } catch (Exception e) {
            return 0.0;
        }
    }

    private long getMemUsed() {
        try {
            Runtime runtime = Runtime.getRuntime();
            Process exec = runtime.exec("/bin/ps aux");
            BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String result = "";
            while ((result = br.readLine()) != null) {
                // Only the line whose PID field is this pid, so digits elsewhere never match.
                if (result.split("\\s+")[1].equals(pid)) {
                    sb.append(result);
                }
            }
            br.close();
            exec.destroy();
            String psInfo = StringUtils.substringsBetween(sb.toString(), " " + pid + " ", ":")[0].trim();
            // Token 3 after the PID is RSS in KiB; for example 20480 becomes 20,971,520 bytes.
            return Long.parseLong(psInfo.split("\\s+")[3]) * 1024;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Searches the raw text instead of parsing the JSON and sums every log_count in the file.
     * While the sum is zero it rereads up to three times, 200 ms apart, so an empty object or
     * all-zero counts take about 600 ms and return 0. A failed read leaves status null, and
     * substringsBetween then returns null, so nothing is added.
     */
    private long getEventTotal() {
        boolean isContinue = false;
        long total = 0;
        int count = 0;
        while (!isContinue) {
            File file = new File(linuxMachineStatusFile);
            //为读取到所有机器由于读取和修改冲突导致返回的status为空字符串
            String status = null;
            try {
                status = FileUtils.readFileToString(file);
            } catch (IOException e1) {

            }
            // Each match is the text between log_count": and the next quote, with its last
            // character (the trailing comma) cut off before parsing as a JSON number.
            String[] logCounts = StringUtils.substringsBetween(status, "log_count\":", "\"");
            if(logCounts!=null){
                for (String logCount : logCounts) {
                    String trimmed = logCount.trim();
                    // Example: the text ` 42.0, ` between log_count": and the next quote trims to
                    // "42.0,", loses the comma to become "42.0", and adds 42; the cast to long
                    // drops any fraction.
                    total = total + (long) Double.parseDouble(StringUtils.substring(trimmed, 0, trimmed.length() - 1));
                }
            }

            if (total != 0) {
                break;
            }else{
                count++;

                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }

                if(count==3){
                    break;
                }
            }

        }

        return total;
    }

    /**
     * Expects {machine: {log_info: {log: {log_count: number}}}}. Gson maps numbers in a Map of
     * Object to Double, which is why the counts are cast to Double.
     */
    private long getEventSpeed() {
        try {
            File file = new File(linuxMachineStatusFile);
            //为读取到所有机器由于读取和修改冲突导致返回的status为空字符串
            try {
                status = FileUtils.readFileToString(file);
            } catch (IOException e1) {
                e1.printStackTrace();
                return 0;
            }
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            Gson gson = new Gson();
            Map<String, Object> machinesStatus = gson.fromJson(status, type);
            // An empty object parses to an empty map rather than null, so it passes this check and
            // leaves the old counts empty.
            if (machinesStatus == null) {
                return 0;
            }
            Set<String> machines = machinesStatus.keySet();
            for (String machine : machines) {
                Map<String, Object> machineStatus = (Map<String, Object>) machinesStatus.get(machine);
                Map<String, Object> machinelogs = (Map<String, Object>) machineStatus.get("log_info");
                Set<String> logs = machinelogs.keySet();
                for (String log : logs) {
                    Map<String, Object> logMap = (Map<String, Object>) machinelogs.get(log);
                    newMachineLogCount.put(machine + "_" + log, (Double) logMap.get("log_count"));
                }
            }

            // After the swap the old map holds this call's first reading, and the new map starts
            // empty for the second reading.
            oldMachineLogCount = newMachineLogCount;
            newMachineLogCount = new HashMap<>();
        } catch (JsonSyntaxException e) {
            return 0;
        }
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        try {
            boolean isConti = true;
            while (isConti) {
                File file = new File(linuxMachineStatusFile);
                //为读取到所有机器由于读取和修改冲突导致返回的status为空字符串
                try {
                    status = FileUtils.readFileToString(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Type type = new TypeToken<Map<String, Object>>() {
                }.getType();
                Gson gson = new Gson();
                Map<String, Object> machinesStatus = gson.fromJson(status, type);
                // Loops without delay until the file parses to a non-empty map, because the agent
                // may be rewriting it (an empty file parses to null); this spins for as long as the
                // file stays "{}".
                if(machinesStatus == null || machinesStatus.isEmpty()){
                    continue;
                }else{
                    break;
                }
            }


            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            Gson gson = new Gson();
            Map<String, Object> machinesStatus = gson.fromJson(status, type);
            Set<String> machines = machinesStatus.keySet();
            for (String machine : machines) {
                Map<String, Object> machineStatus = (Map<String, Object>) machinesStatus.get(machine);
                Map<String, Object> machinelogs = (Map<String, Object>) machineStatus.get("log_info");
                Set<String> logs = machinelogs.keySet();
                for (String log : logs) {
                    Map<String, Object> logMap = (Map<String, Object>) machinelogs.get(log);
                    // These entries stay in the static map after return; the next call's first
                    // reading is added on top of them before they become its old counts.
                    newMachineLogCount.put(machine + "_" + log, (Double) logMap.get("log_count"));
                }
            }


            Double count = 0.0;
            for (String newMachineLog : newMachineLogCount.keySet()) {

                Double oldValue = oldMachineLogCount.get(newMachineLog);
                Double newValue = newMachineLogCount.get(newMachineLog);
                if (oldValue == null) {
                    oldValue = 0.0;
                }
                // A log missing from the old counts counts from zero. Example: old {a_x: 100} and
                // new {a_x: 160, b_y: 30} give 60 + 30 = 90.
                count = count + (newValue - oldValue);
            }
            // Dividing by the three-second wait gives events per second, truncated: 90 becomes 30
            // and 100 becomes 33.
            return count.longValue()/3;
        } catch (JsonSyntaxException e) {
            return 0;
        }
    }
}
