/*
 * Runs one app-wide event bus: post stores each detection in a bounded history under a lock, then
 * delivers it to subscribers on the Android main thread. A second, legacy listener list receives
 * only events sent through postLegacyMirror, and those events skip the history. Snapshots copy the
 * history for readers.
 */
package com.valbeno.dronehunter.bus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DetectionBus {

    private static final DetectionBus INSTANCE = new DetectionBus();
    public static DetectionBus get(){return INSTANCE;}

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    // Слушатели legacy-зеркала (subscribeIncludingLegacy); их события не попадают в историю.
    private final CopyOnWriteArrayList<Listener> legacyListeners = new CopyOnWriteArrayList<>();
    private final LinkedList<BusDetection> history = new LinkedList<>();
    /**
     * Once 5000 events are held, each post drops the oldest one.
     */
    private final int historyCap = 5000;
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface Listener { void onDetection(BusDetection e); }

    public void post(BusDetection e) {
        synchronized(history){
            history.addLast(e);
            while(history.size()>historyCap) history.removeFirst();
        }
        // Delivery is queued, so a snapshot taken right after post already contains the event
        // before any listener has seen it.
        main.post(() -> {
            for(Listener l:listeners){
                // Exceptions from a listener are swallowed so that one failing subscriber cannot
                // stop delivery to the rest.
                try{l.onDetection(e);}catch(Throwable x){}
            }
        });
    }

    public void subscribe(Listener l){listeners.addIfAbsent(l);}
    /**
     * Removes the listener from both lists, so it also undoes subscribeIncludingLegacy.
     */
    public void unsubscribe(Listener l){listeners.remove(l);legacyListeners.remove(l);}

    /** Подписка на обычные события и на legacy-зеркало. */
    public void subscribeIncludingLegacy(Listener l){
        listeners.addIfAbsent(l);legacyListeners.addIfAbsent(l);
    }

    /** Рассылает событие только legacy-слушателям в главном потоке, в историю не пишет.
     * Можно вызывать с фоновых потоков. */
    public void postLegacyMirror(BusDetection e){
        if(e==null)return;
        main.post(()->{for(Listener l:legacyListeners)try{l.onDetection(e);}catch(Throwable x){}});
    }

    public List<BusDetection> snapshot(){
        synchronized(history){return Collections.unmodifiableList(new ArrayList<>(history));}
    }

    public List<BusDetection> snapshotByType(BusDetection.Type t){
        List<BusDetection> out = new ArrayList<>();
        synchronized(history){
            for(BusDetection e:history) if(e.getType()==t) out.add(e);
        }
        return out;
    }

    public void clear(){synchronized(history){history.clear();}}
}
