/*
 * Shows the summary screen of a new order and lets the user edit it before submitting. The screen
 * covers the pickup and destination addresses, the price area, the chosen options and the
 * pay-by-card switch. Every action is passed to the CreateOrderController that getCardPayment
 * finds and caches. onCreateView binds the views and listeners once, and then updateSummary fills
 * them from that controller. Pay-by-card changes run as scheduled tasks between
 * ScreenController.unregisterListener and exit. Their results reach the views through
 * handler.post, or through envelope code 35 handled in handleMessage.
 */
package ru.calbeto.maximaclient.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.activeorder.CreateOrderController;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.params.Param;
import ru.calbeto.maximaclient.app.price.Price;
import ru.calbeto.maximaclient.app.price.PriceList;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.util.DoubleUtils;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.maximaclient.ui.pager.PageSwiper;
import ru.calbeto.scheduler.BasePausableTask;
import ru.calbeto.scheduler.TaskScheduler;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;
import ru.tinkoff.acquiring.sdk.Card;

public class OrderSummaryFragment extends BaseFragment2 {

  /**
   * Draws a span of text as a chip: a rounded rectangle in the main background colour with the
   * text on top in the main foreground colour. updateSummary uses it for the payment type and for
   * each option.
   */
  public class RoundedBackgroundSpan extends ReplacementSpan {

    public void draw(Canvas canvas, CharSequence text, int start, int end, float _x, int top, int y, int bottom, Paint paint) {
      Resources resources = getResources();
      // Half the corner radius. It is taken off the bottom edge so that the chip ends slightly
      // above the line bottom.
      int q = resources.getDimensionPixelSize(R.dimen.radius) / 2;

      // The rectangle is exactly as wide as the measured text, which matches getSize. So the chip
      // adds no horizontal padding; padding comes only from the spaces around each label.
      RectF rect = new RectF(_x, top, _x + Math.round(paint.measureText(text, start, end)), bottom - q);
      paint.setColor(resources.getColor(R.color.main_background_color));
      canvas.drawRoundRect(rect , resources.getDimensionPixelSize(R.dimen.radius), resources.getDimensionPixelSize(R.dimen.radius), paint);
      paint.setColor(resources.getColor(R.color.main_foreground_color));
      canvas.drawText(text, start, end, _x, y, paint);
    }

    /**
     * Reports the rounded text width and leaves fm untouched, so the span keeps the font's normal
     * line height.
     */
    public int getSize(Paint paint, CharSequence text, int start, int end,
        Paint.FontMetricsInt fm) {
      return Math.round(paint.measureText(text, start, end));
    }
  }

  LayoutInflater inflater;
  /**
   * Starts true. onCreateView still hides the intermediate addresses, so in this state the button
   * shows the count icon rather than the collapse arrow.
   */
  boolean expanded = true;
  /**
   * Cached result of getCardPayment. It can be null if no CreateOrderController state exists,
   * which onCreateView checks.
   */
  CreateOrderController cardPayment;

  TextView addressFromName;
  View addressToLayout;
  TextView addressToName;

  View paymentByCardItem;
  ImageView paymentByCardSwitch;
  Drawable switchOnDrawable;

  ImageView expandCollapseButton;
  LinearLayout midAddressesLayout;

  View waitingPriceView;
  View taxometerPriceView;
  View priceSelectorView;
  TextView preOrderCost;
  View fixedPriceView;
  TextView fixedPriceValueView;
  View expandCollapseIcon;

  // priceSelectorView items
  PageSwiper lessPriceSlider;
  PageSwiper fixedPriceSlider;
  PageSwiper morePriceSlider;

  View customPriceCoverView;
  View moveRightView;
  View moveLeftView;
  View lessPriceContainer;
  View morePriceContainer;

  /**
   * Moves all three price sliders by the same step, so the side sliders keep showing the
   * neighbours of the central price. -1 moves towards lower prices and +1 towards higher ones.
   */
  private void adjustPrice(int direction) {
    lessPriceSlider.scrollBy(direction);
    fixedPriceSlider.scrollBy(direction);
    morePriceSlider.scrollBy(direction);
  }

