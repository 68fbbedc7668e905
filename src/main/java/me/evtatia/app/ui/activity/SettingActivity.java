/*
 * The settings screen shows the logged-in user's avatar, nickname and level icon, the reminder
 * summary and the replay mode, and sends each tapped row to another screen. It also measures and
 * clears the external cache directory. That cache work runs on a background HandlerThread created
 * in onCreate. Results come back to uiHandler as message 2 (cleared) and 3 (measured), which
 * update the label and re-enable the clean button; isCalculating, cacheBytes and cacheSize are
 * shared between the two threads. Results from launched screens refresh the user or reminder info,
 * and close this screen if the user is no longer logged in. onCreate must run before
 * calculateCacheSize or clearCache, because it creates cleanHandler.
 */
package me.evtatia.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.calmetro.evtatia.R;
import com.hyphenate.chatuidemo.ui.BlacklistActivity;

import java.io.File;

import me.evtatia.app.EvtaTiaApplication;
import me.evtatia.app.helper.RemindPrefs;
import me.evtatia.app.helper.DateFormatUtil;
import me.evtatia.app.helper.StatisticsHelper;
import me.evtatia.app.helper.ConfirmDialogUtil;
import me.evtatia.app.helper.DialogUtil;
import me.evtatia.app.helper.FileUtil;
import me.evtatia.app.helper.PreferenceHelper;
import me.evtatia.app.event.AccountEvent;
import me.evtatia.app.model.DataLogin;
import me.evtatia.app.model.Levels;
import me.evtatia.app.net.Api;
import me.evtatia.app.net.Api.ApiCallBack;
import me.evtatia.app.ui.dialog.ReplayModeDialog;
import me.evtatia.app.ui.dialog.ErrorLogDialog;
import me.evtatia.app.ui.activity.base.BaseFragmentActivity;
import me.evtatia.app.ui.activity.me.DownloadListActivity;
import me.evtatia.app.ui.activity.settings.AccountInfoActivity;
import me.evtatia.app.ui.activity.settings.FeedbackActivity;
import me.evtatia.app.ui.activity.settings.InvitationFriendActivity;
import me.evtatia.app.ui.activity.settings.SettingChangePasswordActivity;
import me.evtatia.app.ui.activity.settings.SettingRemindActivity;
import me.evtatia.app.ui.activity.settings.SettingsAboutUsActivity;
import me.evtatia.app.widget.RoundedAsyncImageView;

public class SettingActivity extends BaseFragmentActivity implements OnClickListener {

    /*用户登录信息*/
    private RoundedAsyncImageView headerImage;
    /**
     * Rows that only open other screens or trigger actions; onCreate wires every one of them to
     * onClick.
     */
    private View backButton, userItem, passwordItem, friendsItem, clockItem, videoSettingItem, helpItem, markingItem, cleanButton, notificationItem, downloadItem,
            suggestItem, aboutUsItem;
    private TextView nameText, levelText, clockMsgText, replayText, messageText, blacklistText, errorLogText, cleanInfoText;
    /**
     * Built on the first tap of the replay row and reused on later taps.
     */
    private ReplayModeDialog replayDialog;

    /*清理缓存相关*/
    private String cacheSize = "";
    /**
     * Posts work onto the "clean" background thread; it stays null until onCreate creates that
     * thread.
     */
    private Handler cleanHandler;
    /**
     * Last measured cache size in bytes; the clean button offers clearing only while this is above
     * zero.
     */
    private long cacheBytes = 0l;
    /**
     * True from the start of a measurement until message 3 arrives; clean taps in that window only
     * show a toast.
     */
    private boolean isCalculating;

    /**
     * Rebuilt on each tap of the error-log row, so its button listeners always refer to the
     * current dialog.
     */
    private ErrorLogDialog errorLogDialog;
    /**
     * Fixed log location under the external storage root; onClick offers an upload only when this
     * file exists.
     */
    private String errorLogPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "evtatia" + File.separator + "log"
            + File.separator + "error.log";

