/*
 * Base for active-order screens: it finds the ActiveOrderPresenter through ScreenController, wires
 * the shared caption, autolocate and main-button views, and fills the caption from the order
 * state. onCreateView is final and runs inflate, bindViews, bindMainNavigation and then
 * updateCaption, but only when a presenter exists; otherwise the bare layout is returned. If
 * updateCaption throws, the error is logged, every ActiveOrderPresenter state is removed and the
 * controller is refreshed with no screen. Subclasses supply the layout and the main-button action
 * and may extend bindViews. The ScreenStatus answers are fixed defaults: pin visible, enabled, not
 * blocked, mode 0.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.calbeto.maximaclient.app.order.OrderNotifications;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.ActiveOrderPresenter;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.b.a.ScreenStatus;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.log.LogUtils;

public abstract class BaseFragment extends BaseFragment2 implements ScreenStatus {

    protected LayoutInflater inflater;

    /**
     * Null when the layout has no R.id.caption view; updateCaption then changes nothing.
     */
    TextView caption;

    /**
     * Cached after the first successful lookup; while the lookup returns null, it is repeated on
     * each call.
     */
    private ActiveOrderPresenter presenter;

    /**
     * @return layout resource ID for the fragment
     */
    protected abstract int getLayoutResId();

    /**
     * Handler for main button click event
     * @param view View under click invocation
     */
    abstract void onMainButtonClick(View view);

    protected final ActiveOrderPresenter getPresenter() {
        if (this.presenter == null) {
            this.presenter = (ActiveOrderPresenter) ScreenController.getInstance()
                    .findStateOfType(ActiveOrderPresenter.class);
        }

        return presenter;
    }

    /**
     * Update caption of ActiveOrder
     */
    protected void updateCaption() {
        // Reads the order through the presenter, so this needs a presenter to exist; onCreateView
        // checks for one before calling it.
        Order2 params = getPresenter().requestParams();
        if (caption != null) {
            // Unknown and Created both show the searching caption; any other state is turned into
            // text by OrderNotifications, together with the preliminary flag.
            if ((params.getState() == OrderStatus.Unknown) || (params.getState() == OrderStatus.Created))
                caption.setText(R.string.active_order__caption__search_in_process);
            else
                caption.setText(OrderNotifications.getStateText(getResources(),
                        params.getState(),
                        params.isPreliminary));
        }
    }

    @Override
    public boolean isPinVisible() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public int getMode() {
        return 0;
    }

    /**
     * Bind views with layout view.<br/> Override this method in derived
     * classes to bind views after calling of {@link #onCreateView(LayoutInflater,ViewGroup,Bundle)}
     *
     * @param view view to bind to this views resided within
     */
    protected void bindViews(View view) {
        // Overrides that skip this super call leave caption null, so updateCaption shows nothing.
        // The autolocate and main-button views are optional and get listeners only when present.
        caption = (TextView) view.findViewById(R.id.caption);
        View autolocateView = view.findViewById(R.id.autolocate);
        if (autolocateView != null) {
            autolocateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAutoLocateClicked(view);
                }
            });
        }

        View btnMain = view.findViewById(R.id.btnMain);
        if (btnMain != null) {
            btnMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseFragment.this.onMainButtonClick(view);
                }
            });
        }
    }

    /**
     * Autolocate switches the presenter to its list state.
     */
    private void onAutoLocateClicked(View view) {
        getPresenter().showListState();
    }

    /**
     * Handler for OnCreateView method
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        this.inflater = inflater;
        View root = inflater.inflate(getLayoutResId(), container, false);
        // Without a presenter no views are bound, so buttons have no listeners and the caption
        // keeps its layout text.
        if (getPresenter() != null) {
            bindViews(root);
            bindMainNavigation(root);
            try {
                updateCaption();
            } catch (Exception e) {
                LogUtils.logError(e);
                ScreenController.getInstance().removeStatesOfType(ActiveOrderPresenter.class);
                ScreenController.getInstance().refreshState((Screen) null);
            }
        }
        return root;
    }
}
