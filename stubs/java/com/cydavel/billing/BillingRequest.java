// Stand-in for the carrier (China Mobile) billing SDK's order request: the channel, the book and
// chapter to charge for (and for VIP chapters the fee code and its description) and the billing
// type.
package com.cydavel.billing;

public class BillingRequest {
    public enum BillingType {
        PAY_TYPE_ONE
    }

    private final String channel;
    private final String bookId;
    private final String chapterId;
    private final String feeCode;
    private final String feeDescription;
    private final BillingType type;

    public BillingRequest(String channel, String bookId, String chapterId, BillingType type) {
        this(channel, bookId, chapterId, null, null, type);
    }

    public BillingRequest(String channel, String bookId, String chapterId, String feeCode,
            String feeDescription, BillingType type) {
        this.channel = channel;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.feeCode = feeCode;
        this.feeDescription = feeDescription;
        this.type = type;
    }
}