  /**
   * Asks the controller to edit the pickup address. Any exception is reported rather than thrown
   * out of the click handler.
   */
  private void onFromAddressClick(View v) {
    try
    {
      getCardPayment().editFromAddress();
    }
    catch (Exception e)
    {
      ErrorReporter.report(e);
    }
  }

  public OrderSummaryFragment() {
  }

  public static OrderSummaryFragment newInstance() {
    OrderSummaryFragment fragment = new OrderSummaryFragment();
    return fragment;
  }

  /**
   * The clicked view's tag holds the index into the controller's address list. onCreateView sets
   * it for each intermediate row and for the destination row.
   */
  private void onEditAddressClick(View v) {
    try
    {
      getCardPayment().editAddrTo((Integer)v.getTag());
    }
    catch (Exception e)
    {
      ErrorReporter.report(e);
    }
  }

  View setOptionsView;

  View optionsContainer;

  TextView optionsText;

  /**
   * Opens option editing through the controller. Both the options row and the preferences info
   * view route here.
   */
  private void onOptionsClick(View v) {
    try
    {
      getCardPayment().editOptions();
    }
    catch (Exception e)
    {
      ErrorReporter.report(e);
    }
  }
  
  /**
   * Shows the card switch only when TinkoffSettings is active and the profile allows card payment;
   * otherwise it hides the switch. The method returns early when called before onCreateView has
   * bound the view.
   */
  private void updatePaymentVisibility() {
    if (paymentByCardItem == null)
      return;

    if (TinkoffSettings.isActive() && ClientProfile.getInstance().isCardPaymentAllowed()) {
      paymentByCardItem.setVisibility(View.VISIBLE);
      // Auto-enables card payment once. This requires a default card id, the controller's
      // auto-enable flag and card payment not already on. The flag is cleared first, so later
      // calls (for example on envelope 26) do not schedule the task again.
      if (!StringUtils.isBlank(ClientProfile.getInstance().getDefcardId()) && cardPayment.isAutoEnableCardPayment() && !cardPayment.isPaymentByCard()) {
        cardPayment.setAutoEnableCardPayment(false);
        // Paired with exit() in the task's finally block, so the listener is restored on every
        // path, including the early return.
        ScreenController.getInstance().unregisterListener();
        TaskScheduler.getInstance().schedule(new BasePausableTask() {

          @Override
          public int getInterval() {
            // getInterval returns 500 for the scheduler, which decides how this value is applied.
            return 500;
          }

          @Override
          protected void doWork() {
            try {
              Card cards[] = cardPayment.getCards();
              // Nothing to do if card payment was turned on meanwhile or no cards are known.
              if (cardPayment.isPaymentByCard() || cards == null || cards.length <= 0) {
                return;
              }

              for (Card card : cards) {
                // Card ids are compared case-insensitively with the profile's default card id.
                // Only a match turns card payment on.
                if (card.getCardId().equalsIgnoreCase(ClientProfile.getInstance().getDefcardId())) {
                  cardPayment.setPaymentByCard(true);
                  // Envelope 35 is the signal handleMessage uses to switch the icon to its on
                  // state.
                  ServiceProxy.getInstance().sendPacket(new Envelope(35));
                  return;
                }
              }
            } finally {
              ScreenController.getInstance().exit();
            }
          }
        });
      }
    } else {
      paymentByCardItem.setVisibility(View.GONE);
    }
  }

  /**
   * Submits the order. Failures are shown to the user as an error, not only logged.
   */
  private void onNextClick(View v) {
    try
    {
      getCardPayment().submitOrder();
    }
    catch (Exception e)
    {
      ErrorReporter.showError(getActivity(), e);
    }
  }

