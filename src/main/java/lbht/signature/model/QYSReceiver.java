/*
 * Describes a message receiver by name, contact and contact type, with chained setters.
 */
package lbht.signature.model;

public class QYSReceiver {

	private String name;
    private String contact;
    private String contactType;

    /**
     * Leaves name null; use the three-argument constructor or setName when a name is needed. There
     * is no no-argument constructor, so every receiver starts with a contact and a type.
     */
    public QYSReceiver(String contact, String contactType) {
        this.contact = contact;
        this.contactType = contactType;
    }

    public QYSReceiver(String name, String contact, String contactType) {
        this.name = name;
        this.contact = contact;
        this.contactType = contactType;
    }

    public String getName() {
        return name;
    }
    public QYSReceiver setName(String name) {
        this.name = name;
        return this;
    }

    public String getContact() {
        return contact;
    }
    public QYSReceiver setContact(String contact) {
        this.contact = contact;
        return this;
    }
    public String getContactType() {
        return contactType;
    }
    /**
     * Sets the fixed type MOBILE; setContactTypeEMAIL sets EMAIL, and setContactType accepts any
     * string unchecked.
     */
    public QYSReceiver setContactTypeMobile() {
        this.contactType = "MOBILE";
        return this;
    }
    public QYSReceiver setContactTypeEMAIL() {
        this.contactType = "EMAIL";
        return this;
    }
    public QYSReceiver setContactType(String contactType) {
        this.contactType = contactType;
        return this;
    }

}
