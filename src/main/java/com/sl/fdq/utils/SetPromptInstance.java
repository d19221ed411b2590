/*
 * Turns a consent prompt into text with two tappable, coloured links, user agreement and privacy
 * policy, each opening SkillsActivity with a title and URL. getInstance stores the context passed
 * in a static field and returns a shared singleton. setPrompt finds each link phrase inside the
 * prompt string and lays a click span and a colour span over it. The click handlers read the same
 * static context, so they use whatever context the most recent getInstance call supplied.
 */
package com.sl.fdq.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sl.fdq.activity.R;
import com.sl.fdq.activity.SkillsActivity;

public class SetPromptInstance {

    /**
     * Overwritten on every getInstance call; the span handlers read it at click time, not the
     * value at setPrompt time.
     */
    private static Context mContext;
    private static volatile SetPromptInstance mSetPromptInstance;

    /**
     * Double-checked locking; the volatile field ensures other threads see a fully built instance.
     */
    public static SetPromptInstance getInstance(Context context) {
        mContext = context;
        if (mSetPromptInstance == null) {
            synchronized (SetPromptInstance.class) {
                if (mSetPromptInstance == null) {
                    mSetPromptInstance = new SetPromptInstance();
                }
            }
        }
        return mSetPromptInstance;
    }

    public void setPrompt(TextView promptTv) {
        String prompt = mContext.getString(R.string.please_read_and_agree);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(prompt);
        // The user phrase must occur in the prompt. If it does not, indexOf gives -1 and setSpan
        // rejects the range. For example, the prompt "Read A and B" with phrase "A" gives the span
        // 5 to 6.
        int locationUser = mContext.getString(R.string.please_read_and_agree)
                .indexOf(mContext.getString(R.string.index_user));
        int locationPrivacy = mContext.getString(R.string.please_read_and_agree)
                .indexOf(mContext.getString(R.string.index_privacy));
        // Exclusive-exclusive flags keep the span from growing when text is inserted at its edges.
        spannableString.setSpan(new ClickableUser(null), locationUser,
                locationUser + mContext.getString(R.string.index_user).length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat
                .getColor(mContext, R.color.user_protocol_press)), locationUser, locationUser +
                mContext.getString(R.string.index_user).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickablePrivacy(null), locationPrivacy,
                locationPrivacy + mContext.getString(R.string.index_privacy).length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.
                        getColor(mContext, R.color.user_protocol_press)), locationPrivacy,
                locationPrivacy + mContext.getString(R.string.index_privacy).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        promptTv.setText(spannableString);
        // Without LinkMovementMethod the TextView does not dispatch taps to ClickableSpan.
        promptTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * An inner class, so it holds the singleton; setPrompt passes a null listener, so a tap only
     * launches the activity.
     */
    class ClickableUser extends ClickableSpan {
        private final View.OnClickListener mListener;

        public ClickableUser(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onClick(widget);
            }
            SkillsActivity.startActivity(mContext, mContext
                    .getString(R.string.user_agreement), mContext.getString(R.string.url_user));
        }

        /**
         * Does not call super, so the link gets its colour but not the default ClickableSpan
         * underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mContext.getResources().getColor(R.color.user_protocol_press));
        }
    }

    /**
     * Mirrors ClickableUser but opens the privacy policy title and URL.
     */
    class ClickablePrivacy extends ClickableSpan {
        private final View.OnClickListener mListener;

        public ClickablePrivacy(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onClick(widget);
            }
            SkillsActivity.startActivity(mContext, mContext
                    .getString(R.string.privacy_policy), mContext.getString(R.string.url_privacy));
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mContext.getResources().getColor(R.color.user_protocol_press));
        }
    }
}
