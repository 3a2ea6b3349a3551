/*
 * Drives an on-screen number pad bound to one EditText, for entering an amount as an integer, a
 * decimal with at most two places, or a fraction. onKey edits the bound field at its cursor and
 * refuses, with a toast, any key that would break the format. The confirm key runs isValidAmount
 * and, on success, hands the text to the KeyboardListener and hides the view. Keys do nothing
 * until setEditText is called, and onDraw paints over the keys with codes 11 and 12 in white.
 */
package com.evrodor.dingbox.common.baseWidget.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.dialog.DingToast;

import java.util.List;

/**
 * 药量输入用的自定义数字键盘，支持整数、小数和分数输入；
 * 按确定键校验通过后回调并收起键盘
 */
public class DrugNumKeyboardView extends KeyboardView {

    /**
     * Kept so that initKeyboard can load the key layout.
     */
    private Context context;
    private EditText editText;
    // 键盘按键的白色画笔
    private Paint whitePaint;
    // 键盘按键的蓝色画笔
    private Paint bluePaint;

    public DrugNumKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        //实例化自定义键盘
        initKeyboard();
    }

    private void initKeyboard() {
        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.parseColor("#FFFFFF"));

        bluePaint = new Paint();
        bluePaint.setAntiAlias(true);
        bluePaint.setColor(getResources().getColor(R.color.ding_blue));

        // The key layout comes from the ding_number XML resource, and its key codes are what onKey
        // and onDraw switch on.
        setKeyboard(new Keyboard(context, R.xml.ding_number));
        setEnabled(true);
        // Key preview popups are off, so a press shows no magnified key.
        setPreviewEnabled(false);
        setOnKeyboardActionListener(actionListener);
    }

    /**
     * 键盘功能的核心代码
     * 介入了控制逻辑
     */
    private OnKeyboardActionListener actionListener = new OnKeyboardActionListener() {

        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Keys are ignored until setEditText binds a field.
            if (editText == null) {
                return;
            }

            Editable editable;
            CharSequence content;
            String amount;

            editable = editText.getText();
            // The format checks below read this snapshot of the whole text, while insertions go in
            // at the cursor position start.
            amount = editable.toString();
            content = Character.toString((char) primaryCode);
            int start = editText.getSelectionStart();
            // The cancel key code serves as the confirm key. Invalid text keeps the keyboard
            // shown, because isValidAmount has already shown its toast.
            if (primaryCode == Keyboard.KEYCODE_CANCEL) {// 完成
                if (isValidAmount(amount)) {
                    if (listener != null) {
                        listener.onAmountConfirmed(amount);
                    }
                    hide();
                }

            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {// 回退
                if (editable != null && editable.length() > 0) {
                    // Removes the character just before the cursor; with the cursor at 0 nothing
                    // changes.
                    if (start > 0) {
                        editable.delete(start - 1, start);
                    }
                }
            } else if (primaryCode == 46) {//点
                if (amount.length() == 0) {
                    return;
                }

                if (!hasDecimalOrSlash(amount)) {
                    // One leading zero is dropped first: '05' becomes '5' with the cursor at 1, so
                    // the point then gives '5.'. A lone '0' is kept and becomes '0.'.
                    trimLeadingZero(amount);
                    editText.getText().insert(editText.getSelectionStart(), Character.toString((char) primaryCode));
                }
            } else if (primaryCode == 47) {// 斜线
                if (amount.length() == 0 || start == 0) {
                    return;
                }
                if (hasDecimalOrSlash(amount)) {
                    return;
                }
                if (Integer.parseInt(amount) == 0) {
                    DingToast.showText("分子不能为0");
                    return;
                }
                editable.insert(start, Character.toString((char) primaryCode));

            } else if (primaryCode != 11 && primaryCode != 12) {
                if (amount.contains("/")) {
                    //斜线后面的第一位不能是0
                    if (amount.indexOf("/") == amount.length() - 1
                            && content.equals("0")) {
                        DingToast.showText("分母不能为0");
                        return;
                    }

                    // Both denominator checks treat the digit as appended at the end. For example,
                    // '12/345' plus '6' gives the denominator '3456', which has four digits, so it
                    // is refused.
                    if ((amount + content).split("/")[1].length() > 3) {
                        DingToast.showText("分母最多3位");
                        return;
                    }
                } else {
                    //已经只有一个0时不再追加数字
                    if (amount.equals("0")) {
                        return;
                    }

                    // The value and decimal-place checks also treat the digit as appended. '99'
                    // plus '9' gives 999 and is accepted, while '999' plus '9' gives 9999 and is
                    // refused. '1.2' plus '5' passes because '1.2' has one decimal place, but
                    // '1.25' plus any digit is refused.
                    Double d = Double.parseDouble(amount + content);
                    if (d < 0 || d > 999
                            || (amount.contains(".")
                            && !isDecimalPlacesValid(amount))) {
                        DingToast.showResource(R.string.ding_max_drug_num);
                        return;
                    }
                }

                editable.insert(start, Character.toString((char) primaryCode));

            }
        }
    };

    /**
     * Binds the field that onKey reads and edits; passing null makes onKey ignore keys again.
     */
    public void setEditText(EditText keyTextOutput) {
        this.editText = keyTextOutput;
    }

    private KeyboardListener listener;

    /**
     * The listener gets the text only after it passes validation; with no listener set, confirm
     * still hides the keyboard.
     */
    public void setmKeyboardListener(KeyboardListener l) {
        this.listener = l;
    }

    /**
     * 绘制键盘
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //得到keyboard需要绘制的虚拟按键的List
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        //对需要绘制的虚拟按键的List进行循环
        for (Keyboard.Key key : keys) {
            // Only keys whose first code is 11 or 12 get the white overlay; every other key keeps
            // the drawing from super.onDraw.
            if (key.codes[0] == 11 || key.codes[0] == 12)
                //更改这个区域的背景颜色并进行重绘
                drawKey(key, canvas);
        }
    }

    /**
     * 用白色背景重绘按键码为11和12的按键
     */
    private void drawKey(Keyboard.Key key, Canvas canvas) {
        // The rectangle spans the key's full bounds, so the white fill covers both the default key
        // background and its label.
        RectF rectF = new RectF(key.x, key.y, key.x + key.width, key.y + key.height);
        canvas.drawRect(rectF, whitePaint);
    }

    /**
     * Returns false with a toast for "/3" (no numerator), "3/" (no denominator), "3." (trailing
     * point) and any value equal to zero. Empty text returns false with no toast.
     */
    public boolean isValidAmount(String amount) {
        // Fractions are checked only for a numerator and a denominator, so '3/4' passes. Decimals
        // and integers must also be non-zero: '0.0' and '0' fail while '0.5' passes.
        boolean result = false;
        if (!TextUtils.isEmpty(amount)) {
            if (amount.contains("/")) {
                if (amount.startsWith("/")) {
                    DingToast.showText("没有分子");
                } else if (amount.split("/").length == 1) {
                    DingToast.showText("没有分母");
                } else {
                    result = true;
                }
            } else {
                if (amount.contains(".")) {
                    if (amount.indexOf(".") == amount.length() - 1) {
                        DingToast.showText("请输入合法小数");
                    } else if (Float.valueOf(amount) == 0) {
                        DingToast.showText("药量不能为0");
                    } else {
                        result = true;
                    }
                } else {
                    if (Integer.valueOf(amount) == 0) {
                        DingToast.showText("药量不能为0");
                    } else {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    public void trimLeadingZero(String amount) {
        // Only a zero in the first position of text longer than one character is removed, and only
        // one zero: '007' becomes '07'. The field text is replaced and the cursor is placed at the
        // new end.
        if (amount.length() > 1 && amount.indexOf('0') == 0) {
            editText.setText(amount.substring(1));
            editText.setSelection(amount.length() - 1);
        }
    }

    public boolean isDecimalPlacesValid(String amount) {
        // Counts the characters after the first point and is true for zero or one of them, so
        // onKey allows a second decimal digit but not a third.
        return amount.substring(amount.indexOf('.') + 1).length() < 2;
    }

    public boolean hasDecimalOrSlash(String amount) {
        return amount.contains(".") || amount.contains("/");
    }

    /**
     * Makes the view visible from either GONE or INVISIBLE, and leaves an already visible view
     * alone.
     */
    public void show() {
        int visibility = getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the keyboard keeps its layout space while hidden.
     */
    public void hide() {
        int visibility = getVisibility();
        if (visibility == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 自定义键盘回调接口
     */
    public interface KeyboardListener {

        /**
         * 点击了确定按钮
         * 自动关闭键盘
         */
        void onAmountConfirmed(String amount);
    }
}