  /**
   * Toggles pay-by-card in a scheduled task. Turning it on is checked first; turning it off is not
   * checked. Both guards return early before onCreateView has run or when no controller was found.
   */
  private void togglePaymentByCard() {

    if (paymentByCardSwitch == null)
      return;

    if (cardPayment == null)
      return;

    TaskScheduler.getInstance().schedule(new BasePausableTask() {

      @Override
      protected void doWork() {
        {
          ScreenController.getInstance().unregisterListener();

          // Checks run only when enabling. Three cases stop with a dialog: no linked cards, no
          // default card chosen, or a default card id that matches none of the cards.
          if (!cardPayment.isPaymentByCard()) {
            Card cards[] = cardPayment.getCards();
            if (cards == null || cards.length == 0) {
              // showCardError calls ScreenController.exit itself, so returning here still balances
              // the unregisterListener above.
              showCardError(R.string.payment_by_card__need_card_in_link, R.string.payment_by_card__need_card_in_link_ok);
              return;
            }

            if (StringUtils.isBlank(ClientProfile.getInstance().getDefcardId())) {
              showCardError(R.string.payment_by_card__need_select_default_card, R.string.payment_by_card__need_select_default_card__select);
              return;
            }

            // Check card id validity
            String cardId = ClientProfile.getInstance().getDefcardId();
            boolean hasCard = false;
            for (Card card : cards) {
              if (card.getCardId().equalsIgnoreCase(cardId)) {
                hasCard = true;
                break;
              }
            }
            if (!hasCard) {
              showCardError(R.string.payment_by_card__need_select_default_card, R.string.payment_by_card__need_select_default_card__select);
              return;
            }
          }
        }
        ScreenController.getInstance().exit();
  
        // The flip happens on the handler, so the controller flag and the switch image are updated
        // together on the thread that owns the views. The state is read again at that moment
        // rather than taken from the checks.
        handler.post(new Runnable() {
          @Override
          public void run() {
            try {
              boolean payByCard = !cardPayment.isPaymentByCard();
              cardPayment.setPaymentByCard(payByCard);
              paymentByCardSwitch.setImageResource(payByCard ? R.drawable.swither_on : R.drawable.swither_off);
            } catch (Exception e) {
              LogUtils.logError(e);
            }
          }
        });
      }
    });
  }
  
  /**
   * Flips expanded and shows or hides the intermediate address list accordingly. The icon is then
   * refreshed to match.
   */
  private void toggleAddresses() {
    expanded = !expanded;

    if (expanded)
      midAddressesLayout.setVisibility(View.GONE);
    else
      midAddressesLayout.setVisibility(View.VISIBLE);

    updateExpandIcon();
  }

