/*
 * Edits a person's name. As text is typed, any character other than a letter, digit, whitespace or
 * CJK ideograph is dropped, and input is capped at 20 characters. The clear button's container is
 * shown only while there is text. On finish, isValidName checks the whole value: a valid name is
 * handed to PersonInfoFragment and the screen is popped, while an invalid one is cleared with a
 * toast.
 */
package com.evrodor.dingbox.ui.personInfo;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.utils.TextChangeListener;

import java.util.regex.Pattern;

/**
 * 名字页面
 */
public class PersonNameFragment extends BaseFragment implements View.OnClickListener {

    private ImageView backIcon;
    private TextView titleView;
    private TextView nextView;
    private EditText nameInput;
    private ImageView clearButton;


    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_person_name;
    }

    @Override
    public void initViews(View view) {
        backIcon = (ImageView) view.findViewById(R.id.iv_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        nextView = (TextView) view.findViewById(R.id.tv_next);
        clearButton = (ImageView) view.findViewById(R.id.del_btn);
        nameInput = (EditText) view.findViewById(R.id.person_name);
    }

    @Override
    public void initData() {
        backIcon.setOnClickListener(this);
        nextView.setOnClickListener(this);
        nextView.setText("完成");
        titleView.setText("设置姓名");
        clearButton.setOnClickListener(this);
        nameInput.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // The clear button's parent is toggled rather than the button itself, so the whole
                // container hides when the field is empty.
                if (s.length() == 0) {
                    ((View) clearButton.getParent()).setVisibility(View.GONE);
                } else {
                    ((View) clearButton.getParent()).setVisibility(View.VISIBLE);
                }
            }
        });
        // Filters run in array order, so disallowed characters are removed first and the length
        // filter then caps what remains at 20.
        nameInput.setFilters(new InputFilter[]{new ChineseAndEnglishInputFilter(), new InputFilter.LengthFilter(20)});
        nameInput.post(new Runnable() {
            @Override
            public void run() {
                nameInput.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(nameInput, InputMethodManager.SHOW_FORCED);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            getActivity().onBackPressed();

        } else if (v.getId() == R.id.tv_next) {
            if (isValidName(nameInput.getText().toString())) {
                PersonInfoFragment.findPersonInfoFragment(getActivity()).setName(nameInput.getText().toString());
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                getActivity().onBackPressed();
            }else{
                DingToast.showText("输入有误");
                // Invalid input is wiped entirely instead of being corrected.
                nameInput.setText("");
            }

        } else if (v.getId() == R.id.del_btn) {
            nameInput.setText("");
        }
    }

    /**
     * Checks each inserted character separately through filterName and joins those that pass, so
     * pasting "ab!c" inserts "abc". The rebuilt string is returned even when nothing was removed,
     * and it replaces the inserted text.
     */
    public class ChineseAndEnglishInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // 逐个字符过滤
            String filtered = "";
            for (int i = start; i < end; i++) {
                filtered += filterName("" + source.charAt(i));
            }
            return filtered;
        }
    }


    public static boolean isValidName(String name){
        // The anchored pattern must match the whole string of 1 to 20 allowed characters. The trim
        // check also rejects names made only of whitespace, so "  " fails while "ab 12" passes.
        return !TextUtils.isEmpty(name) && Pattern.compile("^[a-zA-Z\\u4e00-\\u9fa5\\d\\s]{1,20}$").matcher(name).find() && !TextUtils.isEmpty(name.trim());
    }

    /**
     * Tests only the first character against the allowed set. It returns the input unchanged on a
     * match, and an empty string otherwise or when the input is empty; the filter calls it one
     * character at a time.
     */
    public static String filterName(String oldName) {
        String newName = "";
        if (TextUtils.isEmpty(oldName)) {
            newName = "";
        } else if (!Pattern.compile("^[a-zA-Z\\u4e00-\\u9fa5\\d\\s]").matcher(oldName).find()) {
            newName = "";
        } else {
            newName = oldName;
        }
        return newName;
    }
}
