/*
 * Stand-in for WebMacro's org.webmacro.Context (WebMacro is served by no registry here): the
 * named values that a template reads as $name and that #set and #foreach write.
 */
package org.webmacro;

import java.util.HashMap;
import java.util.Map;

public class Context {

    private final Map<Object, Object> values = new HashMap<Object, Object>();

    public Object put(Object name, Object value) {
        return values.put(name, value);
    }

    /** the value of the name, null when it has none */
    public Object get(Object name) {
        return values.get(name);
    }
}
