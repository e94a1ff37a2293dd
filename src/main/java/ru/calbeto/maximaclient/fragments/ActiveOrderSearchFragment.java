/*
 * Shows the active-order screen while a car is being searched for. It renders the pickup and
 * destination addresses from the presenter's current order, shows a date, time and countdown for
 * preliminary orders, and runs a radar animation over a covered map. It sends map targets and A/B
 * pins to ServiceProxy as envelopes. bindViews wires the views and the extra-command menu once.
 * updateCaption is called again from handleMessage and re-renders the addresses, while
 * updatePreliminaryInfo re-posts itself through refreshTask every 15 seconds until beforeDetach
 * removes it. A price dialog built from the OrdersCache price list moves three linked PageSwipers
 * in step and submits the chosen price through the presenter.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import ru.calbeto.maximaclient.activeorder.ActiveOrderPresenter;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.price.Price;
import ru.calbeto.maximaclient.app.price.PriceList;
import ru.calbeto.maximaclient.db.OrdersCache;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.SlotEnvelope;
import ru.calbeto.maximaclient.event.TargetEnvelope;
import ru.calbeto.maximaclient.event.TimedEnvelope;
import ru.calbeto.maximaclient.util.DoubleUtils;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.maximaclient.ui.pager.PageSwiper;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;
import ru.calbeto.util.log.LogUtils;

public class ActiveOrderSearchFragment extends BaseFragment
{
    /**
     * Returns contentType, which starts at 0 in its declaration.
     */
    public int getMode()
    {
        return contentType;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment__active_order__search_auto_ex;
    }

    @Override
    public String getFragmentClassName()
    {
        return "Текущий заказ: поиск авто";
    }

    @Override
    protected void updateCaption()
    {
        // The superclass caption runs first. Everything after it re-renders from the order the
        // presenter returns now, so repeated calls always show the latest order state.
        super.updateCaption();

        ActiveOrderPresenter presenter = getPresenter();
        Order2 order = presenter.requestParams();

        updatePreliminaryInfo(order);

        // These views are looked up by id and can be absent from the layout. Address rendering
        // runs only when all three were found, which also guarantees addressToContainer was bound.
        if (addressToName!= null && addressFromName != null && expandCollapseIcon != null)
        {
            Vector<Address> addresses = order.getAddresses();

            // The destination is the last element, and only when there are at least two addresses.
            // With a single address the whole destination row is hidden instead.
            if (addresses!=null && addresses.size() > 1)
            {
                Address addressTo = addresses.lastElement();
                addressToName.setText(addressTo.formatWithEntrance(getContext()));
            }
            else
            {
                addressToContainer.setVisibility(View.GONE);
            }

            // With no address list the pickup text is left as it was. updateExpandIcon then sees
            // size 0 and hides the expand icon.
            if (addresses == null)
            {
                updateExpandIcon();
                return;
            }

            // The pickup line is built as name, then an optional entrance suffix, then an optional
            // comment. Each suffix gets a secondary-text colour span over exactly the characters
            // it added.
            Address address = addresses.elementAt(0);
            String str = address.name;

            int pLength = str.length();

            int eLength=0, cLength=0, cEnd=0;
            ForegroundColorSpan csE = null, csC = null;
            boolean useE=false, useC=false;

            // The entrance span runs from the end of the name to the end of the suffix. For
            // example, an 8-character name plus a 12-character suffix gives a span over 8..20.
            if (!StringUtils.isBlank(address.entrance))
            {
                String s = " (" + getString(R.string.entrance_full) + " " + address.entrance + ")";
                pLength = str.length();
                eLength = s.length()+pLength;
                csE = new ForegroundColorSpan(
                        getResources().getColor(R.color.new_app__guideline__text_and_background_colors__Dark_text_on_light_backgrounds__Secondary_text));
                str += s;
                useE = true;
            }

            // The comment span starts at the current string length, so it follows the entrance
            // suffix when there is one. With the 8+12 example above, a 10-character comment gets
            // the span 20..30; without an entrance it would be 8..18.
            if (!StringUtils.isBlank(address.comment))
            {
                String c = " " + address.comment;
                cLength = str.length();
                cEnd = c.length()+cLength;
                csC = new ForegroundColorSpan(
                        getResources().getColor(R.color.new_app__guideline__text_and_background_colors__Dark_text_on_light_backgrounds__Secondary_text));
                str += c;
                useC = true;
            }

            // Spans are applied only after the full string exists, because SpannableString wraps a
            // fixed text. SPAN_EXCLUSIVE_EXCLUSIVE just tints the given ranges.
            SpannableString ss=new SpannableString(str);
            if (useE)
                ss.setSpan(csE,pLength,eLength,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (useC)
                ss.setSpan(csC,cLength,cEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            addressFromName.setText(ss);

            updateExpandIcon();
        }
    }

    boolean isPreliminaryOrder(Order2 order)
    {
        return order.isPreliminary;
    }

    /**
     * Binds views and listeners once per view creation. Near the end it sends an initial map
     * target at the pickup location when one is known.
     */
    @Override
    protected void bindViews(View root)
    {
        super.bindViews(root);

        radarImage = (ImageView)root.findViewById(R.id.radar);

        cmdMore = root.findViewById(R.id.cmdMore);
        cmdMoreHide = root.findViewById(R.id.cmdMoreHide);
        extraCommandsContainer = root.findViewById(R.id.extraCommandsContainer);

            // The extra-command menu starts hidden. cmdMore opens it, while cmdMoreHide and a tap
            // on the container backdrop close it.
            setViewVisibility(extraCommandsContainer, View.GONE);

            if (cmdMore!=null)
                cmdMore.setOnClickListener(new android.view.View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        setViewVisibility(extraCommandsContainer, View.VISIBLE);
                    }
                });

            if (cmdMoreHide!=null)
                cmdMoreHide.setOnClickListener(new android.view.View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        setViewVisibility(extraCommandsContainer, View.GONE);
                    }
                });

            if (extraCommandsContainer!=null)
            {
                extraCommandsContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        extraCommandsContainer.setVisibility(View.GONE);
                    }
                });

                // Two entries are inflated into llCommands: edit order and cancel order. Each one
                // hides the menu before acting.
                commandsLayout = extraCommandsContainer.findViewById(R.id.llCommands);

                // Inflating with attachToRoot false lets the item take the parent's layout params
                // without attaching it. addView below then attaches each item explicitly, in
                // order.
                View item = inflater.inflate(R.layout.title_extra_command_item, commandsLayout, false);

                TextView tv = item.findViewById(ru.tinkoff.acquiring.sdk.R.id.text);
                tv.setText(R.string.active_order__edit_order);
                item.setOnClickListener(new android.view.View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        setViewVisibility(extraCommandsContainer, View.GONE);
                        showEditOrderDialog();
                    }
                });
                commandsLayout.addView(item);

                item = inflater.inflate(R.layout.title_extra_command_item, commandsLayout, false);

                tv = item.findViewById(ru.tinkoff.acquiring.sdk.R.id.text);
                tv.setText(R.string.active_order__command_main__cancel_order);
                item.setOnClickListener(new android.view.View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        setViewVisibility(extraCommandsContainer, View.GONE);
                        // The cancel entry reuses the same confirmation dialog as the main button.
                        onMainButtonClick(v);
                    }
                });
                commandsLayout.addView(item);
            }

        preliminaryOrderInfo = root.findViewById(R.id.preliminaryOrderInfo);

        arriveTimeLeftPrefix = root.findViewById(R.id.tvArriveTime_LeftPrefix);
        arriveDate = root.findViewById(R.id.tvArriveDate);
        arriveTime = root.findViewById(R.id.tvArriveTime);
        arriveTimeLeft = root.findViewById(R.id.tvArriveTime_Left);

        addressFromName = root.findViewById(R.id.idAddressFromName);
        if (addressFromName != null)
        {
            root.findViewById(R.id.llAddressFrom).setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each tap on the pickup row toggles between a two-line clamp and 100 lines,
                    // which effectively expands the full address.
                    if (TextViewCompat.getMaxLines(addressFromName) == 2)
                        addressFromName.setMaxLines(100);
                    else
                        addressFromName.setMaxLines(2);
                }
            });
        }

        addressToName = root.findViewById(R.id.idAddressToName);
        if (addressToName != null)
        {
            // The destination container is looked up only when the destination text exists.
            addressToContainer = root.findViewById(R.id.llAddressTo);
        }

        // The locker consumes every touch, so the map underneath gets no gestures while the search
        // overlay is up. updatePreliminaryInfo hides it once a crew plan is known.
        root.findViewById(R.id.map_events_locker).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        View editOrderButton = root.findViewById(R.id.edit_order_button);
        if (editOrderButton != null)
            editOrderButton.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showEditOrderDialog();
                }
            });

        expandCollapseIcon = root.findViewById(R.id.icon_expand_collapse);
        midAddresses = (LinearLayout)root.findViewById(R.id.midAdresses);

        mapEventsLocker = root.findViewById(R.id.map_events_locker);

        ActiveOrderPresenter presenter = getPresenter();

        mapCover = root.findViewById(R.id.map_cover);
        // On a re-layout of the cover whose previous height was non-zero, a TargetEnvelope with no
        // point is sent. Its index is half the height lost: going from 600 to 400 px gives
        // (600-400)/2 = 100, and growing gives a negative value. The radar animation is then
        // restarted.
        mapCover.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // oldBottom equals oldTop on the first layout pass (previous height 0), so that
                // pass sends nothing and does not restart the radar.
                if(oldBottom != oldTop)
                {
                    try
                    {
                        TargetEnvelope te = new TargetEnvelope(null);
                        te.index = (oldBottom-oldTop)-(bottom-top);
                        te.index /=2;
                        ServiceProxy.getInstance().addObject(te);
                        radarImage.clearAnimation();
                        Animation an = AnimationUtils.loadAnimation(getActivity(), R.anim.radar);
                        radarImage.startAnimation(an);
                    }
                    catch (Resources.NotFoundException e)
                    {
                        LogUtils.logError(e);
                    }
                }
            }
        });

        description = (TextView)root.findViewById(R.id.description);

        // Targets the map at the pickup location. Each step is null-checked, so orders without an
        // address or coordinates send nothing.
        if (presenter != null)
        {
            Order2 order2 = presenter.requestParams();
            if(order2 != null)
            {
                Address firstAddress = order2.getFirstAddress();
                if(firstAddress != null)
                {
                    GeoPoint2 gp = firstAddress.getLocation();
                    if(gp != null)
                    {
                        TargetEnvelope te = new TargetEnvelope(gp);
                        ServiceProxy.getInstance().addObject(te);
                    }
                }
            }
        }
    }

    @Override
    protected void handleMessage(Envelope msg)
    {
        // Only the code 50 branch can return early, and only when the Trip payload matches the
        // current order's ident. Every other message, including a non-matching code 50, also goes
        // to the superclass handler.
        if (msg.code == 17)
        {
            // The toast is skipped when the message is a TimedEnvelope.
            if (!(msg instanceof TimedEnvelope))
            {
                showToast(getString(R.string.active_order__cancel__in_process));
            }
        }
        else if (msg.code == 50)
        {
            if (getPresenter().requestParams().getIdent().matches((Trip) msg.payload))
            {
                showEditPriceDialog((Trip) msg.payload);
                return;
            }
        }
        else if (msg.code == 16)
        {
            // Code 16 re-renders addresses and preliminary info, code 21 places the A/B pins, and
            // code 63 closes an open price dialog.
            updateCaption();
        }
        else if (msg.code == 21)
        {
            showOrderMarkers();
        }
        else if (msg.code == 63)
        {
            dismissPriceDialog();
        }
        super.handleMessage(msg);
    }

    private void showCrewPlan(CarInfo car)
    {
        // Fills the crew message with the car's colour, mark and number, in that argument order.
        // It does nothing when the description view is absent.
        if (description != null)
            description.setText(getString(R.string.crew_waiting_message_with_crew_plan, car.color, car.mark, car.number));
    }

    private void updatePreliminaryInfo(Order2 order)
    {
        // Any pending refresh is removed first, so at most one refreshTask is queued. Only the
        // preliminary branch posts it again, so the countdown stops once an order is no longer
        // preliminary.
        handler.removeCallbacks(refreshTask);

        if (isPreliminaryOrder(order))
        {
            setViewVisibility(preliminaryOrderInfo, View.VISIBLE);

            Calendar c = Calendar.getInstance();
            int cy = c.get(Calendar.YEAR);
            int cm = c.get(Calendar.MONTH)+1;
            int cd = c.get(Calendar.DATE);

            // A new GregorianCalendar starts at the current instant. Only date, hour and minute
            // are overwritten, so seconds and milliseconds carry over from now and cancel out in
            // the difference below.
            Calendar arriveTime = new GregorianCalendar();
            arriveTime.set(Calendar.YEAR, order.year);
            arriveTime.set(Calendar.MONTH, order.month-1);
            arriveTime.set(Calendar.DATE, order.day);
            arriveTime.set(Calendar.HOUR_OF_DAY, order.hour);
            arriveTime.set(Calendar.MINUTE, order.minute);

            // Today's orders hide the date, and an order dated the day after today in the same
            // month shows the lower-cased "tomorrow" text. Any other date shows the full
            // day.month.year.
            if (order.year == cy && order.month == cm && order.day == cd)
                setViewVisibility(this.arriveDate, View.GONE);
            else if (order.year == cy && order.month == cm && order.day == cd + 1)
                this.arriveDate.setText(getText(R.string.tomorrow).toString().toLowerCase());
            else
            {
                setViewVisibility(this.arriveDate, View.VISIBLE);
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                ((TextView)this.arriveDate).setText(sdf.format(arriveTime.getTime()));
            }

            ((TextView)this.arriveTime).setText(String.format("%s:%s", order.hour, StringUtils.padTwoDigits(order.minute)));

            // For example, 2 h 35 min left is 9,300,000 ms. That gives hh = 2, a remainder of
            // 2,100,000 ms, and mmLeft = 35, shown as 2 and formatLong(35) joined by a colon.
            long msTimeLeft = arriveTime.getTimeInMillis() - c.getTimeInMillis();

            if (msTimeLeft >= 0)
            {
                long hh = msTimeLeft / 3600000;
                // The countdown appears only when less than 5 hours remain. It is hidden for 5
                // hours or more and for times already past.
                if (hh < 5)
                {
                        setViewVisibility(arriveTimeLeftPrefix, View.VISIBLE);
                        setViewVisibility(arriveTimeLeft, View.VISIBLE);

                        long mserLeft = msTimeLeft - hh * 3600000;
                        long mmLeft = mserLeft / 60000;

                        ((TextView)arriveTimeLeft).setText(String.format("%s:%s", hh, StringUtils.formatLong(mmLeft)));
                }
                else
                {
                    setViewVisibility(arriveTimeLeftPrefix, View.GONE);
                    setViewVisibility(arriveTimeLeft, View.GONE);
                }
            }
            else
            {
                setViewVisibility(arriveTimeLeftPrefix, View.GONE);
                setViewVisibility(arriveTimeLeft, View.GONE);
            }

            // Re-runs this method through refreshTask every 15 seconds, which keeps the countdown
            // current.
            handler.postDelayed(refreshTask, 15000);
        }
        else
        {
            // Non-preliminary path. When the crew plan is known, the plan text replaces the search
            // visuals, the radar, cover and locker are removed, the pins are placed, and the
            // method returns without starting the radar.
            setViewVisibility(preliminaryOrderInfo, View.GONE);

            ActiveOrderPresenter presenter = getPresenter();
            if (presenter != null)
            {
                Order2 order2 = presenter.requestParams();

                if(order2 != null && order2.hasCrewPlan())
                {
                    showCrewPlan(order2.getCrewPlan());
                    radarImage.setVisibility(View.GONE);
                    mapCover.setVisibility(View.GONE);
                    mapEventsLocker.setVisibility(View.GONE);

                    showOrderMarkers();

                    return;
                }
            }

            // Still searching: the cover and locker are shown, and the radar is started in a
            // runnable posted to the handler rather than run inline. It animates only when the
            // order has a pickup address and is hidden otherwise.
            mapCover.setVisibility(View.VISIBLE);
            mapEventsLocker.setVisibility(View.VISIBLE);

            handler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if (order.getFirstAddress() != null)
                        {
                            radarImage.setVisibility(View.VISIBLE);
                            Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.radar);
                            radarImage.startAnimation(an);
                        }
                        else
                        {
                            radarImage.setVisibility(View.GONE);
                        }
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError(e);
                    }
                }
            });
        }
    }

    /**
     * Holds the single price dialog currently open, or null. It is cleared by every button path,
     * by cancel and by dismissPriceDialog.
     */
    AlertDialog priceDialog;
    /**
     * selectedPrice and originalPrice both start at the index from findPriceIndex. The Ready
     * button sends an update only when they differ.
     */
    int selectedPrice = 0;
    int originalPrice = 0;

    private void showEditPriceDialog(final Trip trip)
    {
        try
        {
            // Closing any earlier dialog first keeps at most one price dialog on screen.
            dismissPriceDialog();

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());

            final View customPriceView = getActivity().getLayoutInflater().inflate(R.layout.dialog__edit_active_order__custom_price, null);

            // fixedPriceSwiper shows the selectable prices. The less and more swipers built below
            // show the neighbouring cheaper and dearer values beside it.
            final PageSwiper fixedPriceSwiper = new PageSwiper(
                    customPriceView.findViewById(R.id.priceFixedValueContainer),
                    (TextView)customPriceView.findViewById(R.id.priceFixedValue1),
                    (TextView)customPriceView.findViewById(R.id.priceFixedValue2),
                    (TextView)customPriceView.findViewById(R.id.priceFixedValue3),
                    null,
                    -1);

            // When AppConfig.positionSaved is set, the subtitle view gets a strike-through. With a
            // bonus price list, setItemsAndSubs below puts the plain prices there, so the
            // pre-bonus price appears crossed out.
            if (AppConfig.positionSaved)
            {
                TextView t = (TextView) customPriceView.findViewById(R.id.priceFixedValue2_withoutBonuses);
                fixedPriceSwiper.setSubtitleView(t);

                t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Swiping only records the chosen value. Nothing is sent until Ready is pressed.
            fixedPriceSwiper.listener = new PageSwiper.Listener()
            {
                @Override
                public void onPageSelected(String item, int value)
                {
                    try
                    {
                        // тут обновить стоимость заказа
                        selectedPrice = value;
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError(e);
                    }
                }
            };

            final PageSwiper morePriceSwiper = new PageSwiper(
                    customPriceView.findViewById(R.id.morePriceValueContainer),
                    (TextView)customPriceView.findViewById(R.id.morePriceValue1),
                    (TextView)customPriceView.findViewById(R.id.morePriceValue2),
                    (TextView)customPriceView.findViewById(R.id.morePriceValue3),
                    null, -1);

            final PageSwiper lessPriceSwiper = new PageSwiper(
                    customPriceView.findViewById(R.id.lessPriceValueContainer),
                    (TextView)customPriceView.findViewById(R.id.lessPriceValue1),
                    (TextView)customPriceView.findViewById(R.id.lessPriceValue2),
                    (TextView)customPriceView.findViewById(R.id.lessPriceValue3),
                    null, -1);

            // The cover forwards each touch to all three swipers so they drag together, and it
            // consumes the event.
            customPriceView.findViewById(R.id.customPriceCover).
                    setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            // тут надо чтоб lessPriceSwiper был не на более перелистынутой странице чем основной
                            if (DoubleUtils.isEqual(lessPriceSwiper.dragScale, 1.0))
                            {
                                // On the first touch the side swipers' dragScale is still 1.0, so
                                // it is set to the width ratio to make them move in proportion.
                                // For example, a 120 px side container against a 240 px main one
                                // gives 0.5.
                                float f = (float) lessPriceSwiper.container.getWidth()/fixedPriceSwiper.container.getWidth();
                                morePriceSwiper.dragScale = f;
                                lessPriceSwiper.dragScale = f;
                            }

                            lessPriceSwiper.onTouch(v, event);
                            fixedPriceSwiper.onTouch(v, event);
                            morePriceSwiper.onTouch(v, event);

                            return true;
                        }
                    });

            View moveLeftView = customPriceView.findViewById(R.id.move_left);
            View moveRightView = customPriceView.findViewById(R.id.move_right);

            View lessCostView = customPriceView.findViewById(R.id.lessPriceValueContainer);
            View moreCostView = customPriceView.findViewById(R.id.morePriceValueContainer);

            // The arrows and taps on the neighbour containers both step all three swipers one
            // page, -1 towards cheaper and +1 towards dearer.
            moveLeftView.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    applyPriceStep(lessPriceSwiper, fixedPriceSwiper, morePriceSwiper, -1);
                }
            });

            lessCostView.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    applyPriceStep(lessPriceSwiper, fixedPriceSwiper, morePriceSwiper, -1);
                }
            });

            moveRightView.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    applyPriceStep(lessPriceSwiper, fixedPriceSwiper, morePriceSwiper, 1);
                }
            });

            moreCostView.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    applyPriceStep(lessPriceSwiper, fixedPriceSwiper, morePriceSwiper, 1);
                }
            });

            // With prices 100, 120 and 140 the lists become: values = [100, 120, 140], lessValues
            // = ["", 100, 120] and moreValues = [120, 140, ""]. At index i the side swipers
            // therefore show values[i-1] and values[i+1], with blanks past either end.
            final Vector<String> values = new Vector<>();
            final Vector<String> moreValues = new Vector<>();
            final Vector<String> bonusValues = new Vector<>();
            final Vector<String> lessValues = new Vector<>();

            final PriceList priceList = OrdersCache.getInstance().getContent(trip);

            lessValues.add("");
            int cnt = priceList.getPrices().size();

            for (Price price: priceList.getPrices())
            {
                String value = price.getFormattedValue();

                if (values.size() > 0)
                    moreValues.add(value);
                if (values.size() < cnt-1)
                    lessValues.add(value);

                values.add(value);

                if (AppConfig.positionSaved && priceList.hasBonus())
                    bonusValues.add(price.getFormattedValueAfter(priceList.toMoney(priceList.getBonusForAmount(price.getValue()))));
            }

            moreValues.add("");

            // All three swipers start at the same base index, which keeps the neighbour lists
            // aligned with the main one.
            int basePrice = priceList.findPriceIndex(null);

            this.selectedPrice = basePrice;
            this.originalPrice = basePrice;

            lessPriceSwiper.setItems(basePrice, lessValues);

            if (AppConfig.positionSaved && priceList.hasBonus())
                fixedPriceSwiper.setItemsAndSubs(basePrice, bonusValues, values);
            else
                fixedPriceSwiper.setItemsAndSubs(basePrice, values, null);

            morePriceSwiper.setItems(basePrice, moreValues);

            TextView hint = (TextView) customPriceView.findViewById(R.id.hint);
            hint.setText(getPresenter().pendingText);

            builder.setView(customPriceView);
            // The negative button opens the chat for this trip and clears priceDialog. A failure
            // is only logged.
            builder.setCancelable(true).setNegativeButton(R.string.s__active_order__edit_order__edit_custom_price__continue_wait, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try
                    {
                        getPresenter().openChatById(trip);

                        dialog.dismiss();
                        priceDialog = null;
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError(e);
                    }
                }
            });
            // Ready closes the dialog at once when the price is unchanged. Otherwise it sends the
            // new index with the price list and closes only if updateCost returns true, so a
            // refused update leaves the dialog open. Errors are logged and reported.
            final DialogInterface.OnClickListener readyListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    try
                    {
                        if (originalPrice == selectedPrice)
                            dialog.dismiss();
                        else
                        {
                            boolean result = getPresenter().updateCost(trip, selectedPrice, priceList);
                            if (result) dialog.dismiss();
                        }

                        priceDialog = null;
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError(e);

                        ErrorReporter.report(getActivity(), e);
                    }
                }
            };
            builder.setPositiveButton(R.string.common_text_ready, readyListener);

            // Cancelling by back or an outside tap hands the trip to presenter.onOrderLoaded and
            // clears priceDialog.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    try
                    {
                        getPresenter().onOrderLoaded(trip);
                        priceDialog = null;
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError(e);
                    }
                }
            });

            priceDialog = builder.create();
            priceDialog.show();

            // The positive button exists only after show(). Its click listener is replaced so the
            // dialog does not auto-dismiss on click, and readyListener decides whether to close
            // it.
            final AlertDialog shownDialog = priceDialog;
            shownDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    readyListener.onClick(shownDialog, DialogInterface.BUTTON_POSITIVE);
                }
            });

            // The presenter is notified only after the dialog has been shown. Any failure in this
            // method is logged.
            getPresenter().sendConfirmation();
        }
        catch (Throwable t)
        {
            LogUtils.logError(t);
        }
    }

    /**
     * Scrolls all three swipers by the same step so the neighbour values stay aligned with the
     * selected price.
     */
    void applyPriceStep(PageSwiper lessPriceSwiper, PageSwiper fixedPriceSwiper, PageSwiper morePriceSwiper, int d)
    {
        lessPriceSwiper.scrollBy(d);
        fixedPriceSwiper.scrollBy(d);
        morePriceSwiper.scrollBy(d);
    }

    @Override
    protected void beforeDetach()
    {
        // Stops the countdown loop and clears the A and B pin slots (1001 and 1002) that
        // showOrderMarkers fills, before the base detach logic runs.
        handler.removeCallbacks(refreshTask);

        ServiceProxy.getInstance().addObject(new SlotEnvelope(1001, null, 0, true));
        ServiceProxy.getInstance().addObject(new SlotEnvelope(1002, null, 0, true));

        super.beforeDetach();
    }

    /**
     * Calls updatePreliminaryInfo, which posts this runnable again while the order stays
     * preliminary.
     */
    Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            refreshOrder();
        }
    };

    private void refreshOrder()
    {
        try
        {
            // An exception thrown before the re-post in updatePreliminaryInfo is logged and ends
            // the refresh cycle.
            updatePreliminaryInfo(getPresenter().requestParams());
        }
        catch (Exception e)
        {
            LogUtils.logError(e);
        }
    }

    // метки A и B на карте, когда известен план экипажа
    private void showOrderMarkers()
    {
        // The pickup pin goes to slot 1001 and the last address's pin to slot 1002, each only when
        // its coordinates are not an empty location. beforeDetach clears both slots.
        ActiveOrderPresenter presenter = getPresenter();
        if (presenter != null)
        {
            Order2 order = presenter.requestParams();
            if (order != null && order.hasCrewPlan())
            {
                Address first = order.getFirstAddress();
                if (!GeoUtils.isEmptyLocation(Double.valueOf(first.lat), Double.valueOf(first.lon)))
                {
                    ServiceProxy.getInstance().addObject(new SlotEnvelope(1001,
                            new GeoPoint2(first.lat, first.lon), R.drawable.apin, false));
                }

                Address second = order.getLastAddress();
                if (second != null && !GeoUtils.isEmptyLocation(Double.valueOf(second.lat), Double.valueOf(second.lon)))
                {
                    ServiceProxy.getInstance().addObject(new SlotEnvelope(1002,
                            new GeoPoint2(second.lat, second.lon), R.drawable.bpin, false));
                }
            }
        }
    }

    /**
     * The edit button only shows a presenter message about waiting for server confirmation. Close
     * just dismisses, and any failure while building the dialog is reported.
     */
    private void showEditOrderDialog()
    {
        try
        {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());
            builder.setView(R.layout.dialog__edit_active_order);
            builder.setCancelable(true).setPositiveButton(R.string.active_order__edit_order__button__edit, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    try
                    {
                        getPresenter().showMessage(
                                getString(R.string.active_order__edit_order__message_for_waiting_server_confirmation_edit_order));
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError(e);
                    }

                    dialog.dismiss();
                }
            })
                    .setNegativeButton(R.string.active_order__edit_order__button__close, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
        catch (Throwable t)
        {
            ErrorReporter.report(getActivity(), t);
        }
    }

    /**
     * Safe to call repeatedly: with no open dialog it does nothing, and it always leaves
     * priceDialog null after closing one.
     */
    private void dismissPriceDialog()
    {
        try
        {
            if (priceDialog != null)
            {
                priceDialog.dismiss();
                priceDialog = null;
            }
        }
        catch (Exception e)
        {
            LogUtils.logError(e);
        }
    }

    /**
     * These views are bound in bindViews. Apart from the three checked at the start of
     * updateCaption, they are used without null checks.
     */
    TextView arriveTimeLeft;
    View arriveTimeLeftPrefix;
    TextView arriveTime;
    TextView arriveDate;

    ImageView radarImage;

    View preliminaryOrderInfo;
    TextView description;

    View mapEventsLocker;
    View mapCover;

    TextView addressFromName;
    TextView addressToName;

    View addressToContainer;
    View expandCollapseIcon;
    LinearLayout midAddresses;

    /**
     * The icon shows only when there are addresses between the first and last. For example, 4
     * addresses gives 2 middle ones and shows it, while 2 or fewer hide it.
     */
    private void updateExpandIcon()
    {
        Vector<Address> addresses = getPresenter().requestParams().getAddresses();

        int size = addresses == null ? 0 : addresses.size();
        int midAddrsCount = size - 2;

        if(midAddrsCount > 0)
            expandCollapseIcon.setVisibility(View.VISIBLE);
        else
            expandCollapseIcon.setVisibility(View.GONE);
    }

    int contentType = 0;
    boolean pending = false;

    public static ActiveOrderSearchFragment newInstance()
    {
        return new ActiveOrderSearchFragment();
    }

    /**
     * Asks for confirmation. "Yes" calls presenter.hasState() and closes the dialog, and "No" just
     * closes it. Errors are reported through ErrorReporter.
     */
    @Override
    void onMainButtonClick(final View v) {
        try {
            AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true).setMessage(R.string.active_order__cancel__confirmation)
                        .setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getPresenter().hasState();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
        }
        catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }
    View cmdMore, cmdMoreHide;
    View extraCommandsContainer;
    LinearLayout commandsLayout;
    /**
     * Fixed flags returned to the base class: no pin, always enabled, never blocked.
     */
    @Override
    public boolean isPinVisible()
    {
        return false;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public boolean isBlocked()
    {
        return false;
    }


    /**
     * When the extra-command menu is visible, a back press makes it INVISIBLE and consumes the
     * press. Otherwise the base class decides.
     */
    @Override
    public boolean consumesBack() {
        boolean result;
        if (extraCommandsContainer!=null && extraCommandsContainer.getVisibility()==View.VISIBLE)
        {
            extraCommandsContainer.setVisibility(View.INVISIBLE);
            result = true;
        }
        else result=super.consumesBack();
        return result;
    }
}
