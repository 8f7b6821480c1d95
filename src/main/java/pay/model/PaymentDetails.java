package pay.model;

/**
 * Mutable holder for a payment; the amount is a whole count of cents held in a long.
 */
public class PaymentDetails {
    public String title;
    public String description;
    public String reference;
    public String status;
    public long amountCents;


    public PaymentDetails() {
        // default constructor
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAmountCents(long amountCents) {
        this.amountCents = amountCents;
    }

}
