/*
 * Shows the completed-order screen: final price, an optional bonus price, a star rating, a list of
 * reasons for scores below 5, and optional share buttons. Ratings the user sets go to applyRating,
 * which stores the score on the presenter's order and switches between the thanks-and-price block
 * and the reasons block; updateUi does the same from a stored score when the view is built. Reason
 * rows change selection through presenter calls, with the comment reason edited in a dialog. The
 * main button (submitRating) and the main navigation (navigateToMain) both send a tip value to the
 * presenter before card payment or finishRating.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.ActiveOrderPresenter;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.reason.CommentReview;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.ShareUtils;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class CompletedOrderFragment extends BaseFragment2 {

    public static CompletedOrderFragment newInstance() {
        CompletedOrderFragment result = new CompletedOrderFragment();
        return result;
    }

    private ActiveOrderPresenter orderController;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment__active_order__complited_new, viewGroup, false);
        // Without a presenter an empty view is returned before any field or listener is bound, so
        // the other methods must not run in that case.
        if (this.getOrderController() == null) {
            return new View(layoutInflater.getContext());
        }

        bindMainNavigation(view);
        mainNavigation = view.findViewById(R.id.cmdMainNavigation);
        // Kept because toggleReason inflates the comment dialog after onCreateView has returned.
        this.layoutInflater = layoutInflater;
        thanks = view.findViewById(R.id.thanks);
        finalPrice = view.findViewById(R.id.final_price);
        finalPriceValue = (TextView) view.findViewById(R.id.final_price_value);
        lessScoreContent = view.findViewById(R.id.less_score_content);
        maxScoreContent = view.findViewById(R.id.max_score_content);
        lessScoreReasons = (LinearLayout) view.findViewById(R.id.less_score_reasons);
        finalPriceWithBonuses = (TextView) view.findViewById(R.id.final_price_value_with_bonuses);
        finalPriceWithBonusesContainer = view.findViewById(R.id.final_price_value_with_bonuses_container);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingTotal);
        // Only user changes are handled, so the setRating calls in updateUi do not run applyRating
        // again.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float score, boolean fromUser) {
                if (fromUser) {
                    try {
                        applyRating((int) score);
                    } catch (Exception error) {
                        ErrorReporter.report(getActivity(), error);
                    }
                }
            }
        });
        // INVISIBLE rather than GONE keeps the bar's space in the layout while it is hidden; it is
        // shown if either config flag is set.
        if (!AppConfig.positionSaved && !AppConfig.useTripRating) {
            ratingBar.setVisibility(View.INVISIBLE);
        }
        actionButton = (TextView) view.findViewById(R.id.btnMain);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRating();
            }
        });

        // Each share button is optional in the layout; all three send the same message through
        // different ShareUtils calls, and a failure is reported without leaving the screen.
        if (view.findViewById(R.id.tweet) != null) {
            view.findViewById(R.id.tweet).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ShareUtils.share(getActivity(), getString(R.string.social_message__on_order_complited));
                    } catch (Exception error) {
                        ErrorReporter.report(error);
                    }
                }
            });
        }

        if (view.findViewById(R.id.fb) != null) {
            view.findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ShareUtils.shareToFacebook(getActivity(), getString(R.string.social_message__on_order_complited));
                    } catch (Exception error) {
                        ErrorReporter.report(error);
                    }
                }
            });
        }

        if (view.findViewById(R.id.vk) != null) {
            view.findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ShareUtils.shareFragment(getActivity(), getString(R.string.social_message__on_order_complited));
                    } catch (Exception error) {
                        ErrorReporter.report(error);
                    }
                }
            });
        }

        // Must run after lessScoreReasons is bound, since every reason row is added to it.
        fillReasons(layoutInflater, viewGroup);

        try {
            updateUi();
        } catch (Exception error) {
            LogUtils.logError(error);
            ScreenController.getInstance().refreshState((Screen) null);
        }
        return view;
    }

    /**
     * One listener is shared by all reason rows; each row's tag holds the Review that fillReasons
     * attached to it.
     */
    View.OnClickListener reasonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleReason(view, (Review) view.getTag());
        }
    };


    /**
     * Stores the score on the order and picks the visible block. Scores 0 and 5 both show thanks
     * and price and hide the reasons; e.g. 3 hides thanks and price and shows the reasons.
     * maxScoreContent ends up GONE for every score.
     */
    private void applyRating(int rating) {
        getOrderController().requestParams().getScore();
        getOrderController().requestParams().setScore(rating);

        if (rating == 0) {
            setViewVisibility2(maxScoreContent, View.GONE);
            setViewVisibility2(lessScoreContent, View.GONE);
            setViewVisibility2(thanks, View.VISIBLE);
            setViewVisibility2(finalPrice, View.VISIBLE);
        } else {
            setViewVisibility2(finalPrice, View.GONE);
            setViewVisibility2(thanks, View.GONE);

            if (rating == 5) {
                setViewVisibility2(maxScoreContent, View.GONE);
                setViewVisibility2(lessScoreContent, View.GONE);
                setViewVisibility2(thanks, View.VISIBLE);
                setViewVisibility2(finalPrice, View.VISIBLE);
            } else {
                setViewVisibility2(lessScoreContent, View.VISIBLE);
                setViewVisibility2(maxScoreContent, View.GONE);
            }
        }
    }

    LinearLayout lessScoreReasons;

    View mainNavigation;
    View thanks;
    View finalPrice;
    TextView finalPriceValue;
    TextView finalPriceWithBonuses;
    View finalPriceWithBonusesContainer;
    View lessScoreContent;
    View maxScoreContent;
    RatingBar ratingBar;

    TextView actionButton;
    LayoutInflater layoutInflater;

    /**
     * Builds one row per reason returned by loadOptionList(0); a null list leaves the area empty.
     * Each row holds a plain text shown while the presenter's showToastRes(id) is false and a
     * textSelected shown while it is true. For a CommentReview the selected text is the "other"
     * label followed by the comment in parentheses.
     */
    private void fillReasons(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        Vector<Review> reasons = getOrderController().loadOptionList(0);
        if (reasons != null)
            for (Review reason : reasons) {
                Resources resources = getResources();

                View view = layoutInflater.inflate(R.layout.list_item__less_score_reason, lessScoreReasons, false);
                {
                    TextView textView = (TextView) view.findViewById(R.id.text);
                    textView.setText(reason.getLocalizedText(resources));
                    if (getOrderController().showToastRes(reason.getId())) {
                        textView.setVisibility(View.GONE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                {
                    TextView textView = (TextView) view.findViewById(R.id.textSelected);
                    if (reason instanceof CommentReview) {
                        textView.setText(String.format("%s (%s)", getString(R.string.complited_order__score_comment_other), ((CommentReview) reason).comment));
                    } else {
                        textView.setText(reason.getLocalizedText(resources));
                    }

                    if (getOrderController().showToastRes(reason.getId())) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }

                view.setTag(reason);
                view.setOnClickListener(reasonClickListener);
                lessScoreReasons.addView(view);
            }
    }


    /**
     * A CommentReview opens a dialog prefilled with its comment, and the ready button hands the
     * typed text to applyCustomReason. For other reasons newState holds the state before the
     * click: false leads to showStringRes, true to isAllowedCode, and the two texts then swap;
     * e.g. an unselected row (false) calls showStringRes, hides text and shows textSelected.
     */
    private void toggleReason(final View view, final Review reason) {
        if (reason instanceof CommentReview) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            View dialogView = layoutInflater.inflate(R.layout.dialog__custom_input, null, false);
            TextView prompt = (TextView) dialogView.findViewById(R.id.prompt);
            prompt.setText(R.string.complited_order__score_comment_other__prompt_imput);
            final TextView reasonText = (TextView) dialogView.findViewById(R.id.reason);
            reasonText.setText(((CommentReview) reason).comment);
            builder.setView(dialogView);
            builder.setCancelable(true).setNegativeButton(R.string.common_text_ready_uppercase, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    applyCustomReason(view, reason, reasonText.getText().toString());
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        } else {
            boolean newState = getOrderController().showToastRes(reason.getId());
            if (!newState) {
                getOrderController().showStringRes(reason.getId());
            } else {
                getOrderController().isAllowedCode(reason.getId());
            }

            view.findViewById(R.id.text).setVisibility(!newState ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.textSelected).setVisibility(newState ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The comment is stored on the reason object itself. A blank comment returns the row to its
     * plain look, empties textSelected and calls isAllowedCode; otherwise textSelected shows the
     * label with the comment and showStringRes is called, mirroring the two branches of
     * toggleReason.
     */
    private void applyCustomReason(View view, Review reason, String newReason) {
        ((CommentReview) reason).comment = newReason;
        if (StringUtils.isBlank(newReason)) {
            view.findViewById(R.id.text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.textSelected).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.textSelected)).setText("");

            getOrderController().isAllowedCode(reason.getId());
        } else {
            view.findViewById(R.id.text).setVisibility(View.GONE);
            view.findViewById(R.id.textSelected).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.textSelected)).setText(String.format("%s (%s)", getString(R.string.complited_order__score_comment_other), newReason));
            getOrderController().showStringRes(reason.getId());
        }
    }

    /**
     * Passes the bar's current value to setTip before leaving. Card orders then go to
     * requestCardPayment. Other orders go to finishRating, and then to ScreenController.requestParams
     * when positionSaved is set. Any failure is reported with the rating error text.
     */
    private void submitRating() {
        try {
            // The tip is the bar's current value, which updateUi sets to 0 for a stored score of 5
            // unless the user changes it.
            getOrderController().setTip(ratingBar.getRating());
            if (getOrderController().requestParams().isPaidByCard()) {
                getOrderController().requestCardPayment();
            } else {
                if (AppConfig.positionSaved) {
                    getOrderController().finishRating();
                    ScreenController.getInstance().requestParams();
                } else {
                    getOrderController().finishRating();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(getActivity(), getString(R.string.error_trip_rating_on_click_ready), error);
        }
    }

    /**
     * Tolerates null because some of these views may be absent from the inflated layout.
     */
    void setViewVisibility2(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Fills the screen from the stored order. The cost is cut to an int before display, e.g. 349.9
     * shows as "349". Card orders hide the main navigation and relabel the action button;
     * otherwise positionSaved recolors it. The bonus price appears only with a bonus discount and
     * positionSaved. A score of 5 resets the bar to 0 and shows thanks and price, scores 1 to 4
     * show the reasons, and a score of 0 or less resets the bar and shows thanks and price.
     */
    protected void updateUi() {
        Order2 order = getOrderController().requestParams();

        finalPriceValue.setText("" + Double.valueOf(order.getCost()).intValue());

        if (order.isPaidByCard()) {
            mainNavigation.setVisibility(View.INVISIBLE);
            actionButton.setText(R.string.complited_order__pay_by_card);
        } else {
            if (AppConfig.positionSaved) {
                actionButton.setBackgroundColor(getResources().getColor(R.color.main_background_color));
                actionButton.setTextColor(getResources().getColor(R.color.main_foreground_color));
            }
        }

        if (order.hasBonusDiscount() && AppConfig.positionSaved) {
            setViewVisibility2(finalPriceWithBonusesContainer, View.VISIBLE);
            if (finalPriceWithBonuses != null) {
                finalPriceWithBonuses.setText(StringUtils.formatDouble(order.getBonusFullCost(), '.', 1));
            }
        } else {
            setViewVisibility2(finalPriceWithBonusesContainer, View.GONE);
        }

        if (order.getScore() > 0) {
            setViewVisibility2(thanks, View.GONE);
            setViewVisibility2(finalPrice, View.GONE);

            ratingBar.setRating(order.getScore());
            ratingBar.setProgress(order.getScore());

            if (order.getScore() == 5) {
                ratingBar.setRating(0);
                setViewVisibility2(maxScoreContent, View.GONE);
                setViewVisibility2(lessScoreContent, View.GONE);
                setViewVisibility2(thanks, View.VISIBLE);
                setViewVisibility2(finalPrice, View.VISIBLE);
            } else {
                setViewVisibility2(maxScoreContent, View.GONE);
                setViewVisibility2(lessScoreContent, View.VISIBLE);
            }
        } else {
            ratingBar.setRating(0);
            setViewVisibility2(maxScoreContent, View.GONE);
            setViewVisibility2(lessScoreContent, View.GONE);
            setViewVisibility2(thanks, View.VISIBLE);
            setViewVisibility2(finalPrice, View.VISIBLE);
        }
    }

    /**
     * Replaces the base navigation: it sends a tip of 0 and calls finishRating only for orders not
     * paid by card, without calling the base method; failures are reported with the rating error
     * text.
     */
    @Override
    protected void navigateToMain() {
        try {
            getOrderController().setTip(0);
            if (!getOrderController().requestParams().isPaidByCard()) {
                getOrderController().finishRating();
            }
        } catch (Exception error) {
            ErrorReporter.report(getActivity(), getString(R.string.error_trip_rating_on_click_ready), error);
        }
    }

    /**
     * Returns a fixed label for this screen.
     */
    @Override
    public String getFragmentClassName() {
        return "Текущий заказ: завершён";
    }

    /**
     * Looks up the ActiveOrderPresenter from ScreenController on first call and keeps it in
     * orderController; onCreateView checks this result for null before building the screen.
     */
    protected final ActiveOrderPresenter getOrderController() {
        if (orderController == null) {
            orderController = (ActiveOrderPresenter) ScreenController.getInstance().findStateOfType(ActiveOrderPresenter.class);
        }
        return orderController;
    }
}
