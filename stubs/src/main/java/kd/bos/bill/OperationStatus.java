package kd.bos.bill;

/**
 * Stand-in for the platform: the status a form opens in.
 */
public enum OperationStatus {
    ADDNEW, EDIT
}
