/*
 * Profile fragment for one user that picks its layout by platform level and is built through
 * newInstance, which stores uid, nickname, avatar and teacher flag as arguments.
 */
package me.evtatia.app.ui.profile;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calmetro.evtatia.R;

public class UserProfileFragment extends BaseUserProfileFragment {
	public void initLayoutId() {
		if(Build.VERSION.SDK_INT >= 21)
			layoutId = R.layout.user_profile_fragment_height_version;
		else
			layoutId = R.layout.user_profile_fragment;
	}

	/**
	 * Values set with setArguments are kept when the system re-creates the fragment.
	 */
	public static Fragment newInstance(long uid, String nickName, String avatar, boolean isTeacher) {
		Fragment fragment = new UserProfileFragment();
		Bundle args = new Bundle();
		args.putLong("uid", uid);
		args.putString("nickName", nickName);
		args.putString("avatar", avatar);
		args.putBoolean("isTeacher", isTeacher);
		fragment.setArguments(args);
		return fragment;
	}
}
