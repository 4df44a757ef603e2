// Stand-in for in.arjsna.passcodeview.PassCodeView (the PassCodeView library, not served): a small
// PIN pad with one indicator per digit and the keys 0-9 and delete, with the members the PIN screens call.
package in.arjsna.passcodeview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PassCodeView extends LinearLayout {

    /** Called with the whole entered text after every key press. */
    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private final LinearLayout indicators;
    private final List<Button> keys = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private TextChangeListener listener;
    private int digitLength = 4;
    private int emptyDrawable;
    private int filledDrawable;
    private boolean error;

    public PassCodeView(Context context) {
        this(context, null);
    }

    public PassCodeView(Context context, AttributeSet attrs) {
        // The AttributeSet goes only to LinearLayout. The library's own XML attributes for the
        // digit count and the drawables are not read here, so only the setters change them.
        super(context, attrs);
        setOrientation(VERTICAL);
        indicators = new LinearLayout(context);
        addView(indicators);
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "<"}};
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(context);
            for (String label : row) {
                Button key = new Button(context);
                key.setText(label);
                key.setTag(label);
                key.setEnabled(!label.isEmpty());
                key.setOnClickListener(v -> press(label));
                keys.add(key);
                line.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line);
        }
        drawIndicators();
    }

    private void press(String label) {
        error = false;
        if (label.equals("<")) {
            if (text.length() > 0) text.deleteCharAt(text.length() - 1);
        } else if (text.length() < digitLength) {
            text.append(label);
        }
        drawIndicators();
        if (listener != null) listener.onTextChanged(text.toString());
    }

    private void drawIndicators() {
        indicators.removeAllViews();
        for (int i = 0; i < digitLength; i++) {
            ImageView dot = new ImageView(getContext());
            int drawable = i < text.length() ? filledDrawable : emptyDrawable;
            if (drawable != 0) dot.setImageResource(drawable);
            if (error) dot.setColorFilter(Color.RED);
            indicators.addView(dot);
        }
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public void setDigitLength(int digitLength) {
        this.digitLength = digitLength;
        drawIndicators();
    }

    /** Clears the entered text. */
    public void reset() {
        text.setLength(0);
        drawIndicators();
    }

    /** Shows the error state (red indicators) until the next key; with reset the text is also cleared. */
    public void setError(boolean reset) {
        error = true;
        if (reset) text.setLength(0);
        drawIndicators();
    }

    public void setEmptyDrawable(int resId) {
        emptyDrawable = resId;
        drawIndicators();
    }

    public void setFilledDrawable(int resId) {
        filledDrawable = resId;
        drawIndicators();
    }

    public void setKeyTextColor(int color) {
        for (Button key : keys) key.setTextColor(color);
    }
}
