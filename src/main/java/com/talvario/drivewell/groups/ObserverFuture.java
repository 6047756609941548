/*
 * Adapts an RxJava Observer callback into a blocking Future. getSimpleResultObserver creates a
 * one-shot latch and an Observer that stores the last onNext value, records any error, and
 * releases the latch on completion or error. get then waits on that latch and returns the value,
 * or throws the error wrapped in RuntimeException. The observer must be obtained before get is
 * called, otherwise get returns immediately with no value.
 */
package com.talvario.drivewell.groups;

import android.support.annotation.NonNull;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ObserverFuture<T> implements Future<T> {
    public static final String TAG = "ObserverFuture";
    T mValue = null;
    Throwable mError = null;
    Disposable mDisposable = null;
    CountDownLatch mInternal = null;

    private void setError(Throwable err) {
        mError = err;
    }

    private void setResult(T value) {
        mValue = value;
    }

    private T getResult() {
        if(mError != null) {
            throw new RuntimeException(mError);
        }

        return mValue;
    }

    public Observer<T> getSimpleResultObserver() {
        mInternal = new CountDownLatch(1);
        return new Observer<T>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                mDisposable = disposable;
            }

            @Override
            public void onNext(T result) {
                // Later values overwrite earlier ones, so after onNext(1) and onNext(2) get
                // returns 2.
                setResult(result);
            }

            @Override
            public void onError(Throwable e) {
                setError(e);
                mInternal.countDown();
            }

            @Override
            public void onComplete() {
                mInternal.countDown();
            }
        };
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if(mDisposable != null) {
            mDisposable.dispose();
            // Releasing the latch wakes a blocked get, which then returns whatever value was
            // stored, possibly null.
            CountDownLatch latch = mInternal;
            if (latch != null) {
                latch.countDown();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isCancelled() {
        return mDisposable != null && mDisposable.isDisposed();
    }

    @Override
    public boolean isDone() {
        // True once a value has arrived or get would no longer block (completion, error or cancel).
        CountDownLatch latch = mInternal;
        return mValue != null || latch == null || latch.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException {
        CountDownLatch latch = mInternal;
        if(latch != null) {
            latch.await();
            // Clearing the latch makes later get calls return at once with the stored result.
            mInternal = null;
        }

        return getResult();
    }

    @Override
    public T get(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
        CountDownLatch latch = mInternal;
        if(latch != null) {
            if(!latch.await(timeout, unit)) {
                // The timeout is recorded as the error, so this and every later get throws it
                // wrapped in RuntimeException.
                setError(new TimeoutException("Timeout"));
            }
            mInternal = null;
        }

        return getResult();
    }
}
