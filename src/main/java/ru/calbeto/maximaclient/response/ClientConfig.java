package ru.calbeto.maximaclient.response;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.util.StringUtils;

/** Конфигурация (настройки) клиента. */
public class ClientConfig extends JsonResponse {

	//! Период автоматического обновления активного заказа в сек.
	public int activeOrderRefresh;
	//! Период автоматического обновления списка текущих заказов в сек.
	public int currentOrdersRefraresh;
	//! Максимальное ожидание ответа от сервера в сек.
	public int readTimeout;
	//! Максимальное ожидание исходящего соединения в сек.
	public int writeTimeout;
	//! Центр города.
	public GeoPoint2 cityCoords;
	//! ID тарифного плана.
	public int tariffPlanId;
	//! Маска телефона в настройках сервера.
	public String phoneMask;
	//! Период фонового мониторинга в секундах.
	public int backgroundMonitorSec;
	//! Название диспетчерской.
	public String dispName;
	//! Номер дозвона.
	public String callback;
	//! Разрешен звонок на телефон водителя
	public boolean allowCallToDriver;
	//! Режим звонка водителю
	public int callToDriverMode;
	//! Основной адрес.
	public String addrMain;
	//! Радиус поиска адресов в км.
	public int addrSearchRadiusKm;
	public String ykey;
	//! Признак использования оценки поездок
	public boolean useTripRating;
	//! Контрольная сумма типовых оценок
	public long scoresCrc;
	//! Типовые оценки
	public Dictionary<Integer, Vector<Review>> scores;
	public boolean allowFastAddrSearch;
	//! Режим поиска адресов в онлайне
	public int addrSearchModeOnline;
	//! Значение id_o от сервера
	public int idO;
	//! Значение id_d от сервера
	public int idD;
	//! Признак доступности СД
	public boolean allowServiceDesk;
	//! URL СД
	public String serviceDeskUrl;
	//! Информация об обновлении
	public boolean updateAvailable;
	public boolean needUpdate;
	public String updateUrl;
	public String updateMessage;
	//! Признак разрешения оплаты картой
	public boolean paymentCardsAllowed;
	public String terminalId;
	public String terminalPass;
	public String terminalPublicKey;


	public ClientConfig(String data) {
		super(data);
	}