    /**
     * Created on the activity's main thread, so cache results posted from the background thread
     * can safely touch views here.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The 10 is the value passed to ApiCallBack when the upload starts in onClick.
                    // The log is deleted only if its timestamped backup succeeded, so a failed
                    // backup keeps the original for another try.
                    if (msg.arg1 == 10) {
                        String newName = DateFormatUtil.formatTimestamp(System.currentTimeMillis()) + "_error.log";
                        boolean isSuccess = FileUtil.backupFile(errorLogPath, newName);
                        if (isSuccess) {
                            FileUtil.deleteFile(errorLogPath);
                        }
                    }
                    break;
                case 2:
                    // Shows the size measured before clearing as the amount removed, then measures
                    // again; that measurement ends in message 3, which re-enables the button.
                    cleanInfoText.setText("已经清理缓存:" + cacheSize);
                    calculateCacheSize();
                    break;
                case 3:
                    // obj is the formatted size from calculateCacheSize; it is empty when nothing
                    // is cached.
                    cleanInfoText.setText((String) msg.obj);
                    isCalculating = false;
                    cleanButton.setEnabled(true);
                    break;
            }
        }
    };

    /*
     * 计算缓存的大小
     */
    private void calculateCacheSize() {
        // Set before posting, so a clean tap that arrives while the measurement is queued is still
        // refused.
        isCalculating = true;
        cleanHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null or missing cache directory measures as 0, which formatSize turns into an
                // empty label.
                cacheBytes = computeSize(getExternalCacheDir());
                cacheSize = formatSize(cacheBytes);
                // The size string travels as msg.obj so that only the main thread writes to
                // cleanInfoText.
                uiHandler.obtainMessage(3, cacheSize).sendToTarget();
            }
        });
    }

    /*
     * 格式化缓存大小
     */
    public static String formatSize(long size) {
        // Zero or negative sizes give an empty string instead of a unit.
        if (size > 0) {
            int[] digitGroups = { 0, 1, 2, 3, 4, 5, 6 };
            double result = size;
            String resultBuffer = size + "";
            // Each pass checks whether the value is below 1024 and, if so, appends the unit for
            // that step. Otherwise it divides by 1024, keeping two decimals for the KB and MB
            // steps and truncating to a whole number from GB up. Example: 1536 → 1.50 → "1.50KB".
            // Another: 5,000,000,000 → 4882812.50 → 4768.37 → 4 → "4GB".
            for (int i = 0; i < digitGroups.length; ++i) {
                if (result < 1024) {
                    switch (i) {
                        case 0:
                            resultBuffer += "Byte";
                            break;
                        case 1:
                            resultBuffer += "KB";
                            break;
                        case 2:
                            resultBuffer += "MB";
                            break;
                        case 3:
                            resultBuffer += "GB";
                            break;
                        case 4:
                            resultBuffer += "TB";
                            break;
                        case 5:
                            resultBuffer += "PB";
                            break;
                        case 6:
                            resultBuffer += "EB";
                            break;
                        default:
                            resultBuffer = size + "Byte";
                            break;
                    }
                    return resultBuffer;
                }
                result = result / 1024;
                if (i > 1) {
                    resultBuffer = (int) result + "";
                } else {
                    resultBuffer = String.format("%.2f", result);
                }
            }
            // Reached only if the value is still 1024 or more after six divisions, which the range
            // of a long does not allow.
            resultBuffer = size + "Byte";
            return resultBuffer;
        } else {
            return "";
        }
    }

    /*
     * 计算缓存的大小
     */
    public static long computeSize(File directory) {
        // Sums file lengths recursively; a null or missing path counts as 0, and a plain file
        // counts as its own length.
        long size = 0;
        if (directory != null && directory.exists()) {
            if (directory.isDirectory()) {
                File[] list = directory.listFiles();
                for (File file : list) {
                    size = size + computeSize(file);
                }
            } else
                size = directory.length();
        }
        return size;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        backButton = findViewById(R.id.actionbar_back);
        userItem = findViewById(R.id.user);
        passwordItem = findViewById(R.id.password);
        friendsItem = findViewById(R.id.friends);
        clockItem = findViewById(R.id.colock);
        notificationItem = findViewById(R.id.notification_reminder);
        videoSettingItem = findViewById(R.id.video_setting);
        cleanButton = findViewById(R.id.clean_btn);
        downloadItem = findViewById(R.id.download);
        helpItem = findViewById(R.id.help);
        markingItem = findViewById(R.id.marking);
        suggestItem = findViewById(R.id.suggest);
        aboutUsItem = findViewById(R.id.aboutus);
        blacklistText = (TextView) findViewById(R.id.tv_blacklist);

        headerImage = (RoundedAsyncImageView) findViewById(R.id.header);
        nameText = (TextView) findViewById(R.id.name);
        levelText = (TextView) findViewById(R.id.txt_level);
        clockMsgText = (TextView) findViewById(R.id.colockmsg);
        replayText = (TextView) findViewById(R.id.tv_replay);
        messageText = (TextView) findViewById(R.id.tv_msg);
        errorLogText = (TextView) findViewById(R.id.error_log);
        cleanInfoText = (TextView) findViewById(R.id.clean_info);
        messageText.setOnClickListener(this);

        backButton.setOnClickListener(this);
        userItem.setOnClickListener(this);
        passwordItem.setOnClickListener(this);
        friendsItem.setOnClickListener(this);
        clockItem.setOnClickListener(this);
        notificationItem.setOnClickListener(this);
        videoSettingItem.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        markingItem.setOnClickListener(this);
        suggestItem.setOnClickListener(this);
        aboutUsItem.setOnClickListener(this);
        replayText.setOnClickListener(this);
        blacklistText.setOnClickListener(this);
        errorLogText.setOnClickListener(this);
        downloadItem.setOnClickListener(this);
        
        /*刷新用户信息*/
        refreshUserInfo();
        /*刷新闹钟信息*/
        refreshClockInfo();
        /*设置回放模式显示信息*/
        updateReplayText(EvtaTiaApplication.getReplayMode());

        /* 开线程计算缓存大小 */
        HandlerThread cleanThread = new HandlerThread("clean");
        // The thread is started before getLooper is called, because the looper only exists once
        // the thread runs. The first measurement begins at once.
        cleanThread.start();
        cleanHandler = new Handler(cleanThread.getLooper());
        calculateCacheSize();
    }

    /*刷新用户信息*/
    private void refreshUserInfo() {
        // Null login data means the user is logged out, and the placeholder avatar and text are
        // shown instead.
        DataLogin model = EvtaTiaApplication.getInstance().getLoginData();
        if (model != null) {
            headerImage.load(model.getAvatar(), R.drawable.default_head_icon_70x70);
            nameText.setText(model.getNickname());
            // A VIP level above zero turns the nickname red.
            if (EvtaTiaApplication.getVipLevel() > 0) {
                nameText.setTextColor(getResources().getColor(R.color.red));
            }
            levelText.setVisibility(View.VISIBLE);
            // The level is shown only as a background icon, so the text is cleared.
            levelText.setText("");
            levelText.setBackgroundResource(Levels.getLevelIcon(model.getLevel()));

        } else {
            headerImage.load(R.drawable.default_head_icon_70x70);
            nameText.setText("未登录");
            levelText.setVisibility(View.GONE);
        }
    }

    /*刷新闹钟信息*/
    private void refreshClockInfo() {
        // Three states are possible: reminder off; on but no days chosen; on with days, which
        // shows the formatted stored date followed by the time.
        if (RemindPrefs.isRemindOn()) {
            if (RemindPrefs.getRemindDays() != null && RemindPrefs.getRemindDays().length > 0) {
                clockMsgText.setText(DateFormatUtil.formatDate(DateFormatUtil.parseDate(RemindPrefs.getRemindDate()))
                        + " " + RemindPrefs.getRemindTime());
            } else {
                clockMsgText.setText("未设置闹钟日期");
            }
        } else {
            clockMsgText.setText("未开启闹钟");
        }
    }

    /*
     * @param login 判断进入页面是否需要登录
     */
    private void startIntentIfLoggedIn(boolean login, Intent i, int requestCode) {
        // With login false the check is skipped. A negative requestCode starts the screen without
        // expecting a result; callers here pass -1, 10100 or 10150.
        if (!login || ensureLogin()) {
            if (requestCode >= 0)
                startActivityForResult(i, requestCode);
            else
                startActivity(i);
        }
    }

    /**
     * Index order matches the stored replay mode number, which updateReplayText and the dialog
     * position both use as the index.
     */
    String[] replayModes = new String[] { EvtaTiaApplication.getInstance().getString(R.string.replay_disable), EvtaTiaApplication.getInstance().getString(R.string.replay_sixline_mode),
            EvtaTiaApplication.getInstance().getString(R.string.replay_game_mode), };

    private void updateReplayText(int replayMode) {
        // An out-of-range mode leaves the label unchanged.
        if (replayMode >= 0 && replayMode < replayModes.length) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            String t = getString(R.string.replay_setting);
            // start marks the end of the plain label, so only the parenthesised mode is shrunk to
            // 80%. Example: label "Replay" (6 chars) plus mode "Off" gives "Replay(Off)", with the
            // span covering 6 to 11.
            int start = t.length();
            t = t + "(" + replayModes[replayMode] + ")";
            int end = t.length();
            text.append(t);
            text.setSpan(new RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            replayText.setText(text);
        }
    }

    private void clearCache(final File dir) {
        // Nothing is posted unless the cache directory exists and is a directory.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            cleanInfoText.setText("清理缓存...");
            cleanHandler.post(new Runnable() {
                @Override
                public void run() {
                    deleteRecursively(dir);
                    // Message 2 tells uiHandler that deletion is finished so it can report and
                    // re-measure.
                    uiHandler.sendEmptyMessage(2);
                }
            });
        }
    }

    private void deleteRecursively(File fileOrDir) {
        if (fileOrDir != null) {
            // Files and empty directories are deleted directly. For a non-empty directory each
            // child is emptied first and then deleted, but the directory itself is kept, so the
            // cache root survives a clean.
            if (fileOrDir.isFile() || fileOrDir.list().length == 0) {
                fileOrDir.delete();
            } else {
                for (File f : fileOrDir.listFiles()) {
                    deleteRecursively(f);
                    f.delete();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared one at a time in this chain; the first match handles the tap.
        if (v.equals(errorLogText)) {
            if (TextUtils.isEmpty(errorLogPath) || !new File(errorLogPath).exists()) {
                StatisticsHelper.showToast(this, "日志文件已上传或者本地没有日志", Toast.LENGTH_SHORT);
            } else {
                errorLogDialog = new ErrorLogDialog(this);
                // Outside touches are ignored, so only the two buttons close the dialog.
                errorLogDialog.setCanceledOnTouchOutside(false);
                errorLogDialog.setMessage(getString(R.string.upload_error_log_tips));
                errorLogDialog.getTitleView().setText(R.string.app_name);
                errorLogDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog(errorLogDialog);
                    }
                });
                errorLogDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes at once; the upload result is handled later in
                        // uiHandler.
                        Api.getInstance().uploadErrorLog(null, new ApiCallBack(uiHandler, 10, 0));
                        DialogUtil.dismissDialog(errorLogDialog);
                    }
                });
                DialogUtil.showDialog(errorLogDialog);
            }
        } else if (v.equals(messageText)) {
            startActivity(new Intent(this, MessageSettingActivity.class));
        } else if (v.equals(blacklistText)) {
            startActivity(new Intent(this, BlacklistActivity.class));
        } else if (v.equals(replayText)) {
            if (replayDialog == null) {

                replayDialog = new ReplayModeDialog("", replayModes, this, new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                        // The chosen position is stored as the new replay mode and shown
                        // immediately.
                        PreferenceHelper.getInstance().putInt("replay_mode_pre", pos);
                        updateReplayText(pos);
                    }
                });
            }
            replayDialog.showDialog();
        } else if (v.equals(suggestItem)) {
            startIntentIfLoggedIn(false, FeedbackActivity.createIntent(this, String.valueOf(EvtaTiaApplication.getInstance().getUserId()), 0, "反馈"), -1);
        } else if (v.equals(helpItem)) {
            startIntentIfLoggedIn(false, WebPageActivity.createIntent(this, "http://s.helpcenter.example/help.html", "帮助中心"), -1);
        } else if (v.equals(aboutUsItem)) {
            startIntentIfLoggedIn(false, new Intent(this, SettingsAboutUsActivity.class), -1);
        } else if (v.equals(notificationItem)) {
            // This uses 10150, the same code as the reminder screen, so its result refreshes the
            // reminder text and skips the logged-out check.
            startIntentIfLoggedIn(false, new Intent(this, NotifySettingActivity.class), 10150);
        } else if (v.equals(clockItem)) {
            Intent intent = new Intent(this, SettingRemindActivity.class);
            // Passes the current on/off state to the reminder screen.
            intent.putExtra("isremindon", RemindPrefs.isRemindOn());
            startActivityForResult(intent, 10150);
        } else if (v.equals(videoSettingItem)) {
            startActivity(new Intent(this, VideoSettingActivity.class));
        } else if (v.equals(downloadItem)) {
            startActivity(new Intent(this, DownloadListActivity.class));
        } else if (v.equals(cleanButton)) {
            if (isCalculating) {
                StatisticsHelper.showToast(this, "正在计算大小", Toast.LENGTH_SHORT);
            } else if (cacheBytes > 0 && cleanButton.isEnabled()) {
                ConfirmDialogUtil.showConfirmDialog(SettingActivity.this, "确定清理本地的图片视频等缓存？", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled before clearing starts; message 3 from the follow-up
                        // measurement re-enables it.
                        cleanButton.setEnabled(false);
                        clearCache(SettingActivity.this.getExternalCacheDir());
                    }
                });
            }
        } else if (v.equals(friendsItem)) {
            // Requires login. Code 10100 makes the result refresh user info and post an account
            // event.
            startIntentIfLoggedIn(true, new Intent(SettingActivity.this, InvitationFriendActivity.class), 10100);
        } else if (v.equals(userItem)) {
            startIntentIfLoggedIn(true, new Intent(SettingActivity.this, AccountInfoActivity.class), 10100);
        } else if (v.equals(passwordItem)) {
            // A password change is offered only when the account has none of the three third-party
            // names; otherwise a tip explains why it is refused.
            if (checkLoginState(4)) {
                String qq = EvtaTiaApplication.getInstance().getLoginData().getQq_name();
                String sina = EvtaTiaApplication.getInstance().getLoginData().getSina_name();
                String weixin = EvtaTiaApplication.getInstance().getLoginData().getWeixin_name();
                if (TextUtils.isEmpty(qq) && TextUtils.isEmpty(sina) && TextUtils.isEmpty(weixin)) {
                    // Login was already checked above, so no second check is asked for.
                    startIntentIfLoggedIn(false, new Intent(SettingActivity.this, SettingChangePasswordActivity.class), 10100);
                } else {
                    StatisticsHelper.showTip(SettingActivity.this, "您现在使用的是第三方登录，不能进行密码修改");
                }
            }
        } else if (v.equals(backButton)) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These codes refresh the header and post AccountEvent(3) so other listeners update too.
        switch (requestCode) {
            case 10000:
            case 10100:
            case 10110:
            case 10120:
            case 10130:
            case 10140:
            case 10160:
            case 10310:
                refreshUserInfo();
                EvtaTiaApplication.getInstance().getEventBus().post(new AccountEvent(3));
                break;
            case 10150:
                refreshClockInfo();
                break;
        }

        // Runs after every result but the clock's and notifications' 10150, which need no login.
        // If the user is now logged out, this screen closes with RESULT_OK.
        if (requestCode != 10150 && !EvtaTiaApplication.getInstance().isLoggedIn()) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the cache thread that onCreate started, so no thread outlives this screen.
        cleanHandler.getLooper().quit();
    }
}
