package ru.calbeto.maximaclient.response;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.util.net.ServerResponse;
import ru.calbeto.util.StringUtils;

/** Ответ от сервера на запрос синхронизации. Содержит список активных заказов на данный момент - orders[]. */
public class SyncResponse extends ServerResponse {

	//! Устанавливается в true если требуется сброс состояния клиента.
	public boolean stopSynchronization;
	//! Сообщение отображаемое при необходимости сброса состояния.
	public String stopReason;
	//! Информация об активных заказах.
	public Vector<Order2> orders;
	//! Период автоматического обновления активного заказа в сек.
	public int activeOrderRefresh;
	//! Период автоматического обновления списка текущих заказов в сек.
	public int currentOrdersRefresh;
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
	//! ФИО клиента.
	public String clientFio;
	//! Период фонового мониторинга в секундах.
	public int backgroundMonitorSec;
	//! Название диспетчерской.
	public String dispName;
	//! Номер дозвона.
	public String callback;
	//! Разрешен звонок на телефон водителя.
	public boolean allowCallToDriver;
	//! Режим звонка водителю
	public int callToDriverMode;
	//! Радиус поиска адресов в км.
	public int addrSearchRadiusKm;
	//! Основной адрес.
	public String addrMain;
	public String ykey;
	//! Признак использования оценки поездок.
	public boolean useTripRating;
	//! Контрольная сумма типовых оценок.
	public long scoresCrc;
	//! Типовые оценки.
	public Dictionary<Integer, Vector<Review>> scores;
	
	
	public SyncResponse( String data ) {
		super(data);
	}

	
	/** Конструирует ответ исходя из полученного сетевого запроса. */
	static public SyncResponse fromObject( Object value ) {
		SyncResponse retval;

		if( value instanceof SyncResponse ) {
			retval = (SyncResponse)value;
		} else if( value instanceof HttpRequest ) {
			retval = new SyncResponse( ((HttpRequest) value).getResponse() );
		} else
			throw new IllegalArgumentException();
		
		return retval;
	}
	
	
	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);
		// The same defaults as in the client config are reset on every parse. tariffPlanId and the
		// other profile fields have no default here and keep their value when their key is
		// missing.
		activeOrderRefresh 		= 15;
		currentOrdersRefresh 	= 45;
		readTimeout				= 60;
		writeTimeout			= 60;
		backgroundMonitorSec	= 600;
		dispName 				= "";
		useTripRating			= false;
		
		// A stop request takes precedence. The profile is then ignored, orders stays null, and
		// reason is required.
		if( isAction("stop_synchronization") ) {
			// требуется сброс состояния клиента.
			stopSynchronization = true;
			stopReason = data.getString("reason");
			
		} else if(data.has("profile")) {
			// From here on every key is read from the nested profile object, not from the top
			// level. When neither a stop nor a profile is present, only the defaults above are
			// set.
			data = data.getJSONObject("profile");
			
			if( data.has("current_orders_refresh") ) {
				currentOrdersRefresh = data.getInt("current_orders_refresh");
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
			
			if( data.has("write") ) {
				writeTimeout = data.getInt("write");
			}

			if( data.has("tariff_plan_id") ) {
				tariffPlanId = data.getInt("tariff_plan_id");
			}
			
			if( data.has("phone_mask") ) {
				phoneMask = data.getString("phone_mask");
			}
			
			if( data.has("disp_name") ) {
				dispName = data.getString("disp_name");
			}
			
			if( data.has("ykey") ) {
				ykey = data.getString("ykey");
			}

			if( data.has("use_trip_rating") ) {
				useTripRating = data.getBoolean("use_trip_rating");
			}

			// активные заказы
			JSONArray orders_arr = data.getJSONArray("orders");
			// orders is required inside a profile, and the getJSONArray call above throws without
			// it. The list is rebuilt on every parse.
			orders = new Vector<Order2>();
			
			for( int i = 0; i < orders_arr.length(); i++ ) {
				JSONObject r = orders_arr.getJSONObject(i);
				orders.add( Order2.fromJson(r) );
			}
			
			if( data.has("city_coords") ) {
				String arg = data.getString("city_coords");

				// A blank value leaves cityCoords untouched, which is null on a fresh object.
				if( !StringUtils.isBlank( arg ) ) {
					cityCoords = new GeoPoint2(arg);
				}
			}

			if( data.has("client_fio") ) {
				clientFio = data.getString("client_fio");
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

			if(data.has("scores")) {
				// Reviews are grouped by score value and keep the array order within a group.
				// Every element needs id, score, order and text. Without the key the map is left
				// as it was.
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
		}
	}
}
