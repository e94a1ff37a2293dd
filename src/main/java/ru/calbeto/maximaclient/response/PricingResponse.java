package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.price.Price;
import ru.calbeto.maximaclient.util.net.HttpRequest;

/** Ответ с тарифным планом клиента */
public class PricingResponse extends JsonResponse {

	//! Тариф
	public String plan;
	
	//! Признак использования фиксированной цены.
	public boolean isFixPrice;
	//! Признак использования "Расчета по счетчику".
	public boolean distancePricing;
	//! Признак наличия дополнительных настроек цены.
	public boolean hasExtraPricing;
	//! Признак наличия разрешенных цен.
	public boolean hasAllowedPrices;
	//! Значение цены по умолчанию
	public String defaultPrice;
	//! Индекс цены по умолчанию
	public int defaultPriceIdx;
	//! Массив разрешенных цен
	public Vector<Price> allowedPrices;
	//! Бонусный коэффициент
	public double bonusKoeff;
	public String algorithm;
	
	
	public PricingResponse( String data ) {
		super(data);
	}

	
	/** Конструирует ответ исходя из полученного сетевого запроса. */
	static public PricingResponse fromObject( Object value ) {
		PricingResponse retval;

		if( value instanceof HttpRequest ) {
			retval = new PricingResponse( ((HttpRequest) value).getResponse() );
		} else
			throw new IllegalArgumentException();
		
		return retval;
	}
	
	
	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);
		
		if( data.has("plan" )) {
			plan = data.getString("plan");
		}
		
		if( data.has("alg") ) {
			algorithm = data.getString("alg");
		}
		
		// Without extra_pricing only hasExtraPricing is reset; the other pricing fields keep their
		// values.
		if( data.has("extra_pricing") ) {
			JSONObject extra = data.getJSONObject("extra_pricing");
			hasExtraPricing = true;
			isFixPrice = extra.getBoolean("is_fix_price");
			defaultPrice = "0";
			
			// A non-fixed price means meter pricing. No price list is read then, and defaultPrice
			// stays "0".
			if( !isFixPrice ) {
				// тариф расчета по счетчику
				distancePricing = true;
			} else {
				// The price list is read only while AppConfig.positionSaved is set. Otherwise a
				// fixed-price tariff takes just default_price, if present.
				if( extra.has("allow_prices") && AppConfig.positionSaved ) {
					// массив цен для выбора
					hasAllowedPrices = true;
					allowedPrices = new Vector<Price>();
					JSONArray arr = extra.getJSONArray("allow_prices");
					
					for( int i = 0; i < arr.length(); i++ ) {
						JSONObject e = arr.getJSONObject(i);
						allowedPrices.add( new Price(Double.valueOf(e.getDouble("cost")), e.getInt("wait_time_sec"), false, false) );
					}
					
					defaultPrice = extra.getString("default_price");
					defaultPriceIdx = extra.getInt("default_price_idx");
					// default_price_idx must index into allow_prices, or elementAt throws. The
					// price at that index is marked both as the default and as selected.
					allowedPrices.elementAt(defaultPriceIdx).isDefault = true;
					allowedPrices.elementAt(defaultPriceIdx).selected = true;
					
					// актуальный бонусный коэффициент на разрешенные цены
					if( extra.has("bonus_koeff") ) {
						// bonusKoeff is assigned only on this path, when the price list is read. A
						// missing key gives 1.
						bonusKoeff = extra.getDouble("bonus_koeff");
					} else {
						bonusKoeff = 1;
					}
					
				} else if(extra.has("default_price")) {
					// тариф фиксированной цены
					defaultPrice = extra.getString("default_price");
				}
			}
		} else {
			hasExtraPricing = false;
		}
	}
	
}
