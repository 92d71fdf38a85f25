package kd.fi.cal.business.balance;

/** What makes cost records update the balance outside their own audit. */
public enum BalanceSourceEnum {
    FEE_ESTIMATE, FEE_ESTIMATE_CANCEL, FEE_DIVIDE_CANCEL
}
