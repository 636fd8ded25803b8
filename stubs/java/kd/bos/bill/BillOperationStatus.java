// Stand-in for the platform: a bill's edit status.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW
}
