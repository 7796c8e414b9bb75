package base;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ads.AppUtils;
import app.notification.compat.NotificationHelper;

import com.midaza.notimanager.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Base of the app's screens: the title bar (back, title, right button), window colour and app
 * icons. Title bar views the layout lacks are skipped.
 */
public class BaseActivity extends AppCompatActivity {

    /** Call after setContentView: the title bar's back arrow closes the screen. */
    public void initBase() {
        View back = findViewById(R.id.title_back_iv);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    public void setTitleText(String title) {
        TextView titleView = findViewById(R.id.title_text_tv);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void showBackButton() {
        View back = findViewById(R.id.title_back_iv);
        if (back != null) {
            back.setVisibility(View.VISIBLE);
        }
    }

    public void showRightButton(int drawableRes, View.OnClickListener listener) {
        ImageView right = findViewById(R.id.title_right_iv);
        if (right != null) {
            right.setImageResource(drawableRes);
            right.setOnClickListener(listener);
            right.setVisibility(View.VISIBLE);
        }
    }

    public void hideRightButton() {
        View right = findViewById(R.id.title_right_iv);
        if (right != null) {
            right.setVisibility(View.GONE);
        }
    }

    public void setupWindow() {
        AppUtils.initActivity(this);
    }

    /**
     * Shows the installed app's icon, or the options' fail image when the package is not
     * installed. The listener, when given, hears of it with the uri "package://" + packageName.
     */
    public void loadIcon(ImageView imageView, String packageName, DisplayImageOptions options,
                         ImageLoadingListener listener) {
        String uri = "package://" + packageName;
        Drawable icon;
        try {
            icon = getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            imageView.setImageDrawable(options.getImageOnFail(getResources()));
            if (listener != null) {
                listener.onLoadingFailed(uri, imageView, new FailReason(FailReason.FailType.UNKNOWN, e));
            }
            return;
        }
        imageView.setImageDrawable(icon);
        if (listener != null) {
            listener.onLoadingComplete(uri, imageView, NotificationHelper.drawableToBitmap(icon));
        }
    }
}
