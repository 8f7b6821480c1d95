/*
 * Plain mutable holder for one charge, filled through its public fields or its setters, which only
 * assign and do no checks or conversions. Getters exist only for the failure message, card digits,
 * payment intent id and refund flag.
 */
package pay.model;

/**
 * A charge as the transaction list shows it. failureMessage starts as an empty string and never as
 * null, while every other String field starts as null.
 */
public class UserProfile {
    public String chargeId;
    public String title;
    public String cardLast4;
    public String description;
    public String paymentIntentId;
    public String status;
    public String timeAgo;
    public String cardBrand;
    /**
     * created and cardBrand have no setters, so they are set through the public fields; created
     * stays 0 until then.
     */
    public long created;
    public boolean refunded;


    public String failureMessage = "";



    public UserProfile(){
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public String getCardLast4() {
        return cardLast4;
    }

    /**
     * Passing null replaces the empty-string default, so getFailureMessage can then return null.
     */
    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public void setCardLast4(String cardLast4) {
        this.cardLast4 = cardLast4;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimeAgo(String timeAgo) {
        this.timeAgo = timeAgo;
    }

    public String getPaymentIntentId() {
        return paymentIntentId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPaymentIntentId(String paymentIntentId) {
        this.paymentIntentId = paymentIntentId;
    }

    public boolean isRefunded() {
        return refunded;
    }

    public void setRefunded(boolean refunded) {
        this.refunded = refunded;
    }

}
