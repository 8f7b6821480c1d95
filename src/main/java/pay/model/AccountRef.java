package pay.model;

public class AccountRef {
    public String accountId; //Reference Id of accounts
    public String accountName;



    /**
     * The id argument is never stored; only the reference and the name are kept.
     */
    public AccountRef(int id, String reference, String aname){

        this.accountId = reference;
        this.accountName = aname;
    }
}
