/*
 * Shows the signed-in user's own profile screen and routes taps to the app's other screens.
 * onCreate copies uid, nickname and avatar from the stored login and registers on the event bus.
 * onViewCreated looks up the views, sets viewsReady and requests the profile. Replies come back to
 * uiHandler tagged by a request code; a successful profile reply is parsed into profile, drawn by
 * bindProfile and copied partly into the stored login. Bus events and swipe-to-refresh repeat the
 * requests, and onDestroy unregisters and clears viewsReady so later replies are dropped.
 */
package me.evtatia.app.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetro.evtatia.R;
import com.squareup.otto.Subscribe;

import me.evtatia.app.EvtaTiaApplication;
import me.evtatia.app.helper.AppInfo;
import me.evtatia.app.helper.CollectionUtils;
import me.evtatia.app.helper.ConfirmDialogUtil;
import me.evtatia.app.helper.DateFormatUtil;
import me.evtatia.app.helper.ImageUtils;
import me.evtatia.app.helper.ResponseLogger;
import me.evtatia.app.helper.StatisticsHelper;
import me.evtatia.app.event.AccountEvent;
import me.evtatia.app.event.UpdateProfileEvent;
import me.evtatia.app.model.Album;
import me.evtatia.app.model.Constants;
import me.evtatia.app.model.DataLogin;
import me.evtatia.app.model.Levels;
import me.evtatia.app.model.NewMineProfile;
import me.evtatia.app.model.ScoreListItem;
import me.evtatia.app.net.Api;
import me.evtatia.app.ui.activity.BaseUserListActivity;
import me.evtatia.app.ui.activity.MyClassActivity;
import me.evtatia.app.ui.activity.NoticeListActivity;
import me.evtatia.app.ui.activity.QRCodeActivity;
import me.evtatia.app.ui.activity.SettingActivity;
import me.evtatia.app.ui.activity.UserProfileActivity;
import me.evtatia.app.ui.activity.WebPageActivity;
import me.evtatia.app.ui.activity.WorkRecyclerActivity;
import me.evtatia.app.ui.activity.me.FavoriteOfMineActivity;
import me.evtatia.app.ui.activity.me.FeedOfMineActiviy;
import me.evtatia.app.ui.activity.me.JudgeApplyActivity;
import me.evtatia.app.ui.activity.me.SongOfMineActivity;
import me.evtatia.app.ui.activity.me.TeacherApplyActivity;
import me.evtatia.app.ui.activity.wallet.MyWalletActivity;
import me.evtatia.app.utils.MessageObj;
import me.evtatia.app.widget.RoundedAsyncImageView;

/**
 * 我的  个人信息
 */
