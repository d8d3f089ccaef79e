package com.alvolor;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

public class CmpConsentSyncPlugin {
    public static void setConsentSyncIdentifier() {
        AppSetIdClient client = AppSet.getClient(UnityPlayer.currentActivity.getApplicationContext());
        Task<AppSetIdInfo> appSetInfo = client.getAppSetIdInfo();
        appSetInfo.addOnSuccessListener(info -> {
            String id = info.getId();
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setConsentSyncId(id)
                    .build();
            UserMessagingPlatform.getConsentInformation(UnityPlayer.currentActivity)
                    .requestConsentInfoUpdate(UnityPlayer.currentActivity, params, () -> {}, formError -> {});
            UnityPlayer.UnitySendMessage("HCFrameworkReceiver", "OnConsentSync", id);
        });
    }
}
