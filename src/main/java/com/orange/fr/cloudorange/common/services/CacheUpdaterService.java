/*
 * Service that wraps a CacheCommandHandler in the base messenger. It is not sticky and stops
 * itself when its clients unbind, which leads to BaseService.onDestroy ending its process.
 */
package com.orange.fr.cloudorange.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

public class CacheUpdaterService extends BaseService {

    protected Messenger messenger2 = null;

    @Override
    public Handler createHandler() {
        return createCacheUpdateHandler();
    }

    public CacheCommandHandler createCacheUpdateHandler(){
        return new CacheCommandHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public String getProcessName() {
        return "com.orange.fr.cloudorange:cacheUpdater";
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopSelf();
        return super.onUnbind(intent);
    }
}