	/** Конструирует ответ исходя из полученного сетевого запроса. */
	public static ClientConfig fromObject(Object value) {
		ClientConfig retval;

		// An existing ClientConfig is returned as is, without parsing again. An HttpRequest is
		// parsed from its response body. Any other value, null included, throws
		// IllegalArgumentException.
		if( value instanceof ClientConfig ) {
			retval = (ClientConfig) value;
		} else if( value instanceof HttpRequest ) {
			retval = new ClientConfig( ((HttpRequest) value).getResponse() );
		} else {
			throw new IllegalArgumentException();
		}

		return retval;
	}


	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);
		// These defaults are reset on every parse, so an absent key falls back to them: 15 s for
		// the active order, 45 s for the order list, 60 s for read and write, and 600 s for
		// background monitoring. Fields not reset here keep their current value when their key is
		// missing; on a fresh object that is null, 0 or false.
		activeOrderRefresh 		= 15;
		currentOrdersRefraresh 	= 45;
		readTimeout				= 60;
		writeTimeout			= 60;
		backgroundMonitorSec	= 600;
		dispName 				= "";
		useTripRating			= false;
		tariffPlanId			= 0;

		if( data.has("current_orders_refresh") ) {
			currentOrdersRefraresh = data.getInt("current_orders_refresh");
		}

		if( data.has("active_order_refresh") ) {
			activeOrderRefresh = data.getInt("active_order_refresh");
		}

		if (data.has("background_monitor_sec")) {
			backgroundMonitorSec = data.getInt("background_monitor_sec");
		}

		if( data.has("read") ) {
			readTimeout = data.getInt("read");
		}

		if(data.has("allow_fast_addr_search")) {
			allowFastAddrSearch = data.getBoolean("allow_fast_addr_search");
		}

		if(data.has("addr_search_mode_online")) {
			addrSearchModeOnline = data.getInt("addr_search_mode_online");
		}

		if( data.has("write") ) {
			writeTimeout = data.getInt("write");
		}

		if( data.has("phone_mask") ) {
			phoneMask = data.getString("phone_mask");
		}

		if( data.has("disp_name") ) {
			dispName = data.getString("disp_name");
		}

		if( data.has("tariff_plan_id") ) {
			tariffPlanId = data.getInt("tariff_plan_id");
		}

		if(data.has("ykey")) {
			ykey = data.getString("ykey");
		}

		// These four fields are assigned in both branches, so after parsing they never hold a
		// value from before this parse.
		if(data.has("service_desk_url")) {
			serviceDeskUrl = data.getString("service_desk_url");
		} else {
			serviceDeskUrl = "";
		}

		if(data.has("allow_service_desk")) {
			allowServiceDesk = data.getBoolean("allow_service_desk");
		} else {
			allowServiceDesk = false;
		}

		if (data.has("id_o")) {
			idO = data.getInt("id_o");
		} else {
			idO = 0;
		}

		if (data.has("id_d")) {
			idD = data.getInt("id_d");
		} else {
			idD = 0;
		}

		if( data.has("use_trip_rating") ) {
			useTripRating = data.getBoolean("use_trip_rating");
		}

		if( data.has("city_coords") ) {
			String arg = data.getString("city_coords");

			// A blank value leaves cityCoords untouched, which is null on a fresh object.
			if( !StringUtils.isBlank( arg ) ) {
				cityCoords = new GeoPoint2(arg);
			}
		}

		if( data.has("callback") ) {
			callback = data.getString("callback");
		}

		if( data.has("allow_call_to_driver") ) {
			allowCallToDriver = data.getBoolean("allow_call_to_driver");
		}

		if( data.has("call_to_driver_mode") ) {
			callToDriverMode = data.getInt("call_to_driver_mode");
		}

		if( data.has("addr_search_radius_km") ) {
			addrSearchRadiusKm = data.getInt("addr_search_radius_km");
		}

		if( data.has("addr_main") ) {
			addrMain = data.getString("addr_main");
		}

		if(data.has("scores_crc")) {
			scoresCrc = data.getLong("scores_crc");
		}

		// Reviews are grouped by score value and keep the array order within a group. For scores
		// [5, 4, 5], key 5 holds two reviews and key 4 holds one. Every element needs id, score,
		// order and text, or parsing throws. Without the key the map is left as it was.
		if(data.has("scores")) {
			scores = new Hashtable<Integer, Vector<Review>>();
			JSONArray arr = data.getJSONArray("scores");

			for( int i = 0; i < arr.length(); i++ ) {
				JSONObject e = arr.getJSONObject(i);
				int id = e.getInt("id");
				int score = e.getInt("score");
				int order = e.getInt("order");
				String text = e.getString("text");

				// ищем вектор для оценки
				Vector<Review> vec = scores.get(score);

				// не нашли - создаем и заносим его в карту по ключу
				if(vec == null) {
					vec = new Vector<Review>();
					scores.put(score, vec);
				}

				// заносим отзыв в вектор
				vec.add(new Review(id, score, order, text));
			}
		}

		// The update fields change only when update_info is present. Inside it, a missing key
		// gives false or an empty string.
		if( data.has("update_info") ) {
			JSONObject updInfo = data.getJSONObject("update_info");

			// наличие обновления
			if (updInfo.has("update_avilible") ) {
				updateAvailable = updInfo.getBoolean("update_avilible");
			} else {
				updateAvailable = false;
			}

			// признак необходимости обновления
			if (updInfo.has("need_update") ) {
				needUpdate = updInfo.getBoolean("need_update");
			} else {
				needUpdate = false;
			}

			// ссылка для обновления
			if (updInfo.has("url") ) {
				updateUrl = updInfo.getString("url");
			} else {
				updateUrl = "";
			}

			// сообщение для обновления
			if (updInfo.has("update_msg") ) {
				updateMessage = StringUtils.unescapeNewlines( updInfo.getString("update_msg") );
			} else {
				updateMessage = "";
			}
		}


		if( data.has("payment_cards") ) {
			JSONObject payCards = data.getJSONObject("payment_cards");

			// признак разрешена оплата банковскими картами
			if( payCards.has("allow")) {
				// Only the number 1 enables card payment. Any other value disables it.
				paymentCardsAllowed = payCards.getInt("allow") == 1;
			} else {
				paymentCardsAllowed = false;
			}

			// When cards are allowed, all three terminal values are required, and getString throws
			// if one is missing. Otherwise the terminal fields keep their previous value.
			if(paymentCardsAllowed) {
				terminalId = payCards.getString("terminal_id");
				terminalPass = payCards.getString("terminal_pass");
				terminalPublicKey = payCards.getString("terminal_public_key");
			}
		}
	}

}
