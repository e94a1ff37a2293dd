/*
 * Manages saved bank cards through the acquiring SDK on scheduled background tasks. loadCards
 * fetches the client's cards and sends them in a CardsEnvelope, removeCard deletes one card and
 * then reloads the list, and linkCard encrypts the card id and rebill id and posts them to the
 * server before storing the card as the default. Each path either opens a busy state that a later
 * navigator.exit closes, or ends with navigator.exit itself. Errors are logged and, in most paths,
 * shown as a message.
 */
package ru.calbeto.maximaclient.activeorder;

import java.util.HashMap;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.api.RequestListener;
import ru.calbeto.maximaclient.app.api.RequestParams;
import ru.calbeto.maximaclient.event.CardsEnvelope;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.util.CipherHelper;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.scheduler.BasePausableTask;
import ru.calbeto.scheduler.TaskScheduler;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.Card;

public class PaymentCardsScreen extends Screen
{
	public PaymentCardsScreen( ScreenController navigator, Screen parent )
	{
		super( navigator, parent );
		theme = ScreenLevel.Light;
	}

	public void loadCards()
	{
		TaskScheduler.getInstance().schedule( new BasePausableTask()
		{
			@Override
			protected void doWork()
			{
				try
				{
					// A new SDK client is built for each task from the stored settings.
					AcquiringSdk sdk = new AcquiringSdk( TinkoffSettings.token, TinkoffSettings.terminalKey, TinkoffSettings.password );

					try
					{
						Card[] cards = sdk.getCardList( ClientProfile.getInstance().getUid() );
						ServiceProxy.getInstance().sendEnvelope( new CardsEnvelope( cards ) );
					}
					catch ( AcquiringSdkException e )
					{
						LogUtils.logError( e );
						String msg = e.getMessage();

						// An error whose message contains the fixed phrase is only logged; any
						// other message, or none, is shown after the resource prefix.
						if ( msg == null || !msg.contains( "Покупатель не найден." ) )
							navigator.showMessage( navigator.getTheme().getString( R.string.bank_cards__get_card_list_error__prefix ) + e.getMessage() );
					}
				}
				finally
				{
					// exit runs whether the fetch succeeds or fails, including on unchecked
					// errors.
					navigator.exit();
				}
			}
		}, true, true );
	}

	public void removeCard( final String cardId )
	{
		// On success the busy state stays up until the reload task scheduled by loadCards calls
		// exit.
		navigator.showBusy( "" );

		TaskScheduler.getInstance().schedule( new BasePausableTask()
		{
			@Override
			protected void doWork()
			{
				AcquiringSdk sdk = new AcquiringSdk( TinkoffSettings.token, TinkoffSettings.terminalKey, TinkoffSettings.password );

				try
				{
					// A false result closes the busy state and shows the removal error; a true
					// result reloads the list.
					if ( !sdk.removeCard( ClientProfile.getInstance().getUid(), cardId ) )
					{
						navigator.exit();
						navigator.showMessageRes( R.string.bank_cards__remove_error );
					}
					else
					{
						loadCards();
					}
				}
				catch ( Exception e )
				{
					// After an exception the list is reloaded anyway, and no message is shown.
					LogUtils.logError( e );
					navigator.exit();

					loadCards();
				}
			}
		}, true, true );
	}

	public void linkCard( final Card card )
	{
		navigator.showBusy( "" );

		TaskScheduler.getInstance().schedule( new BasePausableTask()
		{
			@Override
			protected void doWork()
			{
				HashMap<String, String> requestParams = new HashMap<String, String>();

				try
				{
					// The card id and rebill id are joined with a newline before encryption with
					// the two configured keys.
					requestParams.put( "PAYMENT_PARAMS", CipherHelper.getInstance().encrypt( card.getCardId() + '\n' + card.getRebillId(), AppConfig.encryptionKeyA, AppConfig.encryptionKeyB ) );
				}
				catch ( Exception e )
				{
					LogUtils.logError( e );
					navigator.exit();
					navigator.showMessage( e.getMessage() );

					// A failed encryption ends the task without sending any request.
					return;
				}

				// The request goes to AppConfig.currentAddress with a fresh id; the listener, not
				// this task, closes the busy state.
				RequestParams.getSender().sendRequest(
						IdGenerator.nextLongId(), AppConfig.currentAddress, requestParams,
						new RequestListener()
				{
					@Override
					public void onResult( long requestId, Object result )
					{
						navigator.exit();
						// The default card is stored only after the server accepts the request;
						// envelope 26 and the release call follow.
						ClientProfile.getInstance().setDefcard( card.getCardId(), card.getRebillId() );
						ServiceProxy.getInstance().sendEnvelope( new Envelope( 26 ) );
						ServiceProxy.getInstance().releaseResources();
					}

					@Override
					public void onFailure( long requestId, String message, Object payload )
					{
						navigator.exit();
						navigator.showMessage( message );
					}
				} );
			}
		}, true, true );
	}

	@Override
	public int getCode()
	{
		return 2;
	}

	@Override
	public void onEnter()
	{
		ServiceProxy.getInstance().sendEnvelope( new IndexEnvelope( 37 ) );
	}
}
