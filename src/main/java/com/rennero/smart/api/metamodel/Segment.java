package com.rennero.smart.api.metamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A segment of a resource: a table and its attributes (YAML keys name, tableName, idAttributeName,
 * attributes). A child segment names its parent segment (parent, the root by default), whether it holds a
 * list (hasMany) and its attribute that holds the id of the parent record (foreignAttributeName).
 */
public class Segment {

    private String name;
    private String tableName;
    private String idAttributeName;
    private boolean hasMany;
    private String parent;
    private String foreignAttributeName;
    private List<Attribute> attributes = new ArrayList<>();

    /** The child segments, linked by the resource. */
    List<Segment> children = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIdAttributeName() {
        return idAttributeName;
    }

    public void setIdAttributeName(String idAttributeName) {
        this.idAttributeName = idAttributeName;
    }

    public boolean getHasMany() {
        return hasMany;
    }

    public void setHasMany(boolean hasMany) {
        this.hasMany = hasMany;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getForeignAttributeName() {
        return foreignAttributeName;
    }

    public void setForeignAttributeName(String foreignAttributeName) {
        this.foreignAttributeName = foreignAttributeName;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public Attribute getAttributeByName(String attributeName) {
        for (Attribute attribute : attributes) {
            // The first match wins, and names are compared case-sensitively.
            if (attribute.getName().equals(attributeName)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * The attributes of the given names, in their order.
     *
     * @param names         attribute names
     * @param ignoreUnknown true to leave out a name that is no attribute, false to reject it
     * @throws ModelDefinitionException a name is no attribute of this segment
     */
    public Attribute[] getAttributesByName(String[] names, boolean ignoreUnknown) throws ModelDefinitionException {
        List<Attribute> found = new ArrayList<>(names.length);
        for (String attributeName : names) {
            Attribute attribute = getAttributeByName(attributeName);
            if (attribute != null) {
                found.add(attribute);
            } else if (!ignoreUnknown) {
                throw new ModelDefinitionException("Attribute not found : " + attributeName + " in " + name);
            }
        }
        return found.toArray(new Attribute[found.size()]);
    }

    /**
     * Whether the name is that of a child segment of this segment.
     */
    public boolean isAssociationName(String segmentName) {
        for (Segment child : children) {
            if (child.getName().equals(segmentName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The names of the attributes a read shows: all when fields is null, else those named (the id attribute
     * always). A field may name a child segment or one of its attributes.
     *
     * @throws ModelDefinitionException a field names neither an attribute nor a child segment
     */
    public String[] getAttributeNamesToShow(String[] fields) throws ModelDefinitionException {
        Set<String> names = new LinkedHashSet<>();
        // Null or empty fields return every attribute in YAML order; the id is included only if it
        // is one of them.
        if (fields == null || fields.length == 0) {
            for (Attribute attribute : attributes) {
                names.add(attribute.getName());
            }
            return names.toArray(new String[names.size()]);
        }
        for (String field : fields) {
            if (getAttributeByName(field) != null) {
                names.add(field);
            } else if (!isAssociationName(field) && !isChildAttribute(field)) {
                throw new ModelDefinitionException("Attribute / Association not found for field : " + field);
            }
        }
        // The id is added even when not asked for. The LinkedHashSet keeps request order and drops
        // repeats, so a named id keeps its place.
        if (idAttributeName != null) {
            names.add(idAttributeName);
        }
        return names.toArray(new String[names.size()]);
    }

    private boolean isChildAttribute(String field) {
        for (Segment child : children) {
            if (child.getAttributeByName(field) != null) {
                return true;
            }
        }
        return false;
    }
}
