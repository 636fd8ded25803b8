// Stand-in for the platform: a property (field, entry or reference) of an entity or entry type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

public class DynamicProperty {
    private final DynamicObjectType owner;
    private final String name, type, ref, dflt;
    private DynamicObjectType itemType;

    DynamicProperty(DynamicObjectType owner, String name, String type, String ref, String dflt) {
        this.owner = owner;
        this.name = name;
        this.type = type;
        this.ref = ref;
        this.dflt = dflt;
        if ("entry".equals(type) || "mulbasedata".equals(type)) {
            itemType = new DynamicObjectType(name, name, this);
            itemType.add("id", "long", null, null);
            itemType.add("seq", "integer", null, null);
            if (ref != null) {
                itemType.add("fbasedataid", "basedata", ref, null);
            }
        }
    }

    public String getName() {
        return name;
    }

    /** text, boolean, integer, decimal, date, combo, basedata, mulbasedata, entry, long. */
    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return ref;
    }

    public String getDefault() {
        return dflt;
    }

    public DynamicObjectType getOwner() {
        return owner;
    }

    /** Row type of an entry or of a multi reference. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isRef() {
        return "basedata".equals(type);
    }

    /** The value of an unset property (entries are made by DynamicObject). */
    public Object empty() {
        switch (type) {
            case "boolean": return Boolean.FALSE;
            case "integer": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "long": return 0L;
            default: return null;
        }
    }
}
