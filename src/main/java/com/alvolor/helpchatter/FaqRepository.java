package com.alvolor.helpchatter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The FAQ list the server sent, and the search query (already lowercased by the FAQ screen).
 */
public class FaqRepository {
    public final List<FaqItem> faqs = new ArrayList<>();
    public String searchQuery = "";

    private static class SingletonHolder {
        private static final FaqRepository instance = new FaqRepository();
    }

    public static FaqRepository getInstance() {
        return SingletonHolder.instance;
    }

    public void addFaq(JSONObject faq) throws JSONException {
        faqs.add(new FaqItem(faq.getInt("id"), faq.getString("title"), faq.getString("url")));
    }

    /** The FAQs whose title contains the query, ignoring case. */
    public List<FaqItem> getFilteredFaqs() {
        List<FaqItem> filtered = new ArrayList<>();
        for (FaqItem faq : faqs) {
            if (faq.getTitle().toLowerCase().contains(searchQuery)) {
                filtered.add(faq);
            }
        }
        return filtered;
    }
}
