// Stand-in for the support library's LocalBroadcastManager: one registry per process that matches
// each intent against the registered IntentFilters and delivers it on the main thread. The code sends
// with a(Intent), which the served class lacks.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager
{
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    LocalBroadcastManager(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static synchronized LocalBroadcastManager getInstance(Context context)
    {
        // One registry per application, as Android has one per process.
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new c(context);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver)
    {
        for (int i = receivers.size() - 1; i >= 0; i--)
        {
            if (receivers.get(i) == receiver)
            {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    public boolean sendBroadcast(final Intent intent)
    {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (this)
        {
            for (int i = 0; i < receivers.size(); i++)
            {
                if (filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
                    matched.add(receivers.get(i));
            }
        }
        if (matched.isEmpty())
            return false;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (BroadcastReceiver receiver : matched)
                {
                    boolean registered;
                    synchronized (LocalBroadcastManager.this)
                    {
                        registered = receivers.contains(receiver);
                    }
                    if (registered)
                        receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }

    public boolean a(Intent intent)
    {
        return sendBroadcast(intent);
    }
}
