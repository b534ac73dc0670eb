package com.velmeno.smartwear.login;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.TipsActivity;
import com.velmeno.smartwear.WelcomeActivity;
import com.velmeno.smartwear.fragment.LoginFragment;
import com.velmeno.smartwear.fragment.RegisterByEmailFragment;
import com.velmeno.smartwear.fragment.ResetPwdFragment;
import com.velmeno.smartwear.fragment.SetPasswordFragment;
import com.velmeno.smartwear.net.CustomTextHttpResponseHandler;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.util.Utils;

/**
 * Host of the sign-in screens. It shows the screen the "index" extra names (the login-main page,
 * login, register by email, set password, reset password), moves to another one when a screen asks
 * through FragmentChangeCallback, and shows the screens' titles in its action bar.
 */
public class WheatekLoginActivity extends FragmentActivity implements FragmentChangeCallback {

	private static final String TAG = "WheatekLoginActivity";

	private TextView mTxtTitle;

	// sent once the first-login screens (profile, step target) or a third-party login are done
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_fragment_main);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.login_main_actionbar);
		mTxtTitle = (TextView) actionBar.getCustomView().findViewById(R.id.txt);

		int index = getIntent().getIntExtra("index", Utils.FRAGMENT_INDEX_LOGIN_MAIN);
		Log.d(TAG, "index: " + index);
		Fragment fragment = savedInstanceState == null ? getFragment(index) : null;
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
		}
		registerReceiver(mFinishReceiver, new IntentFilter(Utils.ACTIVITY_FINISH_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// screens restored from saved state need the callback again
		if (fragment instanceof LoginMainFragment) {
			((LoginMainFragment) fragment).setCallback(this);
		} else if (fragment instanceof LoginFragment) {
			((LoginFragment) fragment).setCallback(this);
		} else if (fragment instanceof RegisterByEmailFragment) {
			((RegisterByEmailFragment) fragment).setCallback(this);
		} else if (fragment instanceof SetPasswordFragment) {
			((SetPasswordFragment) fragment).setCallback(this);
		} else if (fragment instanceof ResetPwdFragment) {
			((ResetPwdFragment) fragment).setCallback(this);
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		mTxtTitle.setText(title);
	}

	@Override
	public void changeFragment(int position) {
		Fragment fragment = getFragment(position);
		if (fragment == null) {
			return;
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content, fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void changeFragment(int position, String extraStr) {
		// "jump": back to the first screen, then a new one (a login that reads the saved email)
		if ("jump".equals(extraStr)) {
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		changeFragment(position);
	}

	private Fragment getFragment(int index) {
		switch (index) {
		case Utils.FRAGMENT_INDEX_LOGIN_MAIN:
			LoginMainFragment loginMainFragment = new LoginMainFragment();
			loginMainFragment.setCallback(this);
			return loginMainFragment;

		case Utils.FRAGMENT_INDEX_LOGIN:
			LoginFragment loginFragment = new LoginFragment();
			loginFragment.setCallback(this);
			return loginFragment;

		case Utils.FRAGMENT_INDEX_LOGIN_REGISTER_BY_EMAIL:
			RegisterByEmailFragment registerFragment = new RegisterByEmailFragment();
			registerFragment.setCallback(this);
			return registerFragment;

		case Utils.FRAGMENT_INDEX_SET_PASSWORD:
			SetPasswordFragment setPasswordFragment = new SetPasswordFragment();
			setPasswordFragment.setCallback(this);
			return setPasswordFragment;

		case Utils.FRAGMENT_INDEX_RESET_PASSWORD:
			ResetPwdFragment resetPwdFragment = new ResetPwdFragment();
			resetPwdFragment.setCallback(this);
			return resetPwdFragment;

		default:
			// no screen for the other indexes (register by mobile, security code)
			return null;
		}
	}

	/**
	 * The login-main page: sign in with an account, register one by email, or sign in with QQ, WeChat
	 * or Weibo through ThirdpartLoginManager. A QQ or Weibo sign-in is logged in to the server here
	 * (a WeChat one in wxapi.WXEntryActivity) and goes on as LoginFragment's login does.
	 */
	public static class LoginMainFragment extends Fragment implements View.OnClickListener,
			BaseUIListener.QQLoginSuccess, BaseWeiboAuthListener.WeiboLoginSuccess,
			CustomTextHttpResponseHandler.OnLoggedCallback {

		private FragmentChangeCallback mCallback;
		// the login type of the sign-in under way, kept once the server has logged it in
		private String mLoginType;

		public void setCallback(FragmentChangeCallback callback) {
			mCallback = callback;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.login_main, null);
			view.findViewById(R.id.btn_account_exist).setOnClickListener(this);
			view.findViewById(R.id.btn_account_new).setOnClickListener(this);
			view.findViewById(R.id.qq).setOnClickListener(this);
			view.findViewById(R.id.wechat).setOnClickListener(this);
			view.findViewById(R.id.weibo).setOnClickListener(this);
			getActivity().setTitle(R.string.login_txt);
			return view;
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_account_exist:
				mCallback.changeFragment(Utils.FRAGMENT_INDEX_LOGIN);
				break;

			case R.id.btn_account_new:
				mCallback.changeFragment(Utils.FRAGMENT_INDEX_LOGIN_REGISTER_BY_EMAIL);
				break;

			case R.id.qq:
				ThirdpartLoginManager qqLoginManager = ThirdpartLoginManager.getInstance(getActivity());
				qqLoginManager.setQQCallback(this);
				qqLoginManager.qqLogin();
				break;

			case R.id.wechat:
				ThirdpartLoginManager.getInstance(getActivity()).wechatLogin();
				break;

			case R.id.weibo:
				ThirdpartLoginManager weiboLoginManager = ThirdpartLoginManager.getInstance(getActivity());
				weiboLoginManager.setWeiboCallback(this);
				weiboLoginManager.weiboLogin();
				break;

			default:
				break;
			}
		}

		@Override
		public void onQQLoginSuccess(String openId) {
			loginByThird(Utils.LOGIN_TYPE_QQ, openId, Utils.THIRD_LOGIN_TYPE_QQ);
		}

		@Override
		public void onWeiboLoginSuccess(String uid) {
			loginByThird(Utils.LOGIN_TYPE_WEIBO, uid, Utils.THIRD_LOGIN_TYPE_WEIBO);
		}

		private void loginByThird(String loginType, String id, int type) {
			mLoginType = loginType;
			RequestManager requestManager = RequestManager.getInstance();
			requestManager.setLoggedCallback(this);
			requestManager.requestLoginByThird(id, type);
		}

		@Override
		public void onLogged(int logged) {
			Log.d(TAG, "onLogged logged: " + logged);
			Utils.saveValueToSharedpreference(getActivity(), Utils.KEY_LOGIN_TYPE, mLoginType);
			// as LoginFragment.onLogged: a user with a profile goes on to the tips or the main
			// screen, others to the user info screen
			if (logged == 1) {
				Intent intent;
				if (Utils.isTipsPrompt(getActivity())) {
					intent = new Intent(getActivity(), TipsActivity.class);
				} else {
					intent = new Intent(getActivity(), WelcomeActivity.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				getActivity().finish();
			} else {
				Intent userInfoIntent = new Intent(getActivity(), FeaturesFragmentActivity.class);
				userInfoIntent.putExtra("index", 4);
				userInfoIntent.putExtra("flag", "isLogin");
				startActivity(userInfoIntent);
			}
		}
	}
}
