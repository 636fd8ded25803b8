/*
 * A plain bean for a QYS certification applicant: it holds a name, a contact and a contact type,
 * and its getters and setters neither check nor convert them.
 */
package lbht.signature.model;

/**
 * 契约锁用户（认证申请人）
 */
public class QYSUser {

    private String name;
    private String contact;
    private String contactType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }
}
