/*
 * A table row that shows one rule: title, an allow/block description, a colour and lock icon
 * chosen by action, and an image. The image comes from the `ResourceCache` file for its URL when
 * that file exists, or else from a bundled drawable named after a trimmed part of the URL. When a
 * date is passed, a `CountdownDrawListener` is attached to the view tree observer and updates the
 * description on draws. `onDraw` keeps invalidating while the date is set, so draws, and with them
 * the listener, continue.
 */
package com.valletra.mobiwall.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.valletra.mobiwall.R;

import app.cache.ResourceCache;
import app.sync.RuleAction;
import app.ui.CountdownDrawListener;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Date;

public class RuleTableRow extends TableRow {
    /**
     * The observer the current listener was added to, kept so the same one can be used to remove
     * it later.
     */
    public ViewTreeObserver observer;
    public ViewTreeObserver.OnDrawListener drawListener;
    /**
     * Non-null while a countdown is shown; `onDraw` checks it to decide whether to request another
     * frame.
     */
    public Date date;

    public RuleTableRow(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void bind(String title, String description, String imageURL, RuleAction action, Date date) {
        Context context = this.getContext();
        TextView textViewTitleRule = this.findViewById(R.id.textViewTitleRule);
        textViewTitleRule.setText(title);
        TextView textViewDescription = this.findViewById(R.id.textViewDescription);
        // `ALLOW` and `ALLOW_TEMP` get the "allows" prefix; every other action gets "blocks".
        String actionString = action == RuleAction.ALLOW || action == RuleAction.ALLOW_TEMP ? this.getResources().getString(R.string.rule_description_action_allows_prefix) : this.getResources().getString(R.string.rule_description_action_blocks_prefix);
        textViewDescription.setText(actionString+" "+description);
        int colorId, lockDrawableId;
        // The cases depend on the declaration order of `RuleAction`: ordinals 0 and 1 get green
        // with the unlock icon, 2 and 3 get red with the lock icon.
        switch(action.ordinal()){
            case 0:
            case 1: {
                colorId = R.color.green;
                lockDrawableId = R.drawable.unlock;
                break;
            }
            case 2:
            case 3:{
                colorId = R.color.red;
                lockDrawableId = R.drawable.lock;
                break;
            }
            default:{
                colorId = 0;
                lockDrawableId = 0;
            }
        }
        this.setBackgroundColor(ContextCompat.getColor(context, colorId));
        File file = ResourceCache.getInstance(context).getFile(imageURL);
        // A cache entry counts only if its file is actually on disk; otherwise the bundled
        // drawable path below is used.
        if (!file.exists()) {
            file = null;
        }
        ImageView imageRule = this.findViewById(R.id.imageRule);
        if (file != null) {
            String imagePath = file.getAbsolutePath();
            if(imagePath != null && imageRule != null) {
                imageRule.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                imageRule.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)));
            }
        } else {
            Resources resources = context.getResources();
            // The name is lower-cased before trimming because Android resource names are lower
            // case.
            String resourceName = imageURL.toLowerCase();
            byte currentByte;
            byte[] byteArrayResources = resourceName.getBytes();
            // Precondition: the URL must be at least 10 bytes long, counted in platform-encoding
            // bytes, not characters; for example, an 18-byte name keeps bytes 6 to 13, which is 8
            // bytes.
            byte[] byteArrayResourcesTrimmed = new byte[byteArrayResources.length - 10];
            // Drop the first 6 and the last 4 bytes to get the drawable name
            for (int i = 0; i < byteArrayResources.length - 10; ++i ) {
                currentByte = byteArrayResources[i + 6];
                byteArrayResourcesTrimmed[i] = currentByte;
            }
            resourceName = new String(byteArrayResourcesTrimmed);
            int resourceId = resources.getIdentifier(resourceName, "drawable", context.getPackageName());
            // `getIdentifier` returns 0 when no drawable has that name, and the null drawable then
            // clears the image.
            Drawable drawable = resourceId == 0 ? null : resources.getDrawable(resourceId);
            imageRule.setImageDrawable(drawable);
            imageRule.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)));
        }
        ImageView imageLockView = this.findViewById(R.id.imageLockRule);
        imageLockView.setImageDrawable(context.getDrawable(lockDrawableId));
        this.date = date;
        if(date != null) {
            // the listener of an earlier bind goes first, so one countdown runs
            if (this.drawListener != null) this.getViewTreeObserver().removeOnDrawListener(this.drawListener);
            this.observer = this.getViewTreeObserver();
            this.drawListener = new CountdownDrawListener(this, date, textViewDescription, actionString, description);
            this.observer.addOnDrawListener(this.drawListener);
        } else {
            // With no date, any running countdown is detached from the observer it was registered
            // on.
            if(this.drawListener != null && this.observer != null) {
                this.observer.removeOnDrawListener(this.drawListener);
                this.observer = null;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.date != null) {
            // Invalidating on every draw keeps frames coming while a date is set, so the draw
            // listener keeps being called.
            this.invalidate();
        }
    }
}
