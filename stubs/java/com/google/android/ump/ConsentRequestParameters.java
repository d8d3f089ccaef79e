// Stand-in for the consent SDK's (Google User Messaging Platform) request parameters, which can't
// be had here. The stand-in has no consent server to send them to, so they are only held.
package com.google.android.ump;

public class ConsentRequestParameters
{
    private final boolean tagForUnderAgeOfConsent;
    private final String consentSyncId;

    private ConsentRequestParameters(Builder builder)
    {
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
        consentSyncId = builder.consentSyncId;
    }

    public static class Builder
    {
        private boolean tagForUnderAgeOfConsent;
        private String consentSyncId;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent)
        {
            this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public Builder setConsentSyncId(String consentSyncId)
        {
            this.consentSyncId = consentSyncId;
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters(this);
        }
    }
}
