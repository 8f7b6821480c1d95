package pay.model;

/**
 * Mutable holder for an invoice row: its title, hosted invoice url, id, status and created time in
 * seconds.
 */
public class PaymentDetails {
    public String title;
    public String url;
    public String reference;
    public String status;
    public long created;


    public PaymentDetails() {
        // default constructor
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreated(long created) {
        this.created = created;
    }

}
