/*
 * The launch screen shows a splash image, initialises the application and sends two hot-search
 * requests. A worker thread then probes server domains one by one until one answers, falling back
 * to two more domain lists. One second after creation a timer shows a cached ad if there is one,
 * and the ad leads onward after its delay, on a tap or on its callback; with no ad the screen
 * moves on at once. Moving on opens the main screen when login data exists, and otherwise shows
 * the welcome view in the animator. navToMainAnytimeFromNow keeps those paths from navigating
 * twice, and the static instance lets other code close this screen through finishSplash.
 */
package me.evtatia.app.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.calmetro.evtatia.R;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import fileselector.util.DeviceTypeUtil;

import java.util.Calendar;
import java.util.List;

import me.evtatia.app.EvtaTiaApplication;
import me.evtatia.app.helper.WeakHandler;
import me.evtatia.app.helper.HandleMessageListener;
import me.evtatia.app.helper.CollectionUtils;
import me.evtatia.app.helper.ResponseLogger;
import me.evtatia.app.helper.PreferenceHelper;
import me.evtatia.app.model.Advertisement;
import me.evtatia.app.model.Base;
import me.evtatia.app.model.DomainEntity;
import me.evtatia.app.model.SearchHots;
import me.evtatia.app.model.Start;
import me.evtatia.app.model.StartModel;
import me.evtatia.app.net.Api;
import me.evtatia.app.net.Api.ApiCallBack;
import me.evtatia.app.ui.activity.base.BaseFragmentActivity;
import me.evtatia.app.ui.activity.welcome.WelcomeView;
import me.evtatia.app.ui.adapter.SplashAdAdapter;
import me.evtatia.app.utils.MessageObj;
import me.evtatia.app.utils.ObjectCache;
import me.evtatia.app.widget.Callback;
import me.evtatia.app.widget.SpringViewPager;

import org.json.JSONObject;

public class SplashActivity extends BaseFragmentActivity implements HandleMessageListener {
    /**
     * Set in onCreate and cleared on destroy, on back after the timer, and in finishSplash.
     */
    public static SplashActivity instance = null;

    /**
     * Delivers messages to WrhHandleMessage: 0 means a domain answered, 1 means the current list
     * ran out.
     */
    private WeakHandler<SplashActivity> handler = new WeakHandler<SplashActivity>(this);
    private boolean orientationPortraitPending = false;
    /**
     * Back presses are ignored until the splash timer has fired.
     */
    private boolean splashTimeoutReached = false;
    /**
     * Becomes false after the first goToMainOnce() or on back, so the ad timer, ad callback and ad
     * click navigate only once between them, and not after the user left.
     */
    private boolean navToMainAnytimeFromNow = true;
    private View startIconView;
    private View contentView;
    private EvtaTiaApplication application;
    private ViewAnimator viewAnimator;
    private SpringViewPager adPager;
    /**
     * Day of year of the last ad shown to its full delay, compared with today to pick the ad
     * duration.
     */
    private int savedDay = -1;
    private int today = 0;
    private WelcomeView welcomeView;
    private DomainEntity domainEntity;
    private List<String> domainList;
    // 当前检测的域名下标
    private int domainIndex = 0;
    /**
     * Posted one second after onCreate; it is the only path that shows an ad.
     */
    private Runnable splashTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            splashTimeoutReached = true;
            if (orientationPortraitPending) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // A shown ad takes over navigation; without one the screen moves on immediately.
            if (!showCachedAd()) {
                goToNext();
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        instance = this;
        startIconView = findViewById(R.id.start_icon);
        contentView = findViewById(R.id.content);

        startIconView.setBackgroundResource(DeviceTypeUtil.isDefaultType() ? R.drawable.splash : R.drawable.splash_log_bangtabs);
        viewAnimator = (ViewAnimator) findViewById(R.id.viewanimator);
        adPager = (SpringViewPager) findViewById(R.id.ad);
        adPager.setInterceptTouchEvent(false);

        application = EvtaTiaApplication.getInstance();
        application.init();

        requestStartup();

        // Posted on the decor view, so it fires on the main thread after 1000 ms.
        getWindow().getDecorView().postDelayed(splashTimeoutRunnable, 1000);
        MobclickAgent.setDebugMode(false);
        AnalyticsConfig.enableEncrypt(true);
    }

