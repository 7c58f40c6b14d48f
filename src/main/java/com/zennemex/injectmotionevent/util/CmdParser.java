package com.zennemex.injectmotionevent.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CmdParser {
    /**
     * Commands are separated by '#', and empty segments are skipped. Empty input returns null, not
     * an empty list. The list can hold nulls from parseCommand.
     */
    public static List<Map<String, Float>> parseCommands(String data) {
        List<Map<String, Float>> res = new ArrayList<>();
        if (TextUtils.isEmpty(data)) {
            res = null;
        } else {
            String[] cmds = data.split("#");
            if (cmds.length > 0) {
                for (int i = 0; i < cmds.length; i++) {
                    String cmd = cmds[i];
                    if (!TextUtils.isEmpty(cmd))
                        res.add(parseCommand(cmd));
                }
            }
        }
        return res;
    }

    /**
     * Fields are split on '^' as key:value. Fewer than four fields returns null. Bad fields are
     * skipped, so a map can have fewer than four entries. Order is kept; a repeated key keeps its
     * first position and its last value.
     */
    public static Map<String, Float> parseCommand(String data) {
        Map<String, Float> map = null;
        String[] fields = data.split("\\^");
        if (fields.length < 4) {
            Logger.logInfo("parseCmd lists.length < 4 " + fields.length);
            if (fields.length > 0) { for(String field : fields) Logger.logInfo(field);}
        } else {
            map = new LinkedHashMap<String, Float>();
            for (String field : fields) {
                // A field with extra colons, such as "a:1:2", gives three parts and is skipped.
                String[] pair = field.split(":");
                if (pair.length != 2){
                    Logger.logInfo("parseCmd twins != 2" );
                    continue;}
                if (TextUtils.isEmpty( pair[0]) || TextUtils.isEmpty(pair[1])) {
                    Logger.logInfo("parseCmd twins[0] [1] == null" );
                    continue;
                }
                Float value = null;
                try {
                    value = Float. parseFloat(pair[1]);
                } catch (Throwable e) {
                    Logger.logInfo( "parseCmd code parse to int error");
                    continue;
                }
                if(value == null){
                    Logger.logInfo("parseCmd code == null" );
                    continue;
                }
                map.put(pair[0], value);
            }
        }
        return map;
    }
}