public class MineProfileFragment extends BaseProfileFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Id of the logged-in user, copied from the login in onCreate and reloadAccount; it stays 0
     * when there is no login, and loadProfile and onClick use it.
     */
    private long uid;
    /**
     * Taken from the login first, then replaced by each parsed profile; onClick passes it with
     * avatar to UserProfileActivity.
     */
    private String nickName;
    private String avatar;
    /**
     * Latest parsed profile, null until the first successful reply; updateNoticeCount reads it
     * inside its try block.
     */
    private NewMineProfile profile;
    /**
     * Both ids are stored as text made by string concatenation in uiHandler, for example 42
     * becomes "42".
     */
    String consultingAccountId;
    String commentAccountId;

    /**
     * Each time the fragment becomes visible again, it passes the constant 2 to the base class's
     * onFragmentShown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            onFragmentShown(2);
        }
    }

    /**
     * True from onViewCreated until onDestroy. reloadAccount checks it so it only sends requests
     * once the views exist, and uiHandler so it binds no reply before or after them.
     */
    private boolean viewsReady = false;

    private SwipeRefreshLayout refreshLayout;
    private View userView;
    private View feedsButton;
    private View followButton;
    private View fansButton;
    private View songButton;
    private View classButton;
    private View mallButton;
    private View messageButton;
    private View workButton;
    private View favoriteButton;
    private View walletButton;
    private View playMoneyButton;
    private View ordersButton;
    private View vipButton;
    private View addressButton;
    private View getPlayMoneyButton;
    private View applyTeacherButton;
    private View applyJudgeButton;

    private TextView feedsCountView;
    private TextView followCountView;
    private TextView fansCountView;
    private TextView songCountView;
    private TextView favoriteCountView;
    private TextView workCountView;
    private TextView messageCountView;
    private TextView nicknameView;
    private TextView signatureView;
    private TextView levelView;
    private TextView vipTimeView;

    private RoundedAsyncImageView headerView;

    private ImageView backgroundView;
    private ImageView vipIconView;
    private ImageView masterIconView;
    private ImageView vipBadgeView;

    /**
     * Fills every header view from one profile reply; it writes to the view fields, so uiHandler
     * calls it only while viewsReady is true.
     */
    private void bindProfile(final NewMineProfile profile) {
        ImageUtils.loadAvatar(getActivity(), headerView, profile.getAvatar(),
                R.drawable.default_head_icon_70x70, 0);

        // A null medal gives vip level 0 here, so the nickname decoration works without a medal.
        ImageUtils.decorateNickname(nicknameView, profile.getNickname(), profile.getSex(), profile.getMedal() == null ? 0 : profile.getMedal().getVip_level());
        nicknameView.setText(profile.getNickname());

        if (profile.isIs_teacher()) {
            masterIconView.setVisibility(View.VISIBLE);
            ImageUtils.showTeacherLevel(masterIconView, profile.getMedal().getTeacher_level());
        } else {
            masterIconView.setVisibility(View.GONE);
        }
        // Badge and nickname colour follow the profile's own vip level, while the decoration above
        // and the expiry row below follow the medal's vip level.
        if (profile.getVip_level() > 0) {
            vipBadgeView.setVisibility(View.VISIBLE);
            ImageUtils.showVipLevel(vipBadgeView, profile.getVip_level());
            nicknameView.setTextColor(getResources().getColor(R.color.red));
        } else {
            nicknameView.setTextColor(getResources().getColor(R.color.white));
            vipBadgeView.setVisibility(View.GONE);
        }

        // Appending "" turns each count into text, for example 12 becomes "12".
        followCountView.setText(profile.getFollowing_count() + "");
        fansCountView.setText(profile.getFans_count() + "");
        favoriteCountView.setText(profile.getFavor_count() + "");
        signatureView.setText(profile.getSign());
        workCountView.setText(profile.getWorks_count() + "");

        // The level is shown only as a background icon chosen by Levels.getLevelIcon, so any old
        // text is cleared first.
        levelView.setText("");
        levelView.setBackgroundResource(Levels.getLevelIcon(profile.getLevel()));

        feedsCountView.setText(String.valueOf(profile.getFeeds_count()));

        // Passing false refreshes the badge from the app's global unread count alone, without
        // adding profile.getNotice().
        updateNoticeCount(false);

        // With no medal this whole block is skipped, so the vip icon and expiry text keep whatever
        // state they had before.
        if (profile.getMedal() != null) {
            int vip_level = profile.getMedal().getVip_level();
            int vip_will_end_at = profile.getVip_will_end_at();
            if (vip_level > 0) {
                vipIconView.setVisibility(View.VISIBLE);
                vipTimeView.setVisibility(View.VISIBLE);
                String vipEndText = DateFormatUtil.format(vip_will_end_at, true);
                vipTimeView.setText(vipEndText);
            } else {
                String vipEndText = DateFormatUtil.format(vip_will_end_at, true);
                vipTimeView.setVisibility(View.GONE);
                vipIconView.setVisibility(View.GONE);
                // Without vip the expiry text is still shown when ConfirmDialogUtil.isEnabled()
                // returns true; the formatted end time is set in both branches.
                if (ConfirmDialogUtil.isEnabled()) {
                    vipTimeView.setVisibility(View.VISIBLE);
                }
                vipTimeView.setText(vipEndText);

            }
        }

        songCountView.setText(profile.getFavorite_scores_count() + "");
        // The background comes from the profile's backimg, else from the stored login's backimg;
        // if both are empty nothing is loaded and the view keeps its current image.
        String backgroundUrl = "";
        if (!TextUtils.isEmpty(profile.getBackimg())) {
            backgroundUrl = profile.getBackimg();
        } else {
            if (EvtaTiaApplication.getInstance().getLogin() != null) {
                backgroundUrl = EvtaTiaApplication.getInstance().getLogin().getBackimg();
            }
        }
        if (!TextUtils.isEmpty(backgroundUrl)) {
            ImageUtils.loadImage(getContext(), backgroundView, backgroundUrl);
        }

    }

    /**
     * Bus registration here pairs with unregisterSubscriber in onDestroy, so events can arrive
     * before the views exist. Without a login, uid stays 0 and the names stay null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EvtaTiaApplication.getBus().register(this);

        DataLogin login = EvtaTiaApplication.getInstance().getLogin();
        if (login != null) {
            uid = login.getUid();
            nickName = login.getNickname();
            avatar = login.getAvatar();
        }
    }

    /**
     * Only inflates the layout; all view lookups and listeners are set up in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_userprofile_of_mine,
                container, false);

        return view;
    }

    /**
     * The lookups must finish before viewsReady is set, because uiHandler and reloadAccount rely
     * on that flag to touch these fields.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        feedsButton = view.findViewById(R.id.btn_feeds);
        followButton = view.findViewById(R.id.btn_follow);
        fansButton = view.findViewById(R.id.btn_fans);
        songButton = view.findViewById(R.id.btn_item_song);
        classButton = view.findViewById(R.id.btn_item_class);
        mallButton = view.findViewById(R.id.btn_item_mall);
        messageButton = view.findViewById(R.id.btn_item_message);
        workButton = view.findViewById(R.id.btn_work);
        favoriteButton = view.findViewById(R.id.btn_favorite);
        walletButton = view.findViewById(R.id.btn_item_wallet);
        playMoneyButton = view.findViewById(R.id.btn_item_play_money);
        ordersButton = view.findViewById(R.id.btn_item_orders);
        vipButton = view.findViewById(R.id.btn_item_vip);
        addressButton = view.findViewById(R.id.btn_item_address);
        getPlayMoneyButton = view.findViewById(R.id.btn_item_get_play_money);
        applyTeacherButton = view.findViewById(R.id.btn_item_apply_teacher);
        applyJudgeButton = view.findViewById(R.id.btn_item_apply_judge);

        feedsCountView = (TextView) view.findViewById(R.id.tv_feeds_count);
        followCountView = (TextView) view.findViewById(R.id.tv_follow_count);
        fansCountView = (TextView) view.findViewById(R.id.tv_fans_count);
        favoriteCountView = (TextView) view.findViewById(R.id.tv_favorite_count);
        workCountView = (TextView) view.findViewById(R.id.tv_work_count);
        nicknameView = (TextView) view.findViewById(R.id.tv_nickname);
        levelView = (TextView) view.findViewById(R.id.tv_level);
        signatureView = (TextView) view.findViewById(R.id.tv_signature);
        headerView = (RoundedAsyncImageView) view.findViewById(R.id.header);
        songCountView = (TextView) view.findViewById(R.id.tv_song_count);
        messageCountView = (TextView) view.findViewById(R.id.tv_message_count);
        vipIconView = (ImageView) view.findViewById(R.id.iv_vip_icon);
        vipTimeView = (TextView) view.findViewById(R.id.tv_vip_time);
        backgroundView = (ImageView) view.findViewById(R.id.iv_backgound);
        userView = view.findViewById(R.id.user);
        masterIconView = (ImageView) view.findViewById(R.id.imv_master);
        vipBadgeView = (ImageView) view.findViewById(R.id.imv_vip);

        // These four entries start hidden, though their ids still have cases in onClick.
        getPlayMoneyButton.setVisibility(View.GONE);
        applyTeacherButton.setVisibility(View.GONE);
        applyJudgeButton.setVisibility(View.GONE);
        addressButton.setVisibility(View.GONE);

        // The badge stays hidden until an unread count above 0 is known.
        messageCountView.setVisibility(View.GONE);

        view.findViewById(R.id.actionbar_left_container).setOnClickListener(this);
        view.findViewById(R.id.ab_settings).setOnClickListener(this);

        userView.setOnClickListener(this);
        headerView.setOnClickListener(this);

        feedsButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
        fansButton.setOnClickListener(this);
        songButton.setOnClickListener(this);
        classButton.setOnClickListener(this);
        mallButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        workButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        walletButton.setOnClickListener(this);
        playMoneyButton.setOnClickListener(this);
        ordersButton.setOnClickListener(this);
        vipButton.setOnClickListener(this);
        addressButton.setOnClickListener(this);
        getPlayMoneyButton.setOnClickListener(this);
        applyTeacherButton.setOnClickListener(this);
        applyJudgeButton.setOnClickListener(this);

        // The flag is set before the request so the reply is not dropped by uiHandler's viewsReady
        // check.
        viewsReady = true;
        loadProfile();
        // If the app has no unread state yet, the badge stays hidden from above; a count of 3
        // shows "3".
        if (EvtaTiaApplication.getUnreadState() != null) {
            int newNoticeCount = EvtaTiaApplication.getUnreadState().getNotice_count();
            if (newNoticeCount > 0) {
                messageCountView.setVisibility(View.VISIBLE);
                messageCountView.setText(newNoticeCount + "");
            } else {
                messageCountView.setVisibility(View.GONE);
                messageCountView.setText("");
            }
        }
    }

    /**
     * Requests the profile for the stored uid; the reply reaches uiHandler with arg1 set to
     * LOAD_PROFILE_REQ, which picks its case there.
     */
    void loadProfile() {
        Api.getInstance().requestProfile(false, uid,
                MessageObj.obtain(uiHandler, LOAD_PROFILE_REQ, 0));
    }

    /**
     * Clearing viewsReady makes uiHandler ignore any reply that arrives after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EvtaTiaApplication.getBus().unregisterSubscriber(this);
        viewsReady = false;
    }

    /**
     * Reloads with the uid already stored; it does not read the login again, unlike reloadAccount.
     */
    @Subscribe
    public void onEvent(AccountEvent event) {
        if (event != null) {
            loadProfile();
        }
    }

    /**
     * Reads the login again before requesting, so a changed account is picked up.
     */
    @Subscribe
    public void onEvent(UpdateProfileEvent event) {
        if (event != null) {
            reloadAccount();
        }
    }

    /**
     * Every tap builds the identity string first, then picks the target screen by view id.
     */
    @Override
    public void onClick(View v) {
        long uid = this.uid;
        // With no login there is no token.
        String token = EvtaTiaApplication.getInstance().getLogin() == null ? null : EvtaTiaApplication.getInstance().getLogin().getToken();
        String deviceId = EvtaTiaApplication.getInstance().getDeviceId();
        String version = AppInfo.getVersion();
        String params = "uid=" + uid + "&token=" + token + "&device-id=" + deviceId + "&version=" + version;
        switch (v.getId()) {
            // Both the user row and the avatar open the full profile, using the nickname and
            // avatar from the last reply or the login.
            case R.id.user:
            case R.id.header:
                startActivity(UserProfileActivity.newIntent(getContext(), this.uid,
                        nickName, avatar));
                break;
            case R.id.actionbar_left_container:
                startActivity(new Intent(getActivity(), QRCodeActivity.class));
                break;

            case R.id.ab_settings:
                // Started through the host activity, so result code 10100 is delivered to that
                // activity's onActivityResult rather than to this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), SettingActivity.class), 10100);
                break;
            case R.id.btn_feeds:
                getActivity().startActivity(FeedOfMineActiviy.newIntent(getContext(), false));
                break;
            case R.id.btn_follow:
                // Follow and fans open the same list screen and differ only in the Constants type
                // and title; the uid is passed as text.
                getActivity().startActivity(
                        BaseUserListActivity.newIntent(getActivity(), uid + "",
                                Constants.FOLLOW, EvtaTiaApplication.getInstance()
                                        .getString(R.string.follow)));
                break;
            case R.id.btn_fans:
                getActivity().startActivity(
                        BaseUserListActivity.newIntent(getActivity(), uid + "",
                                Constants.FANS, EvtaTiaApplication.getInstance()
                                        .getString(R.string.fans)));
                break;
            case R.id.btn_work:
            case R.id.btn_item_work:
                // This screen is opened with the app's current user id, not with the uid field.
                getActivity().startActivity(
                        WorkRecyclerActivity.newIntent(getActivity(), EvtaTiaApplication.getInstance().getCurrentUserId()));
                break;
            case R.id.btn_favorite:
                getActivity().startActivity(FavoriteOfMineActivity.newIntent(getActivity()));
                break;
            case R.id.btn_item_song:
                getActivity().startActivity(SongOfMineActivity.newIntent(getActivity()));
                break;
            case R.id.btn_item_class:
                getActivity().startActivity(new Intent(getActivity(), MyClassActivity.class));
                break;
            case R.id.btn_item_message:
                // The badge is hidden and the global unread count set to 0 before opening, so
                // later calls to updateNoticeCount keep it hidden until the count rises.
                messageCountView.setVisibility(View.GONE);
                if (EvtaTiaApplication.getUnreadState() != null) {
                    EvtaTiaApplication.getUnreadState().setNotice_count(0);
                }
                startActivity(new Intent(getActivity(), NoticeListActivity.class));
                break;
            case R.id.btn_item_vip:
                startActivity(WebPageActivity.newIntent(getActivity(), EvtaTiaApplication.getVipUrl(), "会员").putExtra("needShare", false));
                break;
            case R.id.btn_item_mall:
                StatisticsHelper.track("商城");
                startActivity(WebPageActivity.newIntent(getContext(), "http://shop.example/store/index",
                        "商城"));
                break;
            case R.id.btn_item_wallet:
                getActivity().startActivity(MyWalletActivity.newIntent(getActivity()));
                break;
            case R.id.btn_item_play_money:
                startActivity(WebPageActivity.newIntent(getActivity(), EvtaTiaApplication.getPlayMoneyUrl(), EvtaTiaApplication.getInstance().getString(R.string.wan_coin)).putExtra("needShare", false));
                break;
            case R.id.btn_item_orders:
                // A non-empty order URL configured in the app replaces this default.
                String url = "http://www.shop.example/store/order/list";
                if (!TextUtils.isEmpty(EvtaTiaApplication.getOrderListUrl())) {
                    url = EvtaTiaApplication.getOrderListUrl();
                }
                startActivity(WebPageActivity.newIntent(getContext(), url, "我的订单").putExtra("needShare", false));
                break;
            case R.id.btn_item_get_play_money:
                startActivity(WebPageActivity.newIntent(getActivity(), EvtaTiaApplication.getEarnPlayMoneyUrl(), "获取玩币").putExtra("needShare", false));
                return;
            case R.id.btn_item_apply_teacher: {
                startActivity(TeacherApplyActivity.newIntent(getActivity()));
                break;
            }
            case R.id.btn_item_apply_judge: {
                startActivity(JudgeApplyActivity.newIntent(getActivity()));
                break;
            }
        }
    }

    /**
     * With no login nothing changes; otherwise the identity fields are refreshed, and requests go
     * out only once views exist.
     */
    public void reloadAccount() {
        DataLogin login = EvtaTiaApplication.getInstance().getLogin();
        if (login != null) {
            uid = login.getUid();
            nickName = login.getNickname();
            avatar = login.getAvatar();

            if (viewsReady) {
                Api.getInstance().requestUserHome(true, uid, MessageObj.obtain(uiHandler, REQUEST_USER_HOME, 0));
                // Album and ScoreListItem are prepared with the application context together with
                // the user home request.
                Album.prepare(EvtaTiaApplication.getInstance());
                ScoreListItem.prepare(EvtaTiaApplication.getInstance());
            }
        }
    }

    /**
     * The handler tells replies apart by these codes, carried in msg.arg1, so they must stay
     * distinct from each other.
     */
    private static final int LOAD_PROFILE_REQ = 1011;
    private static final int REQUEST_USER_HOME = 10;
    private static final int REQUEST_GET_APPLY_TEACHER_STATE = 20;

    /**
     * Created as a field with no Looper argument, so it runs on the thread that built the
     * fragment; all reply handling and view updates happen here.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Replies arriving before onViewCreated or after onDestroy are dropped, since the view
            // fields may not be usable then.
            if (!viewsReady) {
                return;
            }

            switch (msg.arg1) {
                case LOAD_PROFILE_REQ: {
                    // The handler treats what == 1 as a successful reply; on success it first
                    // starts the teacher-apply state request, then parses the body.
                    if (msg.what == 1) {
                        Api.getInstance().requestGetApplyTeacherState(MessageObj.obtain(uiHandler, REQUEST_GET_APPLY_TEACHER_STATE, 0));
                        if (msg.obj != null && msg.obj instanceof MessageObj.Msg) {
                            MessageObj.Msg obj = (MessageObj.Msg) msg.obj;
                            String result = obj.result;
                            // profile is replaced on every successful reply, even when parsing
                            // yields no data, so a later updateNoticeCount sees the newest value.
                            profile = NewMineProfile.parse(result).getData();

                            ResponseLogger.log(result);
                            if (profile != null) {
                                nickName = profile.getNickname();
                                avatar = profile.getAvatar();
                                consultingAccountId = profile.getConsulting_account_id() + "";
                                commentAccountId = profile.getComment_account_id() + "";
                                bindProfile(profile);
                                // The server's push and IM settings are copied into the stored
                                // login and written to the app database, keeping the local login
                                // in line with the profile.
                                DataLogin login = EvtaTiaApplication.getInstance().getLogin();
                                if (login != null) {
                                    login.setPush_control(profile.getPush_control());
                                    login.setIm_control(profile.getIm_control());
                                    login.insert(EvtaTiaApplication.getInstance().getDatabase());
                                }
                            }
                        }
                    }
                    // The refresh spinner is stopped on both success and failure, so a failed
                    // request never leaves it spinning.
                    refreshLayout.setRefreshing(false);
                    break;
                }
                // A successful user home reply only starts the teacher-apply state request; its
                // body is not bound to any view.
                case REQUEST_USER_HOME: {
                    if (1 == msg.what) {
                        Api.getInstance().requestGetApplyTeacherState(MessageObj.obtain(uiHandler, REQUEST_GET_APPLY_TEACHER_STATE, 0));
                    }
                    refreshLayout.setRefreshing(false);
                    break;
                }
            }
        }
    };

    /**
     * First shows the app's global unread count; with isLoadProfile true and a non-empty notice
     * list, it adds each entry to that count and shows the sum. Example: global 2 and notices [1,
     * 3] show "6". Any exception, such as no unread state, is caught and ignored, leaving the
     * badge as last set.
     */
    public void updateNoticeCount(boolean isLoadProfile) {
        try {
            int newNoticeCount = EvtaTiaApplication.getUnreadState().getNotice_count();
            if (newNoticeCount > 0) {
                messageCountView.setVisibility(View.VISIBLE);
                messageCountView.setText(newNoticeCount + "");
            } else {
                // A count of 0 or less hides the badge; the text written here is not visible.
                messageCountView.setText("0");
                messageCountView.setVisibility(View.GONE);
            }
            if (isLoadProfile && !CollectionUtils.isEmpty(profile.getNotice())) {
                for (Integer count : profile.getNotice()) {
                    newNoticeCount += count;
                }
                if (newNoticeCount > 0) {
                    messageCountView.setVisibility(View.VISIBLE);
                    messageCountView.setText(newNoticeCount + "");
                } else {
                    messageCountView.setVisibility(View.GONE);
                    messageCountView.setText("");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A pull-to-refresh only reloads the profile; uiHandler stops the spinner when the reply
     * arrives.
     */
    @Override
    public void onRefresh() {
        loadProfile();
    }
}
