/*
 * Plain data holder for one connected account: live and test credentials, the business name and
 * logo shown on screens, the default currency and a vibrate flag. Every field is public and
 * mutable and nothing is validated, so callers read and write the fields directly.
 */
package pay.model;

/**
 * A connected Stripe account as PayPointDatabase stores it: one row of the paypoint_user table.
 */
public class StripeAccount {
    public String id;
    public String businessName;
    public String businessLogo;
    public String displayName;
    /**
     * The connect flow in AppTestBase fills only accessToken and stripePublishKey and leaves both
     * test-mode fields empty.
     */
    public String accessToken;
    public String testAccessToken;
    public String stripePublishKey;
    public String testStripePublishKey;
    public String defaultCurrency;
    public boolean notificationVibrate;

    public StripeAccount(String id, String businessName, String businessLogo, String displayName,
                         String accessToken, String testAccessToken, String stripePublishKey,
                         String testStripePublishKey, String defaultCurrency, boolean notificationVibrate) {
        this.id = id;
        this.businessName = businessName;
        this.businessLogo = businessLogo;
        this.displayName = displayName;
        this.accessToken = accessToken;
        this.testAccessToken = testAccessToken;
        this.stripePublishKey = stripePublishKey;
        this.testStripePublishKey = testStripePublishKey;
        this.defaultCurrency = defaultCurrency;
        this.notificationVibrate = notificationVibrate;
    }
}
