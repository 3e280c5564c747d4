/*
 * Carries one payload, its target channel names and a string ID between dispatchers and
 * subscribers. Each constructor funnels into init. Before that, a null payload is logged as a
 * warning and replaced with an empty string. When no ID is given, init builds one from a shared
 * counter and the current time while holding a class-wide lock.
 */
package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ISCMessage {
    static Config           config = Config.getGlobal();                       
    private static Logger   log = new Logger(ISCMessage.class.getName());
    
    List<String> targetChannels = new ArrayList<String>();
    Object data;
    String id;
        
    /**
     * Shared by every instance; it starts at the lowest long and is only read or advanced while
     * idLock is held, so two threads never draw the same counter value.
     */
    private static long      nextID = Long.MIN_VALUE;
    private static Object      idLock = new Object();
    
    public ISCMessage(List channels, Object data) {
        if (data == null) log.warn("Ignoring invalid message with null data");
        
        init(channels, data == null ? "" : data, null);
    }

    public ISCMessage(List channels, Object data, String id) {
        if (data == null) log.warn("Ignoring invalid message with null data");
        
        init(channels, data == null ? "" : data, id);
    }
    
    public ISCMessage(String channel, Object data) {
        this(channel, (data == null ? "" : data), null);
        if (data == null) log.warn("Ignoring invalid message with null data");
    }
    
    public ISCMessage(String channel, Object data, String id) {
        if (data == null) log.warn("Ignoring invalid message with null data");
        
        // The channel goes into this object's own list, which init then assigns back to the same
        // field.
        targetChannels.add(channel);
        
        init(targetChannels, data == null ? "" : data, id);
    }
    
    private void init(List channels, Object data, String id) {
        targetChannels = channels;
        this.data = data;
        if (id == null) {
            synchronized (idLock) {
                // The first ID drawn in a JVM is "-9223372036854775808_" followed by the
                // millisecond clock, so IDs from separate runs differ by their time suffix unless
                // drawn in the same millisecond.
                this.id = Long.toString(nextID++)+"_"+Long.valueOf(System.currentTimeMillis()).toString();
                // Wraps back to the lowest long once the counter reaches Long.MAX_VALUE, so that
                // value itself never appears in an ID.
                if (nextID == Long.MAX_VALUE) nextID = Long.MIN_VALUE;
            }
        }
        else {
            this.id = id;
        }
    }

    public List<String> getTargetChannels() {
        return targetChannels;
    }
    public void setTargetChannels(List<String> targetChannels) {
        this.targetChannels = targetChannels;
    }
    public Object getData() {
        return data;
    }
    public void setData(Object data) {
        this.data = data;
    }
    public String getID() {
        return id;
    }
    public void setID(String id) {
        this.id = id;
    }
}
