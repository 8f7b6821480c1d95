/*
 * RecyclerView adapter for the FAQ list, binding each question and rendering its answer from HTML.
 * setHtmlText replaces every link in an answer with a LinkSpan tied to this adapter, so link taps
 * are handled by LinkSpan using this adapter's activity. Holders are marked non-recyclable, so
 * each row keeps its own views. The arrow icon is chosen from the answer view's visibility at bind
 * time.
 */
package app.products;

import android.app.Activity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrira.R;

import pay.model.AccountRef;

import java.util.ArrayList;

/**
 * FAQ list. Each AccountRef holds a question and its HTML answer.
 */
public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Activity activity;
    public ArrayList<AccountRef> faqs = new ArrayList<>();

    public FaqAdapter(Activity activity, ArrayList<AccountRef> faqs) {
        this.activity = activity;
        this.faqs = faqs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_faqs, parent, false);

        RecyclerView.ViewHolder mViewHolder = new FaqViewHolder(mView);
        // With recycling turned off, a row's views, including the answer's visibility, are not
        // handed to another position.
        mViewHolder.setIsRecyclable(false);
        return mViewHolder;
    }

    /**
     * Parses the HTML and copies it into an editable builder. Each URLSpan is swapped for a
     * LinkSpan over the same start, end and flags. Removing the original span leaves only one
     * click handler on each link.
     */
    public void setHtmlText(TextView tv, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan clickable = new LinkSpan(this, span);
            strBuilder.setSpan(clickable, start, end, flags);
            strBuilder.removeSpan(span);
        }
        tv.setText(strBuilder);
        // Without LinkMovementMethod, taps on the spans would not reach LinkSpan.onClick.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final FaqViewHolder item = (FaqViewHolder) holder;
        try {

            item.question.setText(faqs.get(position).question);
            // The up arrow is shown when the answer is already visible, and the expand arrow
            // otherwise.
            if (item.answer.getVisibility() == View.VISIBLE) {
                item.arrow.setImageResource(R.drawable.baseline_keyboard_arrow_up_white);
            } else {
                item.arrow.setImageResource(R.drawable.baseline_expand_more_white);
            }

            setHtmlText(item.answer, faqs.get(position).answer);

        } catch (Exception ex) {
            // A failure while binding is only logged, so the row may show partial content.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return faqs.size();
    }

    public class FaqViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView arrow;
        public TextView answer;
        public TextView question;

        public FaqViewHolder(View itemView) {
            super(itemView);

            question = itemView.findViewById(R.id.tvQuestion);
            answer = itemView.findViewById(R.id.tvAnswer);
            LinearLayout detailView = itemView.findViewById(R.id.llDetailView);
            arrow = itemView.findViewById(R.id.ivArrow);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
