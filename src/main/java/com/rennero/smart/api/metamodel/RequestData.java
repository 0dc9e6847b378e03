package com.rennero.smart.api.metamodel;

import java.util.List;
import java.util.Map;

/**
 * One record of a save request: the JSON object of the body (or one element of a JSON array) and, for an
 * update, the id of the URL.
 */
public class RequestData {

    public enum MODES {
        READ, CREATE, UPDATE
    }

    private final Resource resource;
    private final Map<String, Object> data;
    private final Object id;

    public RequestData(Resource resource, Map<String, Object> data, Object id) {
        this.resource = resource;
        this.data = data;
        this.id = id;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String key) {
        return data.get(key);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getList(String key) {
        // A value that is not a list fails here with ClassCastException; the elements are not
        // checked until they are used.
        return (List<Map<String, Object>>) data.get(key);
    }

    /**
     * The id of the record: that of the URL for an update (an Integer when it is a number), else the
     * value of the root segment's id attribute in the data.
     */
    public Object getId() {
        // An id from the URL wins over any id in the body.
        if (id != null) {
            return id;
        }
        // A resource without segments, or a root without idAttributeName, gives a null id.
        String idName = resource.getRootSegment() == null ? null : resource.getRootSegment().getIdAttributeName();
        return idName == null ? null : data.get(idName);
    }

    public Resource getResource() {
        return resource;
    }
}
