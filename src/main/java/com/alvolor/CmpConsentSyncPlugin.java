package com.alvolor;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentRequestParameters;
import com.unity3d.player.UnityPlayer;

public class CmpConsentSyncPlugin {
    public static void setConsentSyncIdentifier() {
        AppSetIdClient client = AppSet.getClient(UnityPlayer.currentActivity.getApplicationContext());
        Task<AppSetIdInfo> appSetInfo = client.getAppSetIdInfo();
        appSetInfo.addOnSuccessListener(info -> {
            String id = info.getId();
            new ConsentRequestParameters.Builder()
                    .setConsentSyncId(id)
                    .build();
            UnityPlayer.UnitySendMessage("HCFrameworkReceiver", "OnConsentSync", id);
        });
    }
}
