/*
 * A RecyclerView adapter that shows one FAQ title per row from the list given to setFaqs. A tap
 * finds the row's item again in FaqRepository.faqs and passes that position to the listener. So
 * the index stays right even when a search shows only some of the FAQs.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The FAQ list's rows. A tap reports the FAQ's index in FaqRepository's full list, which
 * FaqContentActivity reads, whether or not a search filters the rows.
 */
public class FaqListAdapter extends RecyclerView.Adapter<FaqListAdapter.FaqHolder> {

    public interface OnFaqClickListener {
        void onFaqClick(int faqIndex);
    }

    public class FaqHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public FaqHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.text_faq_title);
        }
    }

    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 until setFaqs is called.
     */
    private List<FaqItem> faqs = new ArrayList<>();
    private OnFaqClickListener listener;

    public FaqListAdapter(Context context) {
        this.context = context;
    }

    public void setFaqs(List<FaqItem> faqs) {
        // Keeps the caller's list itself and signals no change, so the rows update only when the
        // adapter is notified.
        this.faqs = faqs;
    }

    public void setOnFaqClickListener(OnFaqClickListener listener) {
        this.listener = listener;
    }

    @Override
    public FaqHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FaqHolder(LayoutInflater.from(context).inflate(R.layout.item_faq, parent, false));
    }

    @Override
    public void onBindViewHolder(FaqHolder holder, int position) {
        FaqItem faq = faqs.get(position);
        holder.titleText.setText(faq.getTitle());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // indexOf matches the same object, because FaqItem has no equals; an item not in
                // the full list gives -1.
                listener.onFaqClick(FaqRepository.getInstance().faqs.indexOf(faq));
            }
        });
    }

    @Override
    public int getItemCount() {
        return faqs.size();
    }
}
