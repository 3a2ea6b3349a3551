/*
 * Lets the user type a medicine name and shows either a saved-history list or live search results
 * in one content frame. It can also add the typed name as a new medicine. A text watcher drives
 * the switching: empty input swaps in SearchHistoryFragment, and input that stays unchanged for
 * 500 ms with at least two characters swaps in SearchResultFragment. The history fragment stores
 * its list here through updateHistory, so the next history fragment built from historyList can
 * start from it. Adding a medicine or tapping a history entry ends in finishWithResult, which
 * hands a Medicine back to the fragment that called start.
 */
package com.evrodor.dingbox.ui.search;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.data.api.DingPlanApi;
import com.evrodor.dingbox.data.bean.Medicine;
import com.evrodor.dingbox.data.request.ReqAddMedicine;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResAddMedicine;
import com.evrodor.dingbox.data.response.ResMedicineInfo;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.dialog.DingToast;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchActivity extends BaseActivity {
  private LinearLayout inputBoxLayout;
  private EditText inputEditText;
  private ImageView clearButton;
  private FrameLayout contentLayout;
  private FrameLayout focusLayout;
  private ImageView backButton;
  private TextView saveButton;
  /**
   * Latest trimmed input, rewritten on every text change; each delayed search compares its own
   * copy against this to tell whether typing has moved on.
   */
  private String keyword;
  private DingPlanApi planApi;
  /**
   * Cache of history entries, filled by the history fragment and passed into each new history
   * fragment. It must stay an ArrayList instance because showHistoryFragment casts it to one.
   */
  private List<ResMedicineInfo> historyList = new ArrayList<>();
  /**
   * Created with the activity on the main thread, so the delayed search runs there and can swap
   * fragments.
   */
  private Handler handler = new Handler();

  public static void start(Fragment fragment) {
    // Request code 1001 identifies this screen's result in the caller's onActivityResult; a
    // successful add or pick carries a Medicine under "info_key".
    fragment.startActivityForResult(new Intent(fragment.getActivity(), SearchActivity.class), 1001);
  }

  @Override
  public int getLayoutId() {
    return R.layout.ding_activity_search_layout;
  }

  @Override
  public void initView() {
    inputBoxLayout = (LinearLayout) findViewById(R.id.ding_activity_search_layout_inputboxlayout);
    inputEditText = (EditText) findViewById(R.id.ding_activity_search_layout_edittext);
    inputEditText.addTextChangedListener(textWatcher);
    // Focusing an empty box brings back the history list; every other focus change, including
    // losing focus, hides the keyboard.
    inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        Log.d(className, "onFocusChange: " + hasFocus);
        String text = inputEditText.getText().toString();
        if (hasFocus && TextUtils.isEmpty(text)) {
          showHistoryFragment();
        } else {
          Utils.hideKeyboard(SearchActivity.this);
        }
      }
    });
    // The clear button's parent is what gets shown or hidden, and it starts hidden because the box
    // starts empty.
    clearButton = (ImageView) findViewById(R.id.ding_activity_search_layout_clearbt);
    ((View) clearButton.getParent()).setVisibility(View.GONE);
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        inputEditText.setText("");
      }
    });
    contentLayout = (FrameLayout) findViewById(R.id.ding_activity_search_layout_contentlayout);
    focusLayout = (FrameLayout) findViewById(R.id.ding_activity_search_layout_focuslayout);
    // Touching the background moves focus off the input, which fires the focus listener above and
    // so hides the keyboard.
    focusLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        inputEditText.clearFocus();
        focusLayout.requestFocus();
        // Returning false leaves the touch unconsumed, so the touched views still handle it.
        return false;
      }
    });
    backButton = (ImageView) findViewById(R.id.ding_activity_search_layout_titleback);
    saveButton = (TextView) findViewById(R.id.ding_activity_search_layout_savebt);
    // Only the text watcher turns this on, and only while the trimmed input is non-empty.
    saveButton.setEnabled(false);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String name = inputEditText.getText().toString();
        if (TextUtils.isEmpty(name.trim())) {
          //保存失败文案
          DingToast.showCentered("请输入药物名称...");
        } else {
          // The text is passed as typed, untrimmed, even though the emptiness check above used the
          // trimmed form.
          addMedicine(name);
        }
      }
    });
  }

  @Override public void initData() {
    showHistoryFragment();
  }

  private final TextWatcher textWatcher = new TextWatcher() {
    // Recorded before each edit so afterTextChanged can tell whether this edit filled a box that
    // was empty.
    boolean wasEmpty;

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      wasEmpty = TextUtils.isEmpty(s.toString());
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override public void afterTextChanged(Editable s) {
      keyword = s.toString().trim();
      if (keyword.length() == 0) {
        //搜索框内容为空,返回
        ((View) clearButton.getParent()).setVisibility(View.GONE);
        // Clearing turns whitespace-only input into a truly empty box.
        s.clear();
        showHistoryFragment();
        saveButton.setEnabled(false);
      } else {
        if (wasEmpty) {
          // Only on the edit that fills an empty box, the cursor moves to the trimmed keyword's
          // length.
          inputEditText.setSelection(keyword.length());
        }
        ((View) clearButton.getParent()).setVisibility(View.VISIBLE);
        saveButton.setEnabled(true);
        // Debounce: each edit posts its own 500 ms check holding a copy of the keyword. For
        // example, typing "as" and then "asp" within 500 ms makes the "as" check find keyword ==
        // "asp" and do nothing, while the "asp" check loads results.
        final String keyWord = keyword;
        handler.postDelayed(new Runnable() {
          @Override public void run() {
            if (TextUtils.equals(keyWord, keyword)) {
              Log.d(className, "run: getResultByKeyWord:" + keyWord + "-");
              // A one-character keyword such as "a" never triggers a search; keyWord is never
              // empty here, because this branch runs only for non-empty input.
              if (TextUtils.isEmpty(keyWord) || keyWord.length() >= 2) {
                showResultFragment(keyWord);
              }
            }
          }
        }, 500);
      }
    }
  };

  /**
   * Replaces the list's contents but keeps the same ArrayList, so the cast in showHistoryFragment
   * stays valid.
   */
  public void updateHistory(List<ResMedicineInfo> data) {
    historyList.clear();
    historyList.addAll(data);
  }

  public void showHistoryFragment() {
    replaceFragment(R.id.ding_activity_search_layout_contentlayout,
        SearchHistoryFragment.newInstance((ArrayList<ResMedicineInfo>) historyList));
  }

  public void showResultFragment(String keyword) {
    replaceFragment(R.id.ding_activity_search_layout_contentlayout,
        SearchResultFragment.newInstance(keyword));
  }

  /**
   * Sends the request on an IO thread and handles the reply on the main thread. Only a reply with
   * code 0 and non-null data closes the screen; an error, any other code or missing data shows the
   * retry toast and leaves the activity open.
   */
  public void addMedicine(final String medicineName) {
    ReqAddMedicine reqAddMedicine = new ReqAddMedicine();
    reqAddMedicine.setMedicineName(medicineName);
    getPlanApi().addMedicine(reqAddMedicine).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<BaseResponse<ResAddMedicine>>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
            e.printStackTrace();
            DingToast.showCentered("添加失败...请重试");
          }

          @Override public void onNext(BaseResponse<ResAddMedicine> baseResponse) {
            if (baseResponse == null || baseResponse.getCode() != 0) {
              DingToast.showCentered("添加失败...请重试");
            } else {
              if (baseResponse.getData() != null) {
                finishWithResult(buildMedicine(baseResponse.getData().getMedicineId(),medicineName));
              } else {
                DingToast.showCentered("添加失败...请重试");
              }
            }
          }
        });
  }

  /**
   * The new medicine gets source type 1 and the id from the server, and no prescription type is
   * set.
   */
  private Medicine buildMedicine(int medicineId, String medicingName) {
    Medicine medicine=new Medicine();
    medicine.setMedicineName(medicingName);
    medicine.setMedicineId(medicineId);
    medicine.setSourceType(1);
    return medicine;
  }

  public void finishWithResult(Medicine medicine){
    Intent intent=new Intent();
    intent.putExtra("info_key",medicine);
    setResult(RESULT_OK,intent);
    finish();
  }

  /**
   * Built on first use and then reused; the history fragment also makes its requests through this
   * instance.
   */
  public DingPlanApi getPlanApi() {
    if (planApi == null) {
      AuthRetrofitFactory authRetrofitFactory = new AuthRetrofitFactory(this);
      planApi = authRetrofitFactory.createRetrofit().create(DingPlanApi.class);
    }
    return planApi;
  }
}
