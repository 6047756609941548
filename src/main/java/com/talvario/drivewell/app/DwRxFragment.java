/*
 * Extends the base fragment with RxJava background work, a loading indicator and acknowledgement
 * dialogs. backgroundResult runs a producer on the IO scheduler and passes its one result or error
 * to callbacks on the main thread; synchFamily does the same for family group sync through
 * GroupManager. Both store each subscription's Disposable in mDisposableSet, and onDestroyView
 * disposes them all, after which late errors are only logged. Group errors are turned into
 * localized title and body pairs for the error dialogs.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupException;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.util.RX;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.HashSet;

public class DwRxFragment  extends DwFragment {
    protected HashSet<Disposable> mDisposableSet = new HashSet<>();
    protected RX.Consumer<Throwable> mSynchErrorHandler;
    View mLoadingWidget = null;
    TextView mLoadingDesc = null;

    /**
     * Subclasses set these before onActivityCreated, where configureUI reads them once.
     */
    protected boolean mHasLoadingWidget = false;
    protected boolean mShowLoadingWidgetOnFirstDisplay = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI();
    }

    protected void configureUI() {
        // The views are looked up only when this is enabled, so showLoadingIndicator,
        // stopLoadingIndicator and setLoadingDialogTitle need mHasLoadingWidget true and a layout
        // that has both views.
        if (mHasLoadingWidget){
            mLoadingWidget = mFragmentView.findViewById(R.id.vw_loading_indicator);
            mLoadingDesc = mFragmentView.findViewById(R.id.txt_loading_desc);
            if (mShowLoadingWidgetOnFirstDisplay) {
                mLoadingWidget.setVisibility(View.VISIBLE);
            } else {
                mLoadingWidget.setVisibility(View.GONE);
            }
        }
    }


    protected void showLoadingIndicator() {
        mLoadingWidget.setVisibility(View.VISIBLE);
    }

    protected void stopLoadingIndicator() {
        mLoadingWidget.setVisibility(View.GONE);
    }

    protected void setLoadingDialogTitle(int resId) {
        mLoadingDesc.setText(resId);
    }


    public Pair<String, String> tryGetGroupExceptionDescription(Throwable t) {
        if (t instanceof GroupException) {
            GroupException ge = (GroupException)t;
            // Expired and over-limit codes get their own texts, and validation errors share the
            // invalid-code texts. Any other code, or a throwable that is not a GroupException,
            // yields null.
            switch (ge.getError().getCode()) {
                case INVITATION_CODE_EXPIRED:
                    return Pair.create(getString(R.string.family_error_title_INVITATION_CODE_EXPIRED), getString(R.string.family_error_desc_INVITATION_CODE_EXPIRED));

                case INVITATION_CODE_LIMIT_EXCEEDED:
                    return Pair.create(getString(R.string.family_error_title_INVITATION_CODE_LIMIT_EXCEEDED), getString(R.string.family_error_desc_INVITATION_CODE_LIMIT_EXCEEDED));

                case VALIDATION_ERROR:
                case INVALID_INVITATION_CODE:
                    return Pair.create(getString(R.string.family_error_title_INVALID_INVITATION_CODE), getString(R.string.family_error_desc_INVALID_INVITATION_CODE));
            }
        }
        return null;
    }


    protected void shortToast(String tag, String message) {
        mActivity.toast(tag, message, Toast.LENGTH_SHORT);
    }

    protected void longToast(String tag, String message) {
        mActivity.toast(tag, message, Toast.LENGTH_LONG);
    }

    protected void acknowledgeDialog(int title, int body, int btnText) {
        acknowledgeDialog(getString(title), getString(body), getString(btnText));
    }

    protected void acknowledgeDialog(int title, int body) {
        acknowledgeDialog(title, body, R.string.OK );
    }

    protected void acknowledgeDialog(String title, String body, String btnText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(body);
        builder.setPositiveButton(btnText,
                (dialog, which) -> dialog.dismiss()
        );

        builder.create().show();
    }

    protected void groupErrorAcknowledgeDialog(Throwable t) {
        Pair<String, String> pair = tryGetGroupExceptionDescription(t);
        // A null pair means there is no specific text, so the generic family error title and body
        // are used.
        if (pair != null) {
            errorAcknowledgeDialog(pair.first, pair.second, getString(R.string.family_dialog_error_acknowledge_button));
        } else {
            errorAcknowledgeDialog(getString(R.string.family_generic_error_dialog_title), getString(R.string.family_generic_error_dialog_body), getString(R.string.family_dialog_error_acknowledge_button));
        }
    }

    protected void errorAcknowledgeDialog(String title, String body, String btnText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(body);
        builder.setPositiveButton(btnText,
                (dialog, which) -> dialog.dismiss()
        );

        builder.create().show();
    }

    protected void errorAcknowledgeDialog(Throwable t, int body, int btnText) {
        // An UnknownHostException, the usual result of a failed DNS lookup while offline, gets the
        // no-network title. The body comes from the caller in both cases.
        int title = (t instanceof UnknownHostException) ? R.string.family_error_no_network: R.string.family_generic_error_dialog_title;
        errorAcknowledgeDialog(getString(title), getString(body), getString(btnText));
    }

    protected void errorAcknowledgeDialog(Throwable t, int body) {
        errorAcknowledgeDialog(t, body, R.string.OK);
    }

    protected void setDefaultSynchErrorHandler(RX.Consumer<Throwable> errorHandler) {
        mSynchErrorHandler = errorHandler;
    }

    protected <T extends Object> void backgroundResult(RX.Producer<T> worker, RX.Consumer<T> handler, RX.Consumer<Throwable> errorHandler) {
        Observer<T> gen = new Observer<T>() {
            Disposable _innerDisposable = null;
            @Override
            public void onSubscribe(Disposable d) {
                // The stored Disposable lets onNext and onError check whether the view was
                // destroyed or the result was already handled.
                mDisposableSet.add(_innerDisposable = d);
            }

            @Override
            public void onNext(T o) {
                // after we handler any error, ignore the event
                if (!_innerDisposable.isDisposed() ) {
                    try {
                        handler.accept(o);
                        // Disposing after the handler succeeds marks the request done, so any
                        // later error is only logged. If the handler throws, onError runs while
                        // the request is still undisposed, so the error handler sees that
                        // exception.
                        _innerDisposable.dispose();
                    } catch (Exception ex) {
                        onError(ex);
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                if (!_innerDisposable.isDisposed()){
                    try {
                        // Unlike synchFamily, there is no fallback to mSynchErrorHandler: with a
                        // null handler the error is only logged.
                        if (errorHandler != null) {
                            errorHandler.accept(t);
                        } else {
                            CLog.e(getClass().getName(), t.toString(), t);
                        }
                    } catch (Exception ex) {
                        CLog.e(getClass().getName(), t.toString(), t);
                    }
                } else {
                    CLog.e(getClass().getName(), t.toString(), t);
                }
            }

            @Override
            public void onComplete() {

            }
        };


        ObservableOnSubscribe<T> src = new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {

                try {
                    // Runs on an IO thread. Disposal is checked before emitting, so nothing
                    // reaches an observer that is gone. onComplete is never emitted here, so the
                    // observer's empty onComplete is never reached.
                    T result = worker.get();

                    if (!emitter.isDisposed()) {
                        emitter.onNext(result);
                    }
                } catch (Exception ex) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(ex);
                    }
                }
            }
        };

        // subscribeOn moves worker.get onto the IO pool, and observeOn delivers onNext and onError
        // on the main thread, where views can be touched.
        Observable.create(src).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(gen);

    }

    // just one error handler shared with all synch requests
    protected void synchFamily(RX.Consumer<GroupManager> handler) {
        synchFamily(handler, mSynchErrorHandler);
    }

    protected void synchFamily(RX.Consumer<GroupManager> handler, RX.Consumer<Throwable> errorHandler) {
        Observer<GroupManager> gen = new Observer<GroupManager>() {
            Disposable _innerDisposable = null;
            @Override
            public void onSubscribe(Disposable d) {
                mDisposableSet.add(_innerDisposable = d);
            }

            @Override
            public void onNext(GroupManager o) {
                // after we handler any error, ignore the event
                if (!_innerDisposable.isDisposed() ) {
                    try {
                        handler.accept(o);
                    } catch (Exception ex) {
                        onError(ex);
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                if (!_innerDisposable.isDisposed() ){
                    try {
                        // Fallback order is the given handler, then the fragment-wide default,
                        // then the log.
                        if (errorHandler != null) {
                            errorHandler.accept(t);
                        } else if (mSynchErrorHandler != null){
                            mSynchErrorHandler.accept(t);
                        } else {
                            CLog.e(getClass().getName(), t.toString(), t);
                        }
                    } catch (Exception ex) {
                        CLog.e(getClass().getName(), t.toString(), t);
                    }
                } else {
                    CLog.e(getClass().getName(), t.toString(), t);
                }
            }

            @Override
            public void onComplete() {

            }
        };

        GroupManager.get().synch( GroupManager.SynchType.FAMILY, gen);

    }

    @Override
    public void onDestroyView() {

        // Disposing before super keeps pending callbacks from touching the views being torn down.
        // Clearing the set lets a re-created view start with it empty.
        for (Disposable disposable: mDisposableSet){
            disposable.dispose();
        }
        mDisposableSet.clear();

        super.onDestroyView();
    }
}
