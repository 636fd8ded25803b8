// Stand-in for the platform: the type of an entity or of an entry's rows, built from metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {
    private final String name;
    private final LocaleString displayName;
    private final DynamicProperty parent;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();

    public DynamicObjectType(String name, String displayName, DynamicProperty parent) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.parent = parent;
    }

    public DynamicProperty add(String name, String type, String ref, String dflt) {
        DynamicProperty p = new DynamicProperty(this, name, type, ref, dflt);
        props.put(name.toLowerCase(), p);
        return p;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The entry (or multi reference) property whose rows have this type; null for an entity. */
    public DynamicProperty getParent() {
        return parent;
    }

    /** Case-insensitive, as the platform's; null when undeclared. */
    public DynamicProperty getProperty(String name) {
        return props.get(name.toLowerCase());
    }

    public Collection<DynamicProperty> getProperties() {
        return props.values();
    }
}
