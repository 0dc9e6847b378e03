package com.rennero.smart.api.metamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A resource of the Smart API, loaded from its YAML file api/&lt;version&gt;/resources/&lt;id&gt;.yml. The first
 * segment is the root; every other segment is a child of the segment its parent key names (the root by default).
 * readHandler and saveHandler name the handler classes; saveQueries holds the named SQL of the handlers.
 */
public class Resource {

    private String id;
    private String name;
    private String status;
    private boolean returnEmptyRow;
    private String readHandler;
    private String saveHandler;
    private List<Segment> segments = new ArrayList<>();
    private Map<String, String> saveQueries = new HashMap<>();
    private boolean linked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean getReturnEmptyRow() {
        return returnEmptyRow;
    }

    public void setReturnEmptyRow(boolean returnEmptyRow) {
        this.returnEmptyRow = returnEmptyRow;
    }

    public String getReadHandler() {
        return readHandler;
    }

    public void setReadHandler(String readHandler) {
        this.readHandler = readHandler;
    }

    public String getSaveHandler() {
        return saveHandler;
    }

    public void setSaveHandler(String saveHandler) {
        this.saveHandler = saveHandler;
    }

    public Map<String, String> getSaveQueries() {
        return saveQueries;
    }

    public void setSaveQueries(Map<String, String> saveQueries) {
        this.saveQueries = saveQueries == null ? new HashMap<>() : saveQueries;
    }

    /**
     * The child segments of the root, as the handlers read them (the YAML list, less its first segment).
     */
    public List<Segment> getSegments() {
        // Only the root's direct children are returned; a segment whose parent key names another
        // segment is reached through that segment.
        return getSegments(null);
    }

    public void setSegments(List<Segment> segments) {
        this.segments = segments;
        // Clearing the flag makes the next lookup link the new list again.
        linked = false;
    }

    /**
     * Links each child segment to its parent, once the segments are loaded.
     */
    private synchronized void link() {
        if (linked) {
            return;
        }
        for (Segment segment : segments) {
            segment.children.clear();
        }
        // Starts at 1 because index 0 is the root, which has no parent.
        for (int i = 1; i < segments.size(); i++) {
            Segment child = segments.get(i);
            // A parent name that matches no segment leaves the child unlinked, so no read shows
            // it.
            Segment parent = child.getParent() == null ? segments.get(0) : findSegment(child.getParent());
            if (parent != null) {
                parent.children.add(child);
            }
        }
        linked = true;
    }

    public Segment getRootSegment() {
        link();
        return segments.isEmpty() ? null : segments.get(0);
    }

    public Segment getSegment(String segmentName) {
        link();
        return findSegment(segmentName);
    }

    private Segment findSegment(String segmentName) {
        for (Segment segment : segments) {
            if (segment.getName().equals(segmentName)) {
                return segment;
            }
        }
        return null;
    }

    /**
     * The child segments of the root that a read shows: all when fields is null, else those named in fields.
     */
    public List<Segment> getSegments(String[] fields) {
        Segment root = getRootSegment();
        List<Segment> children = new ArrayList<>();
        if (root == null) {
            return children;
        }
        List<String> names = fields == null ? null : Arrays.asList(fields);
        for (Segment child : root.children) {
            // A field that names an attribute rather than a segment matches no child and is passed
            // over here.
            if (names == null || names.contains(child.getName())) {
                children.add(child);
            }
        }
        return children;
    }
}
