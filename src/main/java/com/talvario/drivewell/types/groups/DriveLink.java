/*
 * Holds a link to one drive, read from JSON as an id and a pair of URLs, and fetches the linked
 * Drive on demand. pullDriveData starts at most one background fetch through GroupManager and
 * queues the result. getDrive and onDriveAvailable read that result with peek, so the drive stays
 * cached for later callers. The mDriveData queue also serves as the monitor that guards
 * mInProcessP and wakes waiting observers when a fetch ends.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import java.lang.reflect.Type;
import java.util.concurrent.LinkedBlockingQueue;

public class DriveLink implements SerializableToJSON {
    public static final String TAG = "DriveLink";

    public static Type SERIALIZABLE_TYPE = new TypeToken<DriveLink>(){}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<DriveLink>>(){}.getType();

    /**
     * True while a fetch is running. It is read and written only while the mDriveData monitor is
     * held.
     */
    boolean mInProcessP = false;
    /**
     * Items here are peeked, never taken, and pullDriveData starts a fetch only while the queue is
     * empty and no fetch runs, so it holds at most one drive.
     */
    LinkedBlockingQueue<Drive> mDriveData = new LinkedBlockingQueue<>();
    Object mTakeSynch = new Object();

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }
    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }
    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this,getClass());
    }

    @SerializedName("id") public final String id = null;
    @SerializedName("_links") public final Link links = null;

    public static class Link {
        @SerializedName("detail") public String detail;
        @SerializedName("self") public String self;
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}", this.detail, this.self);
        }
    }

    public String toString() {
        return String.format("{id = '%s', _links = %s}", this.id, this.links);
    }

    /**
     *
     * @return url for GET for associated Drive Data.
     */
    public String getLinkedDriveUrl() {
        // Prefers detail over self. With detail null and self set, self is returned; with no links
        // object, or with neither URL set, the result is null.
        if (links != null) {
            if (links.detail != null) {
                return links.detail;
            }
            else if (links.self != null) {
                return links.self;
            }
        }
        return null;
    }

    public boolean retrievingDriveData() {
        synchronized (mDriveData) {
            return mInProcessP;
        }
    }

    /**
     * Reads the size without the lock. LinkedBlockingQueue is thread-safe, so the result is a
     * snapshot that may change right after it is read.
     */
    public boolean driveAvailable() {
        return mDriveData.size() > 0;
    }

    public void pullDriveData() {
        synchronized (mDriveData) {
            // The check and the flag set happen under one lock, so two racing calls start only one
            // fetch. A call made while a drive is already queued does nothing.
            if ( !retrievingDriveData() && mDriveData.size() == 0) {
                mInProcessP = true;
                Runnable work = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on a GroupManager worker. getLinkedDriveUrl supplies detail or
                            // self, and the result is cast to Drive before that drive's geo pass
                            // is posted.
                            Drive driveData = (Drive) GroupManager.get().getLinkedGroupObject(getLinkedDriveUrl(),Drive.SERIALIZABLE_TYPE);
                            driveData.updateGeoLocation();
                            mDriveData.add(driveData);
                        }
                        catch (Exception e) {
                            CLog.e(TAG, "Errors retrieving drive data for: " + getLinkedDriveUrl(), e);
                        }
                        finally {
                            // The finally block clears the flag and wakes waiters whether the
                            // fetch succeeded or failed. A waiter that wakes to an empty queue
                            // then gets an error rather than waiting forever.
                            synchronized (mDriveData) {
                                mInProcessP = false;
                                mDriveData.notifyAll();
                            }
                        }
                    }
                };
                GroupManager.get().postWork(work);
            }
        }
    }
    /**
     * peek leaves the drive queued, so repeated calls return the same object. The result stays
     * null until a fetch has completed successfully.
     */
    public Drive getDrive() {
        if (driveAvailable()) {
            return mDriveData.peek();
        }
        return null;
    }
    /**
     * With a cached drive, the observer is notified at once on the calling thread. Otherwise the
     * wait below lasts while a fetch started by pullDriveData runs, and this method never starts
     * that fetch itself.
     */
    public void onDriveAvailable(Observer<Drive> observer) {
        if (driveAvailable()) {
            observer.onNext(mDriveData.peek());
            observer.onComplete();
        }
        else {
            Observable<Drive> driveObservable = Observable.create(new ObservableOnSubscribe<Drive>() {
                                                                             @Override
                                                                             public void subscribe(ObservableEmitter<Drive> emitter) throws Exception {
                                                                                 try {
                                                                                     // mTakeSynch lets one waiter read at a time. Each
                                                                                     // waiter waits while a fetch runs and peeks, so the
                                                                                     // drive stays queued for the next waiter and
                                                                                     // driveAvailable. Without a drive, the observer gets
                                                                                     // the error.
                                                                                     synchronized (mTakeSynch) {
                                                                                         synchronized (mDriveData) {
                                                                                             while (mInProcessP && mDriveData.isEmpty()) mDriveData.wait();
                                                                                         }
                                                                                         Drive temp = mDriveData.peek();
                                                                                         if (temp == null) throw new IllegalStateException("No drive data for " + getLinkedDriveUrl());
                                                                                         // Skips delivery when the subscriber has already
                                                                                         // disposed.
                                                                                         if (!emitter.isDisposed()) {
                                                                                             emitter.onNext(temp);
                                                                                             emitter.onComplete();
                                                                                         }
                                                                                     }
                                                                                 } catch (InterruptedException e) {
                                                                                 }
                                                                             }
                                                                         });
            // The blocking wait runs on the computation scheduler so the caller is not held, and
            // the result or the error is delivered on the Android main thread.
            driveObservable.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                         .subscribeOn(Schedulers.computation())
                         .subscribe(observer);
        }
    }

}