  /**
   * In the expanded state, the button shows how many destinations come before the last one. For
   * example, 3 addresses give 2 and the ic_2 drawable. More than 9 gives ic_9more, and 0 or 1
   * address hides the icon. In the other state it shows the up arrow.
   */
  private void updateExpandIcon() {
    if (expanded) {
      Vector<Address> addresses = getCardPayment().getAddressList();
      int moreAdresses = addresses == null ? 0 : addresses.size() - 1;
      if (moreAdresses > 0) {
        int id = R.drawable.ic_9more;

        if (moreAdresses == 1)
          id = R.drawable.ic_1;
        else if (moreAdresses == 2)
          id = R.drawable.ic_2;
        else if (moreAdresses == 3)
          id = R.drawable.ic_3;
        else if (moreAdresses == 4)
          id = R.drawable.ic_4;
        else if (moreAdresses == 5)
          id = R.drawable.ic_5;
        else if (moreAdresses == 6)
          id = R.drawable.ic_6;
        else if (moreAdresses == 7)
          id = R.drawable.ic_7;
        else if (moreAdresses == 8)
          id = R.drawable.ic_8;
        else if (moreAdresses == 9)
          id = R.drawable.ic_9;

        expandCollapseIcon.setVisibility(View.VISIBLE);
        expandCollapseButton.setImageDrawable(getResources().getDrawable(id));
      } else {
        expandCollapseIcon.setVisibility(View.GONE);
      }
    } else {
      expandCollapseButton
          .setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_grey600_24dp));
    }
  }

  Rect rect = new Rect();
  int location[] = new int[2];

  /**
   * Refreshes every data-bound view from the controller. It runs at the end of onCreateView and
   * depends on all the fields bound there.
   */
  private void updateSummary() {
    CreateOrderController o = getCardPayment();

    updateExpandIcon();

    // The destination row shows the last address of the list. When the list is empty, the row is
    // hidden; this method does not make it visible again.
    if (getCardPayment().getAddressList() != null && getCardPayment().getAddressList().size() > 0) {
      Address address = getCardPayment().getAddressList().lastElement();
      String addr = address.formatWithEntrance(getContext());
      addressToName.setText(addr);
    } else {
      addressToLayout.setVisibility(View.GONE);
    }

    {
      // The pickup line is element 0 of getAllAddresses, not of getAddressList, which holds the
      // destinations.
      Address via = getCardPayment().getAllAddresses().elementAt(0);

      String addr1 = via.getModeName();
      String entrance = "";
      String comment = "";
      int beg1 = 0, beg2 = 0, end1 = 0, end2 = 0;
      boolean ent = false;
      boolean cmt = false;
      ForegroundColorSpan fcs1 = null;
      ForegroundColorSpan fcs2 = null;
      if (!StringUtils.isBlank(via.entrance)) {
        ent = true;
        entrance = " (" + getString(R.string.entrance_full) + " " + via.entrance + ")";
        // The span offsets are taken before the text is appended. For example, a 9-character mode
        // name gives beg1 = 9 and end1 = 9 plus the entrance suffix length, so only the suffix is
        // drawn in the secondary colour.
        beg1 = addr1.length();
        end1 = beg1 + entrance.length();

        fcs1 = new ForegroundColorSpan(
            getResources()
            .getColor(
                R.color.new_app__guideline__text_and_background_colors__Dark_text_on_light_backgrounds__Secondary_text));
        addr1 = addr1 + entrance;
      }

      if (!StringUtils.isBlank(via.comment)) {
        cmt = true;
        comment = " " + via.comment;
        // beg2 is measured after any entrance suffix has been added, so the comment span follows
        // it directly.
        beg2 = addr1.length();
        end2 = beg2 + comment.length();
        fcs2 = new ForegroundColorSpan(
            getResources()
            .getColor(
                R.color.new_app__guideline__text_and_background_colors__Dark_text_on_light_backgrounds__Secondary_text));
        addr1 = addr1 + comment;
      }

      SpannableString ss = new SpannableString(addr1);
      if (ent)
        ss.setSpan(fcs1, beg1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (cmt)
        ss.setSpan(fcs2, beg2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      addressFromName.setText(ss);
    }

    // All five price views are hidden first, and exactly one is made visible below. No view stays
    // visible from an earlier call.
    taxometerPriceView.setVisibility(View.GONE);
    priceSelectorView.setVisibility(View.GONE);
    customPriceCoverView.setVisibility(View.GONE);
    waitingPriceView.setVisibility(View.GONE);
    fixedPriceView.setVisibility(View.GONE);

    if (!o.isPriceReady()) {
      waitingPriceView.setVisibility(View.VISIBLE);
    } else {
      // Which price view is shown depends on the controller. If the price is not ready, the
      // waiting view is shown. With extra pricing, a non-fixed price shows the taxometer with the
      // tariff plan. A fixed price shows the slider selector when AppConfig.positionSaved and
      // allowed prices are present, and otherwise the default price. Without extra pricing, the
      // fixed view shows getPriceText.
      if (o.hasExtraPricing) {

        if (!o.isFixedPrice()) {
          taxometerPriceView.setVisibility(View.VISIBLE);

          if (preOrderCost != null) {
            if (StringUtils.isBlank(o.tariffPlan))
              preOrderCost.setText("");
            else
              preOrderCost.setText(o.tariffPlan);
          }

        } else if (AppConfig.positionSaved && o.hasAllowedPrices()) {

          priceSelectorView.setVisibility(View.VISIBLE);
          customPriceCoverView.setVisibility(View.VISIBLE);

          Vector<String> prices = new Vector<String>();
          Vector<String> lowerPrices = new Vector<String>();
          Vector<String> lowerSubtitles = new Vector<String>();
          Vector<String> upperPrices = new Vector<String>();

          PriceList list = o.getPriceList();

          // The lower list is the price list shifted right by one, with a leading empty entry. The
          // upper list is shifted left, with a trailing empty entry. With prices 100, 150 and 200,
          // lower is ["", 100, 150] and upper is [150, 200, ""]. At index 1 the sliders then show
          // 100 | 150 | 200, and all three lists have the same length.
          lowerPrices.add("");

          int n = list.getPrices().size();
          for (Price p : list.getPrices()) {
            String price = p.getFormattedValue();

            if (prices.size() > 0)
              upperPrices.add(price);
            if (prices.size() < n - 1)
              lowerPrices.add(price);

            prices.add(price);

            // With bonuses on, each price also gets its value after the bonus that
            // list.getBonusForAmount gives for that amount. There is one subtitle per price, so
            // the list lines up with prices.
            if (AppConfig.positionSaved && list.hasBonus()) {
              int bonusIdx = list.getBonusForAmount(p.getValue());
              double bonusPrice = list.toMoney(bonusIdx);
              lowerSubtitles.add(p.getFormattedValueAfter(bonusPrice));
            }
          }

          upperPrices.add("");

          int i;
          // The sliders start at the selected price if there is one, and otherwise at the list's
          // default index.
          if (list.getSelectedPrice() != null)
            i = list.getPrices().indexOf(list.getSelectedPrice());
          else
            i = list.findDefaultIndex();

          lessPriceSlider.setItems(i, lowerPrices);
          if (AppConfig.positionSaved && list.hasBonus()) {
            // With bonuses, the bonus-adjusted values are passed in the first position and the
            // full prices in the second. onCreateView sets a struck-through subtitle view on this
            // slider.
            fixedPriceSlider.setItemsAndSubs(i, lowerSubtitles, prices);
          } else
            fixedPriceSlider.setItemsAndSubs(i, prices, null);
          morePriceSlider.setItems(i, upperPrices);

        } else {
          fixedPriceView.setVisibility(View.VISIBLE);

          fixedPriceValueView.setText(o.defaultPrice);
        }

      } else {
        fixedPriceView.setVisibility(View.VISIBLE);

        fixedPriceValueView.setText(o.getPriceText());
      }
    }

    Vector<Param> params = getCardPayment().getServiceOptions();
    try {
      String text = "";
      Vector<RoundedBackgroundSpan> spans = new Vector<RoundedBackgroundSpan>();
      Vector<Integer> begs = new Vector<Integer>();
      Vector<Integer> ends = new Vector<Integer>();
      boolean add_space = false;

      // Builds one string with a chip span per entry: the payment type first, then each modified
      // option. Each label is padded with a space on both sides, and chips are separated by one
      // plain space. The parallel begs, ends and spans vectors share indices.
      if (getCardPayment().hasPaymentType()) {
        String paymentName = " " + getCardPayment().getPaymentTypeName() + " ";
        int beg = text.length();
        int end = beg + paymentName.length();

        begs.add(beg);
        ends.add(end);
        spans.add(new RoundedBackgroundSpan());

        text = text + paymentName;
        add_space = true;
      }

      if (params != null) {
        for (Param p : params) {
          if (p.isModified()) {
            String param = " " + p.getDisplayValue() + " ";

            // An option whose padded text is blank gets no chip, and no separator is added for it.
            if (StringUtils.isBlank(param))
              continue;

            if (add_space) {
              text = text + " ";
            }

            int beg = text.length();
            int end = beg + param.length();

            begs.add(beg);
            ends.add(end);
            spans.add(new RoundedBackgroundSpan());

            text += param;
            add_space = true;
          }
        }
      }

      // When there are chips, the options button drops its vertical centring and the chips
      // container is shown. With no chips, the button is centred again and the container is
      // hidden.
      if (!StringUtils.isBlank(text)) {
        {
          LinearLayout.LayoutParams params_ = (LinearLayout.LayoutParams) setOptionsView
              .getLayoutParams();
          params_.gravity = Gravity.NO_GRAVITY;
          setOptionsView.setLayoutParams(params_);
        }
        setViewVisibility(optionsContainer, View.VISIBLE);

        SpannableString ss = new SpannableString(text);
        int maxTextLength = 0;
        for (int i = 0; i < spans.size(); ++i) {
          ss.setSpan(spans.elementAt(i), begs.elementAt(i), ends.elementAt(i),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          // Sums only the chip lengths and leaves out the separators. For example, a 6-character
          // payment chip and a 12-character option chip give 18 in a 19-character string, so the
          // margin span covers 0 to 17.
          maxTextLength += ends.elementAt(i) - begs.elementAt(i);
        }

        LeadingMarginSpan leadingMarginSpan = new LeadingMarginSpan.Standard(1);
        ss.setSpan(leadingMarginSpan, 0, maxTextLength - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        optionsText.setText(ss);
      } else {
        {
          LinearLayout.LayoutParams params_ = (LinearLayout.LayoutParams) setOptionsView
              .getLayoutParams();
          params_.gravity = Gravity.CENTER_VERTICAL;
          setOptionsView.setLayoutParams(params_);
        }
        setViewVisibility(optionsContainer, View.GONE);
      }

    } catch (Throwable ex) {
      LogUtils.logError(ex);
    }

    boolean byCard = cardPayment.isPaymentByCard();

    paymentByCardSwitch.setImageResource(byCard ? R.drawable.swither_on : R.drawable.swither_off);
  }

  /**
   * Looks up the CreateOrderController state from ScreenController on first use and caches it.
   * Later calls return the cached one, even if the screen state changes.
   */
  CreateOrderController getCardPayment() {
    if (cardPayment == null) {
      cardPayment = (CreateOrderController) ScreenController.getInstance().findStateOfType(CreateOrderController.class);
    }

    return cardPayment;
  }

  /**
   * Posts to the handler an exit from ScreenController followed by a dialog showing msg1. Its
   * positive button, labelled btn1, opens the card screen; its negative button only dismisses.
   * Errors while building the dialog are shown to the user.
   */
  void showCardError(final int msg1, final int btn1) {

    handler.post(new Runnable() {
      
      @Override
      public void run() {

        try 
        {
          final ScreenController app = ScreenController.getInstance();
          app.exit();
  
          final Activity activity = getActivity();
          
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
          LayoutInflater inflater = activity.getLayoutInflater();
          View view = inflater.inflate(R.layout.dialog__extra_message, null, false);
  
          TextView message = (TextView) view.findViewById(R.id.message);
          message.setText(getString(msg1));
          builder.setView(view);
          builder.setCancelable(true)
            .setPositiveButton(btn1, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                try {
                    ScreenController.getInstance().openCards();
                } catch (Exception ex) {
                  LogUtils.logError(ex);
                }
                dialog.dismiss();
              }
            }).setNegativeButton(R.string.payment_by_card__need_card_in_link_cancel,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                });
  
          android.support.v7.app.AlertDialog accountsDialog = builder.create();
          accountsDialog.show();
        } catch (Throwable ex) {
          ErrorReporter.showError(getActivity(), ex);
        }
      }
    });
  }

  @Override
  protected void handleMessage(Envelope envelope) {
    switch (envelope.code) {
      case 26:
        updatePaymentVisibility();
        break;
      case 35:
        if (cardPayment.isPaymentByCard()) {
          paymentByCardSwitch.setImageDrawable(switchOnDrawable);
        }

        break;
    }

    super.handleMessage(envelope);
  }

  @Override
  protected void navigateToMain() {
    try {
      ScreenController.getInstance().onPause();
    } catch (Exception ex) {
      ErrorReporter.showError(getActivity(), ex);
    }
  }

  @Override
  public String getFragmentClassName() {
    return "Новый заказ: Итоговая информация";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.inflater = inflater;

    View view = inflater.inflate(R.layout.fragment__create_order__summary_new, container, false);

    if (getCardPayment() == null) {
      // something is wrong
      ScreenController.getInstance().refreshState((Screen) null);
      return view;
    }

    bindMainNavigation(view);

    paymentByCardItem = view.findViewById(R.id.itemPaymentByCard);
    paymentByCardSwitch = (ImageView) view.findViewById(R.id.icon_payment_by_card_switcher);
    paymentByCardSwitch.setImageResource(cardPayment.isPaymentByCard() ? R.drawable.swither_on
        : R.drawable.swither_off);

    // Kept for envelope 35, which sets the on image directly from this drawable.
    switchOnDrawable = android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.swither_on);
    updatePaymentVisibility();

    setClickListener(view, R.id.itemPaymentByCard, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        togglePaymentByCard();
      }
    });

    expandCollapseIcon = view.findViewById(R.id.icon_expand_collapse);
    expandCollapseIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleAddresses();
      }
    });
    expandCollapseButton = (ImageView) view.findViewById(R.id.icon_expand_collapse_button);
    midAddressesLayout = (LinearLayout) view.findViewById(R.id.midAdresses);
    // Starts hidden, in line with expanded being true.
    midAddressesLayout.setVisibility(View.GONE);

    Vector<Address> addresses = getCardPayment().getAddressList();

    if (addresses != null) {
      if (addresses.size() > 1) {
        Activity activity = getActivity();
        // One row for each address except the last, which is shown in the destination row. Each
        // row's edit tag is its list index, so 3 addresses give rows tagged 0 and 1 and a
        // destination tag of 2.
        for (int i = 0; i < addresses.size() - 1; ++i) {
          Address second = addresses.elementAt(i);

          View v2 = this.inflater.inflate(R.layout.address_info_item___intermediate, midAddressesLayout,
              false);
          TextView idAddressName2 = (TextView) v2.findViewById(R.id.idAddressName);
          idAddressName2.setText(second.formatWithEntrance(activity));
          View editItem2 = v2.findViewById(R.id.editItem);
          editItem2.setTag(i);
          editItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onEditAddressClick(v);
            }
          });

          midAddressesLayout.addView(v2);
        }
      }

      if (addresses.size() > 0) {
        View editItemTo = view.findViewById(R.id.editItemTo);
        editItemTo.setTag(addresses.size() - 1);
        editItemTo.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onEditAddressClick(v);
          }
        });
      }
    }

    View editItemFrom = view.findViewById(R.id.editItemFrom);
    editItemFrom.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onFromAddressClick(v);
      }
    });

    optionsContainer = view.findViewById(R.id.optionsContainer);
    optionsText = (TextView) view.findViewById(R.id.options);
    addressToName = (TextView) view.findViewById(R.id.idAddressToName);
    addressToLayout = view.findViewById(R.id.llAddressTo);
    addressFromName = (TextView) view.findViewById(R.id.idAddressFromName);
    final View llAddressFrom = view.findViewById(R.id.llAddressFrom);
    llAddressFrom.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping the pickup row toggles its text between 2 lines and an effectively unlimited 100
        // lines.
        if (android.support.v4.widget.TextViewCompat.getMaxLines(addressFromName) == 2) {
          addressFromName.setMaxLines(100);
        } else {
          addressFromName.setMaxLines(2);
        }
      }
    });

    waitingPriceView = view.findViewById(R.id.waiting_price);
    priceSelectorView = view.findViewById(R.id.priceSelector);
    customPriceCoverView = view.findViewById(R.id.customPriceCover);
    taxometerPriceView = view.findViewById(R.id.priceTaxometer);
    preOrderCost = (TextView) view.findViewById(R.id.idPreOrderCost);
    fixedPriceView = view.findViewById(R.id.priceFixed);
    fixedPriceValueView = (TextView) view.findViewById(R.id.priceFixedValue);

    setOptionsView = view.findViewById(R.id.set_options);

    {
      // Same centring as updateSummary uses when there are no chips. updateSummary then sets the
      // final gravity.
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) setOptionsView
          .getLayoutParams();
      params.gravity = Gravity.CENTER_VERTICAL;
      setOptionsView.setLayoutParams(params);
    }

    setOptionsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onOptionsClick(v);
      }
    });
    view.findViewById(R.id.preferencesInfo).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onOptionsClick(v);
      }
    });

    view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onNextClick(v);
      }
    });

    fixedPriceSlider = new PageSwiper(view.findViewById(R.id.priceFixedValueContainer), (TextView) view.findViewById(R.id.priceFixedValue1), (TextView) view.findViewById(R.id.priceFixedValue2), (TextView) view.findViewById(R.id.priceFixedValue3), null, -1);

    // The struck-through subtitle shows the full price under the bonus-adjusted one. It is set
    // only when AppConfig.positionSaved is on, the same condition updateSummary uses to pass bonus
    // subtitles.
    if (AppConfig.positionSaved) {
      TextView fixedSubtitle = (TextView) view.findViewById(R.id.priceFixedValue2_withoutBonuses);
      fixedPriceSlider.setSubtitleView(fixedSubtitle);
      fixedSubtitle.setPaintFlags(fixedSubtitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    // Only the central slider reports a selection. The page it reports is used as the price index
    // in selectPrice.
    fixedPriceSlider.listener = new PageSwiper.Listener() {

      @Override
      public void onPageSelected(String text, int page) {
        try {
          getCardPayment().selectPrice(page);
        } catch (Exception e) {
          LogUtils.logError(e);
        }
      }
    };

    morePriceSlider = new PageSwiper(view.findViewById(R.id.morePriceValueContainer), (TextView) view.findViewById(R.id.morePriceValue1), (TextView) view.findViewById(R.id.morePriceValue2), (TextView) view.findViewById(R.id.morePriceValue3), null, -1);
    lessPriceSlider = new PageSwiper(view.findViewById(R.id.lessPriceValueContainer), (TextView) view.findViewById(R.id.lessPriceValue1), (TextView) view.findViewById(R.id.lessPriceValue2), (TextView) view.findViewById(R.id.lessPriceValue3), null, -1);

    // A cover view above the sliders takes every touch and feeds the same event to all three
    // sliders, so they are dragged together. Returning true keeps the event from reaching the
    // views below.
    view.findViewById(R.id.customPriceCover).setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

        // Side sliders follow the central one scaled by their width ratio
        if (DoubleUtils.isEqual(lessPriceSlider.dragScale, 1.0)) {
          float dragScale = lessPriceSlider.container.getWidth() / (float) fixedPriceSlider.container
              .getWidth();
          morePriceSlider.dragScale = dragScale;
          lessPriceSlider.dragScale = dragScale;
        }

        lessPriceSlider.onTouch(view, motionEvent);
        fixedPriceSlider.onTouch(view, motionEvent);
        morePriceSlider.onTouch(view, motionEvent);

        return true;
      }
    });

    moveLeftView = view.findViewById(R.id.move_left);
    moveRightView = view.findViewById(R.id.move_right);
    lessPriceContainer = view.findViewById(R.id.lessPriceValueContainer);
    morePriceContainer = view.findViewById(R.id.morePriceValueContainer);

    // The left arrow and the lower-price container both step to a cheaper price. The right arrow
    // and the higher-price container step to a dearer one.
    moveLeftView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        adjustPrice(-1);
      }
    });

    lessPriceContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        adjustPrice(-1);
      }
    });

    moveRightView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        adjustPrice(1);
      }
    });

    morePriceContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        adjustPrice(1);
      }
    });

    updateSummary();

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
}
