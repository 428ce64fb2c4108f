/*
 * A left/right value picker. A TextSwitcher placed between two icon-font arrows shows the current
 * entry of a TextCycler, and the D-pad left and right keys step backwards or forwards through it
 * with slide animations. An optional LRSwitcherListener is asked first with the target index and
 * can cancel the step by returning false; with no listener every press switches. The pressed arrow
 * is brightened and both arrows are dimmed again when an animation of the slide pair ends. Both
 * keys are consumed and play a navigation sound even when no switch happens.
 */
package com.obrilor.castapp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obrilor.castapp.R;

public class ItemLRSwitcher extends LinearLayout implements ViewSwitcher.ViewFactory {
    private final TextView leftIcon;
    private final TextView rightIcon;
    private final TextSwitcher textSwitcher;
    private TextCycler textValues;
    private LRSwitcherListener switcherListener;
    private final Animation slideLeftIn;
    private final Animation slideRightOut;
    private final Animation slideRightIn;
    private final Animation slideLeftOut;

    public ItemLRSwitcher(Context context) {
        this(context, null);
    }

    public ItemLRSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With attachToRoot set to true, inflate returns this layout, so view.findViewById and the
        // findViewById calls below search the same tree.
        View view =  LayoutInflater.from(context).inflate(R.layout.item_lr_switcher,this,true);
        textSwitcher = (TextSwitcher) view.findViewById(R.id.setting_item_value);
        // The factory must be set before any setText, because setFactory builds the switcher's two
        // TextView children through makeView.
        textSwitcher.setFactory(this);

        leftIcon = (TextView) findViewById(R.id.setting_item_icon_left);
        rightIcon = (TextView) findViewById(R.id.setting_item_icon_right);

        leftIcon.setTypeface(ResourceUtils.getIconTypeface());
        leftIcon.setText("\ue67b");

        rightIcon.setTypeface(ResourceUtils.getIconTypeface());
        rightIcon.setText("\ue67c");

        // These two animations are paired for the left key and the two below for the right key.
        slideLeftIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in);
        slideRightOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_out);

        slideRightIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in);
        slideLeftOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out);

        // Attached to both animations of the left pair, so whichever ends first returns both
        // arrows to the dim colour.
        Animation.AnimationListener al = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                leftIcon.setTextColor(getResources().getColor(R.color.font_color_alpha_30));
                rightIcon.setTextColor(getResources().getColor(R.color.font_color_alpha_30));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        slideLeftIn.setAnimationListener(al);
        slideRightOut.setAnimationListener(al);

        // Does the same for the right-key pair, resetting both arrows when either animation ends.
        al = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rightIcon.setTextColor(getResources().getColor(R.color.font_color_alpha_30));

                leftIcon.setTextColor(getResources().getColor(R.color.font_color_alpha_30));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        slideRightIn.setAnimationListener(al);
        slideLeftOut.setAnimationListener(al);
    }

    /**
     * A null value leaves whatever text is already shown and turns the key presses into text-less
     * switches.
     */
    public void setTextValues(TextCycler values) {
        textValues = values;
        if (textValues != null)
            textSwitcher.setText(textValues.getCurrentText());
    }

    /**
     * Redraws only when the index differs or force is true. TextCycler.setIndex ignores indexes
     * not below the length, so in that case the current entry is shown again.
     */
    public void setCurTextIndex(int curTextIndex, boolean force) {
        if (textValues != null && (curTextIndex != textValues.getIndex() || force)) {
            textValues.setIndex(curTextIndex);
            textSwitcher.setText(textValues.getCurrentText());
        }
    }

    /**
     * Returns 0 when no values are set, the same as the first index.
     */
    public int getCurTextIndex() {
        if (textValues != null) {
            return textValues.getIndex();
        }
        return 0;
    }

    public void setLRSwitcherListener(LRSwitcherListener listener) {
        switcherListener = listener;
    }

    /**
     * Called by the TextSwitcher for each of its children: centred text with a colour resource and
     * a pixel size read through the dimension cache.
     */
    @Override
    public View makeView() {
        TextView defaultView = new TextView(getContext());
        defaultView.setGravity(Gravity.CENTER);
        defaultView.setTextColor(getResources().getColor(R.color.text_color_40_to_80));
        defaultView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimensionPixelSize(R.dimen.dimen_36px));
        return defaultView;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (switcherListener != null) {
                    // The listener receives the index the cycler would move to. For example, at
                    // index 0 of 3 values it gets 2 because the index wraps; with no values it
                    // gets 0.
                    if (switcherListener.onSwitch(this, textValues != null ? textValues.getPreviousIndex() : 0)) {
                        leftIcon.setTextColor(getResources().getColor(R.color.font_color_alpha_80));
                        // The in and out animations are set before setText so that this change
                        // uses them.
                        textSwitcher.setInAnimation(slideLeftIn);
                        textSwitcher.setOutAnimation(slideRightOut);
                        if (textValues != null)
                            textSwitcher.setText(textValues.previousText());
                    }
                } else {
                    leftIcon.setTextColor(getResources().getColor(R.color.font_color_alpha_80));
                    textSwitcher.setInAnimation(slideLeftIn);
                    textSwitcher.setOutAnimation(slideRightOut);
                    if (textValues != null)
                        textSwitcher.setText(textValues.previousText());
                }
                // Plays the sound and returns true even if the listener cancelled the switch.
                playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (switcherListener != null) {
                    // At the last index the next index wraps to 0.
                    if (switcherListener.onSwitch(this, textValues != null ? textValues.getNextIndex() : 0)) {
                        rightIcon.setTextColor(getResources().getColor(R.color.font_color_alpha_80));
                        textSwitcher.setInAnimation(slideRightIn);
                        textSwitcher.setOutAnimation(slideLeftOut);
                        if (textValues != null)
                            textSwitcher.setText(textValues.nextText());
                    }
                } else {
                    rightIcon.setTextColor(getResources().getColor(R.color.font_color_alpha_80));
                    textSwitcher.setInAnimation(slideRightIn);
                    textSwitcher.setOutAnimation(slideLeftOut);
                    if (textValues != null)
                        textSwitcher.setText(textValues.nextText());
                }

                playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                return true;
            }
            default:
                break;
        }
        // Any other key goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The minimum width in pixels applies to the text area only, whatever text it shows.
     */
    public void setContentMinWidth(int textWidth) {
        textSwitcher.setMinimumWidth(textWidth);
    }

    public interface LRSwitcherListener {
        /**
         * 切换之前的监听器
         * @param view 当前的控件
         * @param targetIndex 按左键或右键时将要切换到的索引
         * @return 返回true时执行切换
         */
        boolean onSwitch(View view, int targetIndex);
    }
}
