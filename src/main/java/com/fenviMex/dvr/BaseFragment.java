package com.fenviMex.dvr;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenviMex.dvr.utils.ToastUtils;

/**
 * Base of the app's fragments: the title bar included in a fragment's layout, and toasts.
 */
public class BaseFragment extends Fragment {

    /**
     * These stay null until initHeader runs. Every header helper below throws if it is called
     * first.
     */
    protected TextView headerTitle;
    private View headerBack;
    private View headerRight;

    /** Binds the title bar inside root; call it before the other header helpers. */
    protected void initHeader(View root) {
        headerTitle = (TextView) root.findViewById(R.id.tv_title);
        headerBack = root.findViewById(R.id.fr_tv_left);
        headerRight = root.findViewById(R.id.fr_tv_right);
    }

    protected void setBackVisible(boolean visible) {
        headerBack.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The right button as a word. */
    protected void setRightButton(String text, boolean visible, View.OnClickListener listener) {
        TextView label = (TextView) headerRight.findViewById(R.id.tv_right);
        label.setText(text);
        label.setVisibility(View.VISIBLE);
        // The word replaces the icon. The activity's icon variant does the opposite.
        headerRight.findViewById(R.id.iv_right).setVisibility(View.GONE);
        headerRight.setVisibility(visible ? View.VISIBLE : View.GONE);
        headerRight.setOnClickListener(listener);
    }

    protected void setHeaderTitle(String title) {
        headerTitle.setText(title);
    }

    /** A short toast; replies that arrive after the fragment left its activity show nothing. */
    protected void showToast(String msg) {
        // getActivity is null once the fragment is detached, so late callbacks return here instead
        // of failing.
        if (getActivity() == null) {
            return;
        }
        ToastUtils.show(getActivity(), msg, Toast.LENGTH_SHORT);
    }
}
