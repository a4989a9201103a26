/*
 * An activity base class that reports its create, start, stop and destroy steps to registered
 * listeners. Each callback runs after the matching super call, so listeners see the activity once
 * the platform step is done. addListener skips a listener that is already registered.
 * LifecycleAdapter gives empty bodies, so a listener can override only the events it needs.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class MonitoredActivity extends Activity {

    public interface LifecycleListener 
    {

        void onActivityStarted(MonitoredActivity activity);
        void onActivityStopped(MonitoredActivity activity);
        void onActivityDestroyed(MonitoredActivity activity);
		void onActivityCreated(MonitoredActivity activity);
    }

    /**
     * Kept in registration order, which is also the order in which listeners are called.
     */
    private final ArrayList<LifecycleListener> listeners = new ArrayList<>();

    public void addListener(LifecycleListener listener) 
    {
        // Duplicates are found with equals, so the same listener is never called twice for one
        // event.
        if (listeners.contains(listener)) 
        {return;}

        listeners.add(listener);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(LifecycleListener listener) 
    {listeners.remove(listener);}

    @Override
    protected void onCreate(Bundle b) 
    {
        super.onCreate(b);
        
        // Listeners are called in the order they were added. Each loop runs over a copy, so a
        // listener may add or remove listeners, itself included, while it is called.
        for (LifecycleListener listener : new ArrayList<>(listeners)) 
        {listener.onActivityCreated(this);}
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        for (LifecycleListener listener : new ArrayList<>(listeners)) 
        {listener.onActivityDestroyed(this);}
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        
        for (LifecycleListener listener : new ArrayList<>(listeners)) 
        {listener.onActivityStarted(this);}
    }

    @Override
    protected void onStop() 
    {
        super.onStop();
        
        for (LifecycleListener listener : new ArrayList<>(listeners)) 
        {listener.onActivityStopped(this);}
    }

    /**
     * All four methods are empty, so subclasses override only the callbacks they use.
     */
    public static class LifecycleAdapter implements LifecycleListener 
    {

        @Override public void onActivityStarted(MonitoredActivity activity) {}
        @Override public void onActivityStopped(MonitoredActivity activity) {}
        @Override public void onActivityDestroyed(MonitoredActivity activity) {}
		@Override public void onActivityCreated(MonitoredActivity activity) {}
    }

}
