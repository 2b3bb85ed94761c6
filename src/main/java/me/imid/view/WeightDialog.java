/*
 * Dialog with two wheels for picking a weight: whole numbers 15 to 150 and a decimal digit from .0
 * to .9. onCreate inflates the layout, sizes the window to 80% of the screen width, fills both
 * wheels and tracks the current picks in weight and unit through wheel listeners. Confirm passes
 * the joined string to the listener and dismisses; cancel only dismisses. setOnSelectedListener
 * must be called before confirm is tapped, and setSelect works only after onCreate has created the
 * wheels.
 */
package me.imid.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.R;
import com.wangjie.wheelview.WheelView;

import java.util.ArrayList;

public class WeightDialog extends Dialog {

    /**
     * Must be an Activity, since onCreate casts it to read the display size.
     */
    private Context context;

    private WheelView wheelView1;   // 整数部分
    private WheelView wheelView2;   // 小数部分
    private TextView confirm;     // 确定
    private TextView cancel;     // 取消
    private String weight;        // 滚动条选中的体重
    private String unit;        // 滚动条选中的小数
    private WeightDialog.OnSelectedListener mSelectedListener;

    public WeightDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.weight_dialog, null);
        setContentView(view);
        wheelView1 = (WheelView) findViewById(R.id.wheel_view_wv);
        wheelView2 = (WheelView) findViewById(R.id.wheel_view_wv_unit);
        // Only the 0.80 width fraction is applied; the height argument is not read, and the window
        // wraps its content.
        setDialogAttributes((Activity) context, WeightDialog.this, (float) 0.80, (float) 0.40, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        confirm = (TextView) findViewById(R.id.confirm);
        cancel = (TextView) findViewById(R.id.cancel);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the two picks, e.g. "82" + ".5" gives "82.5".
                mSelectedListener.onSelected(weight + unit);
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ArrayList<String> items = new ArrayList<String>();
        // Covers 15 to 150 inclusive, 136 entries.
        for (int i = 15; i < 151; i++) {
            items.add(i + "");
        }
        ArrayList<String> items_unit = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            items_unit.add("." + i);
        }
        wheelView1.setItems(items);
        // 136 / 2 gives index 68, which is "83".
        wheelView1.setSeletion((int) Math.floor(items.size() / 2)); // 默认指向中间
        // Reads the initial pick so that confirming without scrolling still returns a value.
        weight = wheelView1.getSeletedItem(); // 默认选中的
        wheelView1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                weight = item;
            }
        });
        wheelView2.setItems(items_unit);
        wheelView2.setSeletion(0); // 默认指向.0
        wheelView2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                unit = item;
            }
        });
        // Starts as ".0" from the selection at index 0.
        unit = wheelView2.getSeletedItem(); // 默认选中的
    }

    public void setDialogAttributes(Activity activity, Dialog dialog, float width, float height, int gravity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        Point outSize = new Point();
        display.getSize(outSize);
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A width of 0 leaves the layout's own width in place.
        if (width != 0) {
            attributes.width = (int) (outSize.x * width);
        }
        dialog.getWindow().setAttributes(attributes);
        dialog.getWindow().setGravity(gravity);
    }


    public void setOnSelectedListener(WeightDialog.OnSelectedListener mSelectedListener) {
        this.mSelectedListener = mSelectedListener;
    }

    /**
     * The index counts from 15, so a weight w is index w - 15; before onCreate the wheel is null
     * and the call does nothing.
     */
    public void setSelect(int select) {
        if (wheelView1 != null) {
            wheelView1.setSeletion(select);
            weight = wheelView1.getSeletedItem(); // 当前选中的
        }
    }

    public interface OnSelectedListener {
        void onSelected(String weight);
        void onCanceled(String weight);
    }
}
