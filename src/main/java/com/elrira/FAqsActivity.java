/*
 * Shows a fixed list of question-and-answer entries, written into the code, in a vertical
 * scrolling list, and the action bar's up arrow closes the screen. onCreate fills faqs with
 * AccountRef records, each built from a number, a question and an answer, then hands the list to
 * FaqAdapter and attaches it to the RecyclerView. onOptionsItemSelected acts only on the home item
 * and passes every item on to the superclass as well.
 */
package com.elrira;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.products.FaqAdapter;

import pay.model.AccountRef;

import java.util.ArrayList;

public class FAqsActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public FaqAdapter adapter;
    /**
     * Created empty with each activity instance and filled only in onCreate, so a recreated
     * activity builds a new list instead of adding duplicates to the old one.
     */
    public ArrayList<AccountRef> faqs=new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);
        recyclerView=findViewById(R.id.rvfaqs);
        // getSupportActionBar returns null when the theme provides no action bar, so these three
        // calls need a theme that has one.
        getSupportActionBar().setTitle(getString(R.string.faqs));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        faqs.add(new AccountRef(1,"Is TillTap a Stripe company?","No, we are not a Stripe company. We created TillTap to help small businesses do something simple: to be able to take credit cards as a payment method. TillTap is integrated with the Stripe API to help power your business transactions, reliably and securely."));
        faqs.add(new AccountRef(2,"What credit card types do you accept?","You can accept every card type that Stripe supports in your country, such as Visa, Mastercard and American Express."));
        faqs.add(new AccountRef(3,"When will I receive my money?","You can check the status of your payments at your <a href='https://dashboard.stripe.com/balance/overview'>Stripe Balances & Payouts dashboard.</a> <br /> <br />The timing of Stripe transfers depends on the status of your account, when you created it and how many charges you have collected. The first transfer may take up to 14 days to process, with subsequent transfers happening on a rolling 2 day basis.<br /><br />You can read more about <a href='https://stripe.com/docs/transfers'>Stripe Payouts here.</a>"));
        faqs.add(new AccountRef(4,"Which currencies do you support?","TillTap supports USD, AUD, CAD, NZD, SGD and MYR for now. We will look to support all currencies supported by Stripe in the near future.<br /> You can find out more information about whch <a href='https://stripe.com/docs/currencies'>currencies are supported on Stripe here.</a>"));
        faqs.add(new AccountRef(5,"How do I set up an account?","All you need to do is to download the app, create a Stripe account, and login. You\u2019ll be able to use the app in 3 steps. Having difficulty setting up an account? You can find more information on our set up page here."));
        faqs.add(new AccountRef(6,"How much will I be charged?","TillTap charges a 1% fee from every charge you make on the app. That\u2019s only $1 for every $100 you charge! This is in addition to the regular Stripe fees that apply based on your country of usage. You can find more <a href='https://support.stripe.com/questions/how-much-does-stripe-cost'>information on Stripe pricing for your country here.</a>"));
        faqs.add(new AccountRef(8,"Are there any other fees?","Nope. Nada. Nyet. Zilch. We don\u2019t take any other fees, only the 1% from your transaction. No other monthly fees, no other charges. We keep it simple for you."));
        faqs.add(new AccountRef(9,"How can I get more help?","You can visit our knowledge base for more information, or contact us on <a href='mailto:support@company.example'>support@company.example.</a><br /><br />For Stripe related help, the <a href='https://support.stripe.com/contact/email'>Stripe contact support channel is here.</a>"));
        faqs.add(new AccountRef(10,"How secure is my information with TillTap?","We don't keep any of your information on TillTap. Everything is hosted and managed by Stripe. We only use the API keys that connect TillTap to your Stripe account. If you delete the app, all your API keys are removed."));
        faqs.add(new AccountRef(11,"Is TillTap secure?","Yes we are - since\u00a0 we're built on top of the Stripe platform. Stripe has been audited by a PCI-certified auditor and is certified to <a href='http://www.visa.com/splisting/searchGrsp.do?companyNameCriteria=stripe'>PCI Service Provider Level 1.</a> This is the most stringent level of certification available in the payments industry. <a href='https://stripe.com/docs/security/stripe'>You can find more information here.</a>"));
        faqs.add(new AccountRef(12,"How do I delete my account?","All you need to do is to delete the app. If you\u2019d like, you can also de-authorize TillTap from your Stripe account."));
        // The adapter is created only after every entry has been added, so it receives the
        // complete list at once.
        adapter=new FaqAdapter(FAqsActivity.this,faqs);
        // The layout is vertical and not reversed, so position 0 is at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(FAqsActivity.this,RecyclerView.VERTICAL,false));
        recyclerView.setAdapter(adapter);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate arrives as android.R.id.home, and finish leaves this
        // screen. The superclass call below still runs for this item and for every other item.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