    // 请求热搜词并检测可用的服务器域名
    private void requestStartup() {
        // Without a network, no requests or domain probes are made; the timer still moves the
        // screen on.
        if (checkNetwork(false)) {
            Handler h = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Api.isHttpResponseSuccess(instance, SearchHots.class, msg);
                }
            };
            EvtaTiaApplication.appHandler.sendEmptyMessage(3);
            // Hot words of types 0 and 1 are requested; both replies go to h and are checked as
            // SearchHots.
            Api.getInstance().requestSearchHot(0, false, new MessageObj(h, 1, 0, false, null));
            Api.getInstance().requestSearchHot(1, false, new MessageObj(h, 1, 0, false, null));
            // 检测可用的服务器域名
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    domainEntity = DomainEntity.getInstance();
                    domainList = domainEntity.getDomain_list();
                    if (!CollectionUtils.isEmpty(domainList)) {
                        // Index and fallback count are reset so the probe starts at the first
                        // entry of the primary list.
                        domainIndex = 0;
                        requestCount = 0;
                        checkNextServer();
                    } else {
                        // An empty primary list goes on to the fallback lists at once.
                        handler.sendEmptyMessage(1);
                    }
                };
            }.start();
        }
    }
    
    /**
     * Number of fallback lists switched to: 1 for model2, 2 for model3, and no more after that.
     */
    private int requestCount = 0;

    public void checkNextServer() {

        // Once the index passes the end of the list, message 1 asks for the next fallback list.
        if (!CollectionUtils.isEmpty(domainList) && domainList.size() > domainIndex) {
            final String domain = domainList.get(domainIndex);
            Api.getInstance().checkServer(domain, new ApiCallBack() {

                @Override
                protected void onSuccess(String t) {
                    super.onSuccess(t);
                    try  {
                        ResponseLogger.log(t);
                        if (!TextUtils.isEmpty(t)) {
                            // A body that does not parse into this structure throws, which sends
                            // the probe on to the next domain.
                            Api.model1 = StartModel.parse(t).getData().getDomain();
                            Api.setUrlPrefix(domain);
                            JSONObject obj = new JSONObject(t);
                            if (obj != null) {
                                JSONObject data = obj.optJSONObject("data");
                                if (data != null) {
                                    JSONObject domain1 = data.optJSONObject("domain");
                                    if (domain1 != null) {
                                        // Stores only the data.domain object as a JSON string
                                        // under "domain".
                                        PreferenceHelper.getInstance().putString("domain", domain1.toString());
                                    }
                                }
                            }
                        }
                        // Sent even when the body is empty. An exception above skips it and tries the
                        // next domain, as a failure does.
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        domainIndex++;
                        checkNextServer();
                    }
                }

                @Override
                protected void onFailure() {
                    super.onFailure();
                    // A failed probe moves straight on to the next domain in the same list.
                    domainIndex++;
                    checkNextServer();
                }
            });
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    // for splash advertisement
    private boolean showCachedAd() {
        // The ad comes only from the local cache, under the key for "start?type=1"; nothing is
        // fetched here.
        String json = ObjectCache.getInstance(SplashActivity.this).readString(Api.getInstance().getCacheKey("start?type=1"));

        if (!TextUtils.isEmpty(json)) {
            // 广告数据存在
            today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            savedDay = PreferenceHelper.getInstance().getInt("splash_day");
            Base<Start> start = Start.parse(json);
            if (start != null && start.getData() != null && start.getData().getAd() != null) {
                final Advertisement ad = start.getData().getAd();
                if (ad.getStart() != null && ad.getStart().length > 0) {
                    String url = ad.getStart()[0].getHref();
                    // The delay is given in seconds; anything under one second becomes 2400 ms.
                    // Example: 0 → 0 ms → 2400 ms.
                    long delay = ad.getStart()[0].getDelay() * 1000;
                    if (delay < 1000) {
                        delay = 2400;
                    }

                    adPager.setAdapter(new SplashAdAdapter(SplashActivity.this, ad, new Callback<Void, Void>() {
                        @Override
                        public void onCallback(Void result, Void extra) {
                            reportAdCallback(ad.getStart()[0].getId(), ad.getStart()[0].getCode());
                            goToMainOnce();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToMainOnce();
                        }
                    }));

                    // Child 1 holds the ad pager; child 2 is used for the welcome view.
                    viewAnimator.setDisplayedChild(1);
                    adPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The day is saved only when this timer runs out, not on a tap or the
                            // ad callback.
                            PreferenceHelper.getInstance().putInt("splash_day", today);
                            goToMainOnce();
                        }
                    }, (today == savedDay) ? (TextUtils.isEmpty(url) ? 1400 : delay) : (TextUtils.isEmpty(url) ? delay : 3600 + 1));

                    return true;
                }
            }
        }

        return false; // no ad showed
    }

    public void reportAdCallback(String id, int[] codes) {
        // Nothing is sent for an empty id. Codes are joined with commas, {3, 7, 9} → "3,7,9", and
        // null codes send an empty string.
        if (!TextUtils.isEmpty(id)) {
            String str = "";
            if (codes != null) {
                for (int i = 0; i < codes.length; i++) {
                    if (i < codes.length - 1) {
                        str += codes[i] + ",";
                    } else {
                        str += codes[i];
                    }
                }
            }

            RequestBody body = new FormEncodingBuilder().add("id", id).add("code", str).build();
            // A null handler is passed, so no reply is handled here.
            Api.getInstance().post("ad_callback", body, (Handler) null);
        }
    }

    /** make sure will go next page ONLY ONCE! */
    void goToMainOnce() {
        // The flag is cleared after the first call, whether or not it navigated.
        if (navToMainAnytimeFromNow) {
            goToNext();
        }

        navToMainAnytimeFromNow = false;
    }

    void goToNext() {
        // Login data decides the target: the main screen, or the welcome view for logged-out
        // users.
        if (application.getLoginData() != null) {

            startActivity(EvtaTiaActivity.createIntent(this));

        } else {
            EvtaTiaApplication.loggedInFlag = false;
            welcomeView = new WelcomeView(this);
            if (contentView != null) {
                ((ViewGroup) contentView.getParent()).indexOfChild(contentView);
            }
            // Switches the animator to the welcome page instead of starting another activity.
            viewAnimator.setDisplayedChild(2);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static void finishSplash() {
        if (instance != null) {
            instance.finish();
            instance = null;
        }
    }

    @Override
    protected void onStop() {
        // Releases the welcome view whenever the screen is no longer visible.
        if (welcomeView != null)
            welcomeView.release();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the welcome view when one exists.
        if (welcomeView != null) {
            welcomeView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // After the timer, back closes the screen and clears the flag, so a pending ad timer or
        // callback cannot navigate afterwards.
        if (splashTimeoutReached) {
            navToMainAnytimeFromNow = false;
            finish();
            instance = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        instance = null;
    }
    
    private boolean apiOk = false;

    @Override
    public void WrhHandleMessage(Message message) {
        try {
            switch (message.what) {
                case 0:
                    apiOk = true;
                    break;
                // Switches to the next fallback list and restarts from its first domain. A third
                // exhaustion or a null list ends the probing.
                case 1:
                    apiOk = false;
                    requestCount++;
                    domainIndex=0;
                    if (requestCount == 1) {
                        domainEntity = Api.model2;
                    } else if (requestCount == 2) {
                        domainEntity = Api.model3;
                    } else {
                        break;
                    }
                    if (domainEntity != null) {
                        domainList = domainEntity.getDomain_list();
                        checkNextServer();
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

}
