package pay.model;

public class AccountRef {
    public String question;
    public String answer;



    /**
     * The id argument is never stored; only the question and the answer are kept.
     */
    public AccountRef(int id, String question, String answer){

        this.question = question;
        this.answer = answer;
    }
}
