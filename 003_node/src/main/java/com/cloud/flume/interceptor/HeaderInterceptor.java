/*
 * Tags each Flume event with a "sourcetype" header. Builder.configure reads the "sourcetype"
 * string and parses "sourcetypemap" with Gson, build hands both to the private constructor, and
 * intercept applies them to each event. A configured "sourcetype" takes precedence, so the map is
 * used only when that option is absent. Both values are fixed once built, and the same event
 * objects come back with their headers changed.
 */
package com.cloud.flume.interceptor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.interceptor.Interceptor;

/**
 * Sets the "sourcetype" header: to the configured "sourcetype", or to the value that the JSON object
 * "sourcetypemap" gives for the event's "file" header. An event with no match passes unchanged.
 */
public class HeaderInterceptor implements Interceptor {
    private static final String HEADER = "sourcetype";
    private static final String FILE_HEADER = "file";

    private final String sourceType;
    private final Map<String, String> sourceTypeMap;

    private HeaderInterceptor(String sourceType, Map<String, String> sourceTypeMap) {
        this.sourceType = sourceType;
        this.sourceTypeMap = sourceTypeMap;
    }

    @Override
    public void initialize() {
    }

    @Override
    public Event intercept(Event event) {
        String value = sourceType;
        if (value == null && sourceTypeMap != null) {
            // Looks up the event's "file" header, as FileSource sets it, in the map; a name
            // missing from the map gives null. For example, with {"a.log": "apache"} a "b.log"
            // event gets no sourcetype.
            value = sourceTypeMap.get(event.getHeaders().get(FILE_HEADER));
        }
        // When no value was found nothing is put, so a "sourcetype" header the event already
        // carries is kept.
        if (value != null) {
            event.getHeaders().put(HEADER, value);
        }
        return event;
    }

    @Override
    public List<Event> intercept(List<Event> events) {
        // Each event is changed in place and the same list is returned, so no event is dropped or
        // replaced.
        for (Event event : events) {
            intercept(event);
        }
        return events;
    }

    @Override
    public void close() {
    }

    public static class Builder implements Interceptor.Builder {
        private String sourceType;
        private Map<String, String> sourceTypeMap;

        @Override
        public Interceptor build() {
            return new HeaderInterceptor(sourceType, sourceTypeMap);
        }

        @Override
        public void configure(Context context) {
            sourceType = context.getString("sourcetype");
            String mapping = context.getString("sourcetypemap");
            if (mapping != null) {
                // TypeToken keeps the generic type so Gson builds a Map<String, String>, and
                // malformed JSON makes configure throw. Without the option the map stays null, and
                // intercept skips the lookup.
                sourceTypeMap = new Gson().fromJson(mapping, new TypeToken<Map<String, String>>() {
                }.getType());
            }
        }
    }
}
