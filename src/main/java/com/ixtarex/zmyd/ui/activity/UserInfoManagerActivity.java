/*
 * Shows the signed-in user's profile screen and lets the user edit it. onCreate starts
 * fetchUserInfo with UserInfoLoadCallback, then binds views and listeners. The callback parses the
 * JSON into userInfo, fills the views, builds the level rows and experience bar, and saves the
 * bean to SessionCache. Sex and birth date are sent directly through updateUserInfo and reload on
 * success. Nickname, email and avatar open other screens, and their return reloads through
 * onActivityResult. Logout runs after a confirm dialog through LogoutCallback, which clears the
 * session, posts message 100 to messageHandler and opens LoginActivity.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.AlertStringAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.UserInfoBean;
import com.ixtarex.zmyd.crop.ClipImageLayout;
import com.ixtarex.zmyd.crop.CropImageActivity;
import com.ixtarex.zmyd.crop.ImageCompressUtil;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.UserFragment;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.PhotoPicker;
import com.ixtarex.zmyd.unit.SharedPrefsHelper;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.view.CommonDialog;
import com.ixtarex.zmyd.view.MyProgressBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class UserInfoManagerActivity extends BaseHeadActivity implements View.OnClickListener {
    private ImageView avatarView, userTypeBackgroundView;
    private TextView usernameView, userTypeNameView, storeNameView, payIntegralView;
    private LinearLayout userLevelNameLayout, userLevelSectionLayout;
    private MyProgressBar experienceBar;
    private TextView nextCountView, nextNextCountView;
    private LinearLayout nicknameLayout, sexLayout, ageLayout, phoneLayout, emailLayout, addressLayout,
            passwordLayout ,payPasswordLayout;
    private TextView nicknameView, sexView, ageView, phoneView, emailView;
    private Button logoutButton;
    /**
     * Null until the first load finishes. It is replaced on every reload, and the nickname and
     * email screens receive it serialized as JSON.
     */
    private UserInfoBean userInfo;
    /**
     * Static handle to the live screen, set in onCreate so other screens can reach it. Nothing in
     * this class clears it.
     */
    public static Activity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_manager);
        instance = this;
        // The header back button does the same as the back key in onKeyDown. It marks UserFragment
        // as not needing a refresh and calls its onResume directly before closing.
        setHeadTitle("个人资料", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserFragment.needsRefresh = false;
                UserFragment.currentInstance.onResume();
                finish();
            }
        });
        // The fetch starts before bindViews. UserInfoLoadCallback writes to the view fields, so
        // they must be bound by the time the response is handled.
        initViews();
        bindViews();
        bindClickListeners();
    }

    /**
     * Despite its name, this only requests the profile. It is called again after each edit to
     * reload the whole screen.
     */
    private void initViews() {
        ApiRequests.fetchUserInfo(context, new UserInfoLoadCallback(context));
    }


    /**
     * Builds one cell of a level row. item 0 gives the top row with the level name, and any other
     * value gives the section_name row. Reads userInfo, so it is only valid after a load. It is
     * only called from the loop over user_level_info, so the list size is at least 1 in the width
     * division.
     */
    public View createLevelView(Context context, UserInfoBean.UserLevelInfo userLevelInfo, int item) {
        View view = View.inflate(context, R.layout.item_user_info_level, null);
        TextView textView = (TextView) view.findViewById(R.id.level);
        if (item == 0) {
            textView.setText(userLevelInfo.name);
        } else {
            textView.setText(userLevelInfo.section_name);
        }
        // Fewer than 4 levels use 14sp text; 4 or more use 10sp so that the narrower cells still
        // fit.
        if (userInfo.user_level_info.size() < 4) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        // Splits the screen width minus 30dp evenly across the levels. For example, if 30dp is
        // 90px on a 1080px screen, five levels get (1080 - 90) / 5 = 198px each.
        textView.setWidth((MainActivity.screenWidth - DensityUtil.dip2px(context, 30)) / userInfo.user_level_info.size());
        return view;
    }

    private void bindViews() {
        avatarView = (ImageView) findViewById(R.id.avatar);
        usernameView = (TextView) findViewById(R.id.username);
        userTypeBackgroundView = (ImageView) findViewById(R.id.user_type_background);
        userTypeNameView = (TextView) findViewById(R.id.user_type_name);
        storeNameView = (TextView) findViewById(R.id.store_name);
        payIntegralView = (TextView) findViewById(R.id.user_pay_integral);
        userLevelNameLayout = (LinearLayout) findViewById(R.id.user_level_info_name_layout);
        experienceBar = (MyProgressBar) findViewById(R.id.user_experience);
        userLevelSectionLayout = (LinearLayout) findViewById(R.id.user_level_info_section_layout);
        nextCountView = (TextView) findViewById(R.id.next_count);
        nextNextCountView = (TextView) findViewById(R.id.next_next_count);
        nicknameLayout = (LinearLayout) findViewById(R.id.user_nickname_layout);
        nicknameView = (TextView) findViewById(R.id.user_nickname);
        sexLayout = (LinearLayout) findViewById(R.id.sex_layout);
        sexView = (TextView) findViewById(R.id.sex);
        ageLayout = (LinearLayout) findViewById(R.id.age_layout);
        ageView = (TextView) findViewById(R.id.age);
        phoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
        phoneView = (TextView) findViewById(R.id.phone);
        emailLayout = (LinearLayout) findViewById(R.id.user_email_layout);
        emailView = (TextView) findViewById(R.id.user_email);
        addressLayout = (LinearLayout) findViewById(R.id.address_layout);
        passwordLayout = (LinearLayout) findViewById(R.id.password_layout);
        payPasswordLayout = (LinearLayout) findViewById(R.id.pay_password_layout);
        logoutButton = (Button) findViewById(R.id.btn_logout);
    }

    /**
     * Every listener is this activity, and onClick dispatches on the view id.
     */
    private void bindClickListeners() {
        avatarView.setOnClickListener(this);
        nicknameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        payPasswordLayout.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar:
                // onActivityResult handles the outcome. Request code 2 is read as a picked image
                // with a data Uri, and request code 1 as a camera shot stored in
                // PhotoPicker.cameraFile.
                PhotoPicker.selectPhoto(context);
                break;
            case R.id.btn_logout:
                CommonDialog.Builder builder = new CommonDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("确定退出当前账号?");

                builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The logout request is sent only after the user confirms. The dialog is
                        // passed along so that LogoutCallback dismisses it once the server
                        // replies.
                        ApiRequests.logout(context, new LogoutCallback(context, dialog));
                    }
                });
                builder.create().show();
                break;
            case R.id.user_nickname_layout:
                // The title extra chooses which field the shared edit screen changes. Request code
                // 101 makes onActivityResult reload the profile when that screen returns.
                startActivityForResult(new Intent(context, ChangeUserNickNameOrEmailActivity.class).putExtra("conn", new Gson().toJson(userInfo)).putExtra("title", "修改昵称"), 101);
                break;
            case R.id.sex_layout:
                showSexDialog();
                break;
            case R.id.age_layout:
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear counts from 0, hence the +1. Month and day are not
                        // zero-padded, and this same string is what gets sent to the server.
                        String time = year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
                        SimpleDateFormat simpl = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date date  = simpl.parse(time);
                            // The picked day parses to local midnight. That means choosing today
                            // is still earlier than now and is accepted, while any later day shows
                            // the error toast.
                            long times = date.getTime() - System.currentTimeMillis();
                            if(times < 0){
                                // Only the birth date is filled in here. The sex slot gets -1,
                                // where showSexDialog passes the chosen index.
                                ApiRequests.updateUserInfo(context, "", -1, time, "", new ApiResponseHandler(context) {
                                    @Override
                                    public void onInfoString(String string) {
                                        super.onInfoString(string);
                                        ToastUtils.showToast("修改成功", context);
                                        initViews();
                                    }
                                });
                            }else{
                                ToastUtils.showToast("请选择正确的时间", context);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
                dpd.setVibrate(false);
                dpd.setYearRange(1945, 2028);
                dpd.setCloseOnSingleTapDay(false);
                dpd.show(getSupportFragmentManager(), "datepicker");
                break;
            case R.id.user_email_layout:
                startActivityForResult(new Intent(context, ChangeUserNickNameOrEmailActivity.class).putExtra("conn", new Gson().toJson(userInfo)).putExtra("title", "修改邮箱"), 101);
                break;
            case R.id.address_layout:
                startActivity(new Intent(context, ManagerAddressActivity.class));
                break;
            case R.id.password_layout:
                startActivity(new Intent(context, ChangeLoginPasswordActivity.class));
                break;
            case R.id.pay_password_layout:
                // set_paypwd comes from the bean cached by the last successful load. It only picks
                // the screen title, "modify" or "set".
                if(SessionCache.getUserInfo().set_paypwd) {
                    startActivity(new Intent(context, SetPayPassWordActivity.class).putExtra("title", "修改支付密码"));
                }else{
                    startActivity(new Intent(context, SetPayPassWordActivity.class).putExtra("title", "设置支付密码"));
                }
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null intent, as when the pick is cancelled, does nothing. The compressed bitmap is
        // handed to the crop screen through the static ClipImageLayout.sourceBitmap rather than
        // through the intent.
        if (requestCode == 2) {
            if (intent != null) {
                ClipImageLayout.sourceBitmap = ImageCompressUtil.compress(ImageCompressUtil.getBitmapFromUri(intent.getData(), context), context);
                Log.e("123", ClipImageLayout.sourceBitmap.toString());
                Intent intent1 = new Intent(context, CropImageActivity.class);
                startActivityForResult(intent1, 110);
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri uri = Uri.fromFile(PhotoPicker.cameraFile);
            String path = String.valueOf(uri);
            LogUtil.logError("Uri == " + path.substring(7, path.length()));
            ClipImageLayout.sourceBitmap = ImageCompressUtil.compress(path.substring(7, path.length()), context);
            Intent intent1 = new Intent(context, CropImageActivity.class);
            startActivityForResult(intent1, 110);
        } else if (requestCode == 110 || requestCode == 101) {
            initViews();
        }
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * The list order sets the value sent as the sex argument: 0 for 保密, 1 for 男, 2 for 女. The
     * dialog is shown first and only then given its content view and wrap-content size on its
     * window.
     */
    private void showSexDialog(){
        View view= LayoutInflater.from(context).inflate(R.layout.altertdialog_switch, null);
        List<String> list=new ArrayList<>();
        list.add("保密");
        list.add("男");
        list.add("女");
        ListView listView=(ListView)view.findViewById(R.id.list);
        AlertStringAdapter sexAdapter=new AlertStringAdapter(context);
        listView.setAdapter(sexAdapter);
        sexAdapter.items.clear();
        sexAdapter.items.addAll(list);
        sexAdapter.notifyDataSetChanged();
        final AlertDialog wxDialog=new AlertDialog.Builder(context).create();
        wxDialog.show();
        wxDialog.getWindow().setContentView(view);
        WindowManager.LayoutParams lp = wxDialog.getWindow().getAttributes();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wxDialog.getWindow().setAttributes(lp);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ApiRequests.updateUserInfo(context, "", position, "", "", new ApiResponseHandler(context) {
                    @Override
                    public void onInfoString(String string) {
                        super.onInfoString(string);
                        ToastUtils.showToast("修改成功", context);
                        initViews();
                    }
                });
                wxDialog.dismiss();
            }
        });
    }

    /**
     * Shows a loading state while the logout request runs. It only acts on a successful reply.
     */
    class LogoutCallback extends ApiResponseHandler {
        private DialogInterface dialog;

        public LogoutCallback(Context context, DialogInterface dialog) {
            super(context);
            this.dialog = dialog;
            this.enableLoading();
        }

        @Override
        public void onInfoString(String string) {
            // Closes the confirm dialog and broadcasts FINISH_MAIN to whatever screen listens for
            // it. It posts message 100 to reset the push alias, clears the session and cached
            // user, shows the server's message, then replaces this screen with the login screen.
            super.onInfoString(string);
            dialog.dismiss();
            sendBroadcast(new Intent("FINISH_MAIN"));
            messageHandler.sendMessage(messageHandler.obtainMessage(100));
            SessionCache.logout(context);
            SessionCache.clearUserInfo();
            ToastUtils.showToast(string, context);
            startActivity(new Intent(UserInfoManagerActivity.this, LoginActivity.class));
            finish();
        }
    }

    class UserInfoLoadCallback extends ApiResponseHandler {

        public UserInfoLoadCallback(Context context) {
            super(context);
            this.withLoading("请稍候...");
        }

        @Override
        public void onInfoString(String string) {
            super.onInfoString(string);
            // Each load builds a new bean from the response. Every field shown below comes from
            // it.
            userInfo = new Gson().fromJson(string, UserInfoBean.class);
            LogUtil.logError(userInfo.toString());
            if (!TextUtils.isEmpty(userInfo.avatar)) {
                ImageLoaderUtil.displayImage(userInfo.avatar, avatarView);
            }
            usernameView.setText(userInfo.username);
            // Levels "1" and "2" share a background, as do "3" and "4". "5" has its own, and any
            // other value leaves the image unchanged.
            switch (userInfo.user_level){
                case "1":userTypeBackgroundView.setImageResource(R.mipmap.ic_dengji_type);break;
                case "2":userTypeBackgroundView.setImageResource(R.mipmap.ic_dengji_type);break;
                case "3":userTypeBackgroundView.setImageResource(R.mipmap.ic_dengji_type1);break;
                case "4":userTypeBackgroundView.setImageResource(R.mipmap.ic_dengji_type1);break;
                case "5":userTypeBackgroundView.setImageResource(R.mipmap.ic_dengji_type2);break;
            }
            userTypeNameView.setText(userInfo.user_level_name);
            // A positive member_type shows the store line; zero or less hides it.
            if (userInfo.member_type > 0) {
                storeNameView.setVisibility(View.VISIBLE);
                storeNameView.setText("所属店铺：" + userInfo.store_name);
            } else {
                storeNameView.setVisibility(View.GONE);
            }
            payIntegralView.setText("当前消费积分：" + userInfo.pay_score);
            // Both rows are emptied first because this callback runs again after every edit, and
            // old cells would otherwise pile up.
            userLevelNameLayout.removeAllViews();
            userLevelSectionLayout.removeAllViews();
            for (int i = 0; i < userInfo.user_level_info.size(); i++) {
                userLevelNameLayout.addView(createLevelView(context, userInfo.user_level_info.get(i), 0));
                userLevelSectionLayout.addView(createLevelView(context, userInfo.user_level_info.get(i), 1));
            }
            experienceBar.setMax(100);
            int currentProgress = 0;
            if (userInfo.user_level_info.size() > 1) {
                // Integer share of the bar per gap between levels. 5 levels give 100 / 4 = 25, and
                // 3 levels give 50.
                int itemProgress = 100 / (userInfo.user_level_info.size() - 1);
                for (int i = 0; i < userInfo.user_level_info.size(); i++) {
                    if (userInfo.user_level_name.equals(userInfo.user_level_info.get(i).name)) {
                        // Bar position by the index of the current level. Last level: 100.
                        // Other level i: i gaps plus the fraction of the way from section i to
                        // section i+1. For example, i = 1 with sections 100 and 300 and score 200
                        // gives 25 + 0.5 × 25 = 37. If no name matches, progress stays 0.
                        if (i == userInfo.user_level_info.size() - 1) {
                            currentProgress = 100;
                        } else {
                            currentProgress = itemProgress * i +
                                    (int) (((double) (userInfo.score - userInfo.user_level_info.get(i).section) /
                                            (userInfo.user_level_info.get(i + 1).section - userInfo.user_level_info.get(i).section)) * itemProgress);
                        }

                        break;
                    }
                }
            } else {
                // With one level, or none, the bar is shown full.
                currentProgress = 100;
            }
            experienceBar.setProgress(currentProgress);
            nextCountView.setText(String.valueOf(userInfo.next_count));
            nextNextCountView.setText(String.valueOf(userInfo.next_next_count));
            nicknameView.setText(userInfo.user_nickname);
            sexView.setText(userInfo.sex);
            ageView.setText(userInfo.age);
            // The phone row shows username, since the bean is read for no separate phone field
            // here.
            phoneView.setText(userInfo.username);
            emailView.setText(userInfo.user_email);
            // Cached so that later reads, such as the pay-password check in onClick, see the
            // latest profile.
            SessionCache.saveUserInfo(userInfo);
        }
    }

    /**
     * Only message 100, posted by LogoutCallback, is acted on; any other code is just logged. It
     * sets an empty alias and null tags through JPush, and the outcome arrives in
     * tagAliasCallback.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    Log.e("PUSH", "Set alias in handler." + (String) msg.obj);
                    JPushInterface.setAliasAndTags(UserInfoManagerActivity.this, "", null, tagAliasCallback);
                    break;
                default:
                    Log.e("PUSH", "Unhandled msg - " + msg.what);
            }
        }
    };

    private final TagAliasCallback tagAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    // Code 0 is the JPush success result. The stored flag is then set to false so
                    // that the alias reads as not set after logout.
                    SharedPrefsHelper.putBoolean("alias_sucess", false);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The back key repeats the header back button's UserFragment refresh step. It then falls
     * through to the default handling, which closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                UserFragment.needsRefresh = false;
                UserFragment.currentInstance.onResume();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
