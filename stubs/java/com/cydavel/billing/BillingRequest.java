// Stand-in for the carrier (China Mobile) billing SDK's order request: the channel, the book and
// chapter to charge for (and for VIP chapters the fee code and its description) and the billing
// type. No carrier billing is reachable here, so nothing reads them (see BillingManager).
package com.cydavel.billing;

public class BillingRequest {
    public enum BillingType {
        PAY_TYPE_ONE
    }

    public BillingRequest(String channel, String bookId, String chapterId, BillingType type) {
        this(channel, bookId, chapterId, null, null, type);
    }

    public BillingRequest(String channel, String bookId, String chapterId, String feeCode,
            String feeDescription, BillingType type) {
    }
}
