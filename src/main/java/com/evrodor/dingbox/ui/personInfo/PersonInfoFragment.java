/*
 * Shows and edits the user's profile (name, sex, birthday, region, mobile) and saves it to the
 * server. The working PersonInfo lives in the personInfo field and is also written into this
 * fragment's arguments under "personInfo" after every change, and refreshViews reloads the field
 * from there. Pushed child screens and the public setters write into that arguments copy too. A
 * copy saved locally by PersonInfo.savePersonInfo after loading serves as the baseline: when
 * toString of the working copy matches it, save and back just leave the screen, and otherwise save
 * sends updateProfile and back asks for confirmation. Region data is loaded once, cached in
 * SharedPref, and reused by the city picker.
 */
package com.evrodor.dingbox.ui.personInfo;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.baseWidget.WheelView.BirthDayPickDialog;
import com.evrodor.dingbox.common.baseWidget.WheelView.CustomDataPickDialog;
import com.evrodor.dingbox.common.baseWidget.WheelView.CustomDoubleDataPickDialog;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.data.api.DingPersonInfoApi;
import com.evrodor.dingbox.data.bean.PersonInfo;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;
import com.evrodor.dingbox.ui.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PersonInfoFragment extends BaseFragment implements View.OnClickListener {
    private ImageView backIcon;
    private TextView titleView;
    private TextView nextView;
    private LinearLayout nameContainer;
    private TextView nameView;
    private TextView mobileView;
    private LinearLayout sexContainer;
    private TextView sexView;
    private LinearLayout birthdayContainer;
    private TextView birthdayView;
    private LinearLayout cityContainer;
    private TextView cityView;
    private LinearLayout mobileContainer;
    private DingLoaddingDialog loadingDialog;

    /**
     * Working copy being edited. It is null until loadPersonInfo finishes or the arguments supply
     * one.
     */
    private PersonInfo personInfo;

    private CustomDataPickDialog sexPickDialog;
    private CustomDoubleDataPickDialog cityPickDialog;
    private BirthDayPickDialog birthdayPickDialog;

    private CustomDoubleDataPickDialog.Districts districts;
    private ArrayList sexList;
    private BirthDayPickDialog.BirthDayStruct birthDayStruct;

    /**
     * Starts with an empty Bundle so that every getArguments call in this class has a bundle to
     * read and write.
     */
    public PersonInfoFragment() {
        setArguments(new Bundle());
    }

    /**
     * Tells a caller of loadDistricts whether region data ended up available.
     */
    public interface CityCallback {
        void onSuccess();

        void onFailure();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_person_info;
    }

    @Override
    public void initViews(View view) {
        backIcon = (ImageView) view.findViewById(R.id.iv_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        nextView = (TextView) view.findViewById(R.id.tv_next);
        nameContainer = (LinearLayout) view.findViewById(R.id.person_name_container);
        sexContainer = (LinearLayout) view.findViewById(R.id.person_sex_container);
        birthdayContainer = (LinearLayout) view.findViewById(R.id.person_birthday_container);
        cityContainer = (LinearLayout) view.findViewById(R.id.person_city_container);
        mobileContainer = (LinearLayout) view.findViewById(R.id.person_mobile_container);
        nameView = (TextView) view.findViewById(R.id.person_name);
        mobileView = (TextView) view.findViewById(R.id.person_mobile);

        nameContainer.setOnClickListener(this);
        sexContainer.setOnClickListener(this);
        birthdayContainer.setOnClickListener(this);
        cityContainer.setOnClickListener(this);
        mobileContainer.setOnClickListener(this);

        sexView = (TextView) view.findViewById(R.id.person_sex);
        birthdayView = (TextView) view.findViewById(R.id.person_birthday);
        cityView = (TextView) view.findViewById(R.id.person_city);

        backIcon.setOnClickListener(this);
        nextView.setOnClickListener(this);

        titleView.setText("个人资料");
        nextView.setText(R.string.ding_save);

        initSexPicker();

        loadingDialog = new DingLoaddingDialog();
        cityPickDialog = new CustomDoubleDataPickDialog();
        cityPickDialog.setListener(new CustomDoubleDataPickDialog.CustomDataListener() {
            @Override
            public void onDataSelected(String province, String city) {
                personInfo.setProvince(province);
                personInfo.setCity(city);
                cityView.setText(personInfo.getRegion());
                // Every picker listener writes the changed object back into the arguments so that
                // refreshViews and the setters see the edit.
                getArguments().putSerializable("personInfo", personInfo);
            }
        });

        // The pickers and the loading dialog are built before personInfo is read, because
        // loadPersonInfo shows the loading dialog at once.
        initBirthdayPicker();

        //预先加载城市信息
        loadDistricts(null);

        //初始化personInfo
        personInfo = (PersonInfo) getArguments().getSerializable("personInfo");
        // A copy already held in the arguments is shown without a request. An example is when the
        // view is rebuilt after a pushed screen is popped.
        if (personInfo == null) {
            loadPersonInfo();
        } else {
            refreshViews();
        }

        ((PersonInfoActivity) getActivity()).setBackListener(new PersonInfoActivity.BackListener() {
            @Override
            public void onBack() {
                confirmExit();
            }
        });
    }

    @Override
    public void onDestroyView() {
        ((PersonInfoActivity) getActivity()).setBackListener(null);
        super.onDestroyView();
    }

    /**
     * The birthday range runs from January 1, 1900 to the current moment, and the preselected date
     * starts as today.
     */
    private void initBirthdayPicker() {
        birthdayPickDialog = new BirthDayPickDialog();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.YEAR, 1900);
        start.set(Calendar.MONTH, 0);
        start.set(Calendar.DAY_OF_MONTH, 1);
        Calendar end = Calendar.getInstance();
        birthDayStruct = new BirthDayPickDialog.BirthDayStruct();
        birthDayStruct.setStartDate(start);
        birthDayStruct.setEndDate(end);
        birthDayStruct.setCurrentDate(Calendar.getInstance());
        birthdayPickDialog.setData(birthDayStruct);
        birthdayPickDialog.setListener(new BirthDayPickDialog.CustomDataListener() {
            @Override
            public void onDataSelected(String year, String month, String day) {
                // Stores the picked parts joined as year-month-day, the same form the birthday
                // click handler splits on "-".
                birthdayView.setText(year + "-" + month + "-" + day);
                personInfo.setBirthday(year + "-" + month + "-" + day);
                getArguments().putSerializable("personInfo", personInfo);
            }
        });
    }

    /**
     * Only two options exist. Index 0 is preselected until a value is shown, "男" is stored as sex
     * 1 and "女" as sex 2.
     */
    private void initSexPicker() {
        sexPickDialog = new CustomDataPickDialog();
        sexList = new ArrayList<>();
        sexList.add("男");
        sexList.add("女");
        sexPickDialog.setData(sexList, 0);
        sexPickDialog.setListener(new CustomDataPickDialog.CustomDataListener() {
            @Override
            public void onDataSelected(String listdata) {
                sexView.setText(listdata);
                // Any other string updates the label but leaves the stored sex unchanged.
                if (listdata.equals("男")) {
                    personInfo.setSex(1);
                } else if (listdata.equals("女")) {
                    personInfo.setSex(2);
                }
                getArguments().putSerializable("personInfo", personInfo);
            }
        });

    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            confirmExit();
        } else if (view.getId() == R.id.tv_next) {
            // Compares with the locally saved copy by toString. If they are equal, nothing has
            // changed and the screen closes without a request.
            if (personInfo != null && PersonInfo.loadPersonInfo().toString().equals(personInfo.toString())) {
                ((PersonInfoActivity) getActivity()).defaultBackPressed();
            } else {
                savePersonInfo();
            }
        } else if (view.getId() == R.id.person_name_container) {
            ((PersonInfoActivity) getActivity()).pushFragment(new PersonNameFragment());
        } else if (view.getId() == R.id.person_sex_container) {
            if (!TextUtils.isEmpty(sexView.getText())) {
                // Preselects the shown value by its position in sexList.
                sexPickDialog.setData(sexList, sexList.indexOf(sexView.getText().toString()));
            }
            sexPickDialog.show(getChildFragmentManager(), sexPickDialog.getClass().getSimpleName());
        } else if (view.getId() == R.id.person_birthday_container) {
            // Only a 10-character value such as "1990-05-07" is parsed. It sets YEAR 1990, MONTH 4
            // (Calendar months start at 0, hence the minus one) and DAY_OF_MONTH 7.
            if (birthdayView.getText().toString().length() == 10) {
                String birthday = birthdayView.getText().toString();
                // These edits change the Calendar inside the birthDayStruct already handed to the
                // dialog in initBirthdayPicker, so the struct is not passed again.
                birthDayStruct.getCurrentDate().set(Calendar.YEAR, Integer.valueOf(birthday.split("-")[0]));
                birthDayStruct.getCurrentDate().set(Calendar.MONTH, Integer.valueOf(birthday.split("-")[1]) - 1);
                birthDayStruct.getCurrentDate().set(Calendar.DAY_OF_MONTH, Integer.valueOf(birthday.split("-")[2]));
            }
            birthdayPickDialog.show(getChildFragmentManager(), birthdayPickDialog.getClass().getSimpleName());
        } else if (view.getId() == R.id.person_city_container) {
            // Uses the region data from the preload when it arrived. Otherwise it loads the data
            // now and shows the picker from the success callback.
            if (districts != null) {
                // The current province and city are copied in before each show so the picker opens
                // on the user's region.
                districts.setSelectedCity(personInfo.getCity());
                districts.setSelectedProvince(personInfo.getProvince());
                cityPickDialog.setDistricts(districts);
                cityPickDialog.show(getChildFragmentManager(), cityPickDialog.getClass().getSimpleName());
            } else {
                loadDistricts(new CityCallback() {
                    @Override
                    public void onSuccess() {
                        districts.setSelectedCity(personInfo.getCity());
                        districts.setSelectedProvince(personInfo.getProvince());
                        cityPickDialog.setDistricts(districts);
                        cityPickDialog.show(getChildFragmentManager(), cityPickDialog.getClass().getSimpleName());
                    }

                    @Override
                    public void onFailure() {
                        DingToast.showText("获取地区失败");
                    }
                });
            }
        } else if (view.getId() == R.id.person_mobile_container) {
            ((PersonInfoActivity) getActivity()).pushFragment(new PersonInfoMobileFragment());
        }
    }


    //退出提醒
    private void confirmExit() {
        // Asks for confirmation only when a working copy exists and differs from the saved
        // baseline. Confirming dismisses the dialog and leaves through the default back handling.
        if (this.personInfo != null && !PersonInfo.loadPersonInfo().toString().equals(personInfo.toString())) {
            DingAlertDialog.createWithButtons(true, "确认放弃修改", getString(R.string.ding_cancel), getString(R.string.ding_ok), new DingAlertDialog.DialogListener() {
                @Override
                public void onCancel(BaseDialogFragment dialog) {

                }

                @Override
                public void onConfirm(BaseDialogFragment dialog) {
                    dialog.dismissSafely();
                    ((PersonInfoActivity) getActivity()).defaultBackPressed();
                }
            }).show(getActivity().getSupportFragmentManager());
        } else {
            ((PersonInfoActivity) getActivity()).defaultBackPressed();
        }
    }

    //设置姓名
    public void setName(String name) {
        // Null or empty input is ignored. The name is trimmed, while setMobile stores the number
        // as given.
        if (!TextUtils.isEmpty(name)) {
            // Reads the arguments copy rather than the field. refreshViews then reloads the field
            // from that same copy.
            PersonInfo personInfo = (PersonInfo) getArguments().getSerializable("personInfo");
            personInfo.setProfileName(name.trim());
            getArguments().putSerializable("personInfo", personInfo);
            refreshViews();
        }
    }

    //设置手机号
    public void setMobile(String mobile) {
        if (!TextUtils.isEmpty(mobile)) {
            PersonInfo personInfo = (PersonInfo) getArguments().getSerializable("personInfo");
            personInfo.setMobileNum(mobile);
            getArguments().putSerializable("personInfo", personInfo);
            refreshViews();
        }
    }

    //加载地区信息
    public void loadDistricts(final CityCallback callback) {
        // Sends the last stored update time, or 0 if none was stored yet.
        int updateTime = SharedPref.getIntOrDefault("districtUpdateTime", 0);
        getApi().getLocationInfo(updateTime).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber() {
            @Override
            public void onNext(Object o) {
                handleDistricts((BaseResponse<CustomDoubleDataPickDialog.Districts>) o);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (callback != null) {
                    callback.onFailure();
                }
            }

            public void handleDistricts(BaseResponse<CustomDoubleDataPickDialog.Districts> response) {
                Gson gson = new Gson();
                // Code 0 means fresh data: districts is replaced, and its update time and the
                // province list as JSON are cached.
                if (response.getCode() == 0) {
                    districts = response.getData();
                    SharedPref.putInt("districtUpdateTime", districts.getUpdatedTime());
                    SharedPref.putString("districts", gson.toJson(districts.getProvinces()));
                } else {
                    // For any other code, the cached province list is rebuilt into a new Districts
                    // without an update time. If the cache is empty, districts keeps whatever it
                    // held before, possibly null.
                    String districtsStr = SharedPref.getStringOrDefault("districts", "");
                    if (!TextUtils.isEmpty(districtsStr)) {
                        ArrayList<CustomDoubleDataPickDialog.Province> provinces = gson.fromJson(districtsStr, new TypeToken<ArrayList<CustomDoubleDataPickDialog.Province>>() {
                        }.getType());
                        districts = new CustomDoubleDataPickDialog.Districts();
                        districts.setProvinces(provinces);
                    }
                }
                // Success is reported only when region data exists after either branch.
                if (callback != null) {
                    if (districts != null) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }

            }
        });
    }

    private DingPersonInfoApi api;

    //获取api
    private DingPersonInfoApi getApi() {
        // Builds the Retrofit service on first use and reuses it for later requests.
        if (api == null) {
            AuthRetrofitFactory factory = new AuthRetrofitFactory(getActivity().getApplicationContext());
            api = factory.createRetrofit().create(DingPersonInfoApi.class);
        }
        return api;
    }


    //加载以前用户的资料信息
    public void loadPersonInfo() {
        // The dialog opened here is dismissed in onFinish.
        loadingDialog.show(getChildFragmentManager(), loadingDialog.getClass().getSimpleName());
        getApi().getProfile().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber() {
            @Override
            public void onNext(Object o) {
                handlePersonInfo((BaseResponse<PersonInfo>) o);
            }

            @Override
            public void onFinish() {
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // On a network error or an unsuccessful response, an empty PersonInfo becomes the
                // working copy so the picker listeners have an object to write into. The views are
                // not refreshed in these cases.
                personInfo = PersonInfo.createEmpty();
                getArguments().putSerializable("personInfo", personInfo);
            }

            public void handlePersonInfo(BaseResponse<PersonInfo> response) {
                if (response.isSuccess()) {
                    personInfo = response.getData();
                    getArguments().putSerializable("personInfo", personInfo);
                    refreshViews();
                    // Saving the fetched profile locally sets the baseline that the save and exit
                    // checks compare against.
                    PersonInfo.savePersonInfo(personInfo);
                } else {
                    personInfo = PersonInfo.createEmpty();
                    getArguments().putSerializable("personInfo", personInfo);
                }
            }
        })
        ;
    }

    // 更新页面信息
    public void refreshViews() {
        // Skips the update when the view does not exist, as while a pushed screen has replaced it.
        // The arguments copy still holds the changes for the next refresh.
        if (getView() != null) {
            personInfo = (PersonInfo) getArguments().getSerializable("personInfo");
            if (personInfo != null) {
                nameView.setText(personInfo.getProfileName());
                // A sex value other than 1 or 2 leaves the label's current text.
                if (personInfo.getSex() == 1) {
                    sexView.setText("男");
                } else if (personInfo.getSex() == 2) {
                    sexView.setText("女");
                }
                birthdayView.setText(personInfo.getBirthday());
                cityView.setText(personInfo.getRegion());
                mobileView.setText(personInfo.getMobileNum());
            }
        }
    }

    public static PersonInfoFragment findPersonInfoFragment(FragmentActivity activity) {
        // Looks up the tag PersonInfoActivity used when adding this fragment. It returns null when
        // no fragment with that tag is attached.
        return (PersonInfoFragment) activity.getSupportFragmentManager().findFragmentByTag(PersonInfoFragment.class.getSimpleName());
    }

    // 保存个人资料
    public void savePersonInfo() {
        // With no working copy yet, nothing is sent.
        if (personInfo != null) {
            loadingDialog.show(getChildFragmentManager(), loadingDialog.getClass().getSimpleName());
            getApi().updateProfile(personInfo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber() {
                @Override
                public void onNext(Object o) {
                    handleSave((BaseResponse<String>) o);
                }

                @Override
                public void onFinish() {
                    loadingDialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    DingToast.showText("保存失败");
                }

                public void handleSave(BaseResponse<String> response) {
                    if (response.isSuccess()) {
                        // Posted to a Handler, so the toast and the exit run only after the
                        // current subscriber callback has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                DingToast.showText("保存成功");
                                ((PersonInfoActivity) getActivity()).defaultBackPressed();
                            }
                        });
                    } else {
                        // An unsuccessful response keeps the user on the screen with the edits
                        // intact.
                        DingToast.showText("保存失败");
                    }
                }
            })
            ;
        }
    }
}
