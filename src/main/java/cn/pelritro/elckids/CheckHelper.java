/*
 * Checks for a newer app version and drives the update dialog and the download progress dialog.
 * create registers the instance on the default EventBus. checkNewVersion fetches version info on
 * an IO thread and compares the server's version code with the installed one; only a newer version
 * shows UpdateDialog, on the main thread. Accepting the update opens a ProgressDialog, which
 * DownloadEvent updates and an "install" String event closes. onDestroyed must be called to cancel
 * pending work, dismiss the dialog and unregister from the bus.
 */
package cn.pelritro.elckids;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import cn.pelritro.elckids.event.DownloadEvent;
import cn.pelritro.elckids.utils.AppUtils;
import cn.pelritro.elckids.utils.GsonUtil;
import cn.pelritro.elckids.utils.HttpUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CheckHelper {
    private Activity mContext;
    /**
     * Created lazily by getSubscription and recreated whenever it has been unsubscribed or nulled
     * by onDestroyed.
     */
    private CompositeSubscription mSubscription;
    /**
     * Non-null only while a progress dialog exists; both event handlers check it and isShowing
     * before touching it.
     */
    private ProgressDialog dialog;

    private CheckHelper(Activity context) {
        mContext = context;
        // This registration must be matched by the unregister in onDestroyed, otherwise the bus
        // keeps this helper and its activity reachable.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onDownloadProgressEvent(DownloadEvent event) {
        // Events arriving while no progress dialog is showing are ignored; the progress number is
        // formatted into the localized progress string.
        if (event != null && dialog != null && dialog.isShowing()) {
            int progress = event.getProgress();
            dialog.setMessage(mContext.getString(R.string.android_auto_update_download_progress, progress));
        }
    }

    @Subscribe
    public void onStringEvent(String message) {
        // Any other String posted on the bus is ignored; only "install" closes the dialog and
        // clears the field.
        if (dialog != null && dialog.isShowing() && TextUtils.equals(message, "install")) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static CheckHelper create(Activity context) {
        return new CheckHelper(context);
    }

    public void checkNewVersion() {
        Subscription subscription = Observable.just("https://k12.kids-app.example/Api/version.shtml?deviceType=1")
                .flatMap(new Func1<String, Observable<VersionInfo.DetailInfo>>() {
                    @Override
                    public Observable<VersionInfo.DetailInfo> call(String url) {
                        // This runs on the IO scheduler, so the blocking HTTP GET stays off the
                        // main thread.
                        int versionCode = AppUtils.getVersionCode(mContext);
                        String json = HttpUtils.get(url);
                        VersionInfo versionInfo = GsonUtil.fromJson(json, VersionInfo.class);
                        VersionInfo.DetailInfo detailInfo = null;
                        if (versionInfo != null && versionInfo.getDetail() != null) {
                            detailInfo = versionInfo.getDetail();
                            // Keeps the detail only when the server code is strictly greater:
                            // server 12 against installed 11 shows the dialog, while 11 against 11
                            // yields null. A non-numeric code makes Integer.valueOf throw, which
                            // routes to onError.
                            if (Integer.valueOf(detailInfo.getAppVersionCode()) <= versionCode) {
                                detailInfo = null;
                            }
                        }
                        // Null is emitted to mean there is no update; onNext treats null as
                        // nothing to show.
                        return Observable.just(detailInfo);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<VersionInfo.DetailInfo>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(final VersionInfo.DetailInfo detailInfo) {
                        // Skips the dialog if onDestroyed has already unsubscribed.
                        if (isUnsubscribed()) return;
                        if (detailInfo != null) {
                            // An isMandatory value of "1" makes the update mandatory, and the same
                            // flag is passed on so the progress dialog's cancel behaviour follows
                            // it.
                            UpdateDialog.show(mContext, detailInfo.getAppExplain(), detailInfo.getAppPath(), TextUtils.equals(detailInfo.getIsMandatory(), "1"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showDownloadProgress(TextUtils.equals(detailInfo.getIsMandatory(), "1"));
                                }
                            });
                        }
                    }
                });
        // Registered in the composite so that onDestroyed can cancel an unfinished check.
        addSubscriber(subscription);
    }

    protected final CompositeSubscription getSubscription() {
        if (mSubscription == null || mSubscription.isUnsubscribed()) {
            mSubscription = new CompositeSubscription();
        }
        return mSubscription;
    }

    public final void addSubscriber(Subscription subscription) {
        // Subscriptions that have already finished are not added.
        if (subscription != null && !subscription.isUnsubscribed()) {
            getSubscription().add(subscription);
        }
    }


    public void onDestroyed() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        EventBus.getDefault().unregister(this);
    }

    private void showDownloadProgress(final boolean mandatory) {

        dialog = new ProgressDialog(mContext);
        dialog.setMessage("正在下载新版本");
        // When mandatory, touching outside does not cancel, and onKey consumes the first back
        // press, so the dialog stays until the install event or onDestroyed. When not mandatory,
        // both gestures may cancel it.
        dialog.setCanceledOnTouchOutside(!mandatory);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return mandatory;
                }
                return false;
            }
        });
        dialog.show();
    }
}
