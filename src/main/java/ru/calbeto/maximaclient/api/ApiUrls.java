package ru.calbeto.maximaclient.api;

import android.net.Uri;

import ru.calbeto.util.StringUtils;
import ru.calbeto.maximaclient.app.AppConfig;

/**
 * Builds API endpoint URLs from a server address.
 */
public final class ApiUrls {

    public static String confirmCustomPriceOperation(String address) {
        return String.format("http://%s/clientapi_2/confirm_custom_price_operation", address);
    }

    public static String startEditOrder(String address) {
        return String.format("http://%s/clientapi_2/edit_order__start", address);
    }

    public static String changeOrderPrice(String address) {
        return String.format("http://%s/clientapi_2/change_order_price", address);
    }

    public static String changeOrderPriceDisagree(String address) {
        return String.format("http://%s/clientapi_2/change_order_price_disagree", address);
    }

    public static String getRefParams(String address) {
        return String.format("http://%s/clientapi_2/get_ref_params", address);
    }

    /**
     * Only the phone goes through Uri.encode, so a '+' in it becomes %2B and cannot be read as a
     * space. uid is inserted as given, and a null uid is formatted as the text "null".
     */
    public static String inviteFriend(String address, String uid, String phone) {
        return String.format("http://%s/clientapi_2/invite_friend?uid=%s&phone=%s", address, uid, Uri.encode(phone));
    }

    public static String confirmMessages(String address) {
        return String.format("http://%s/clientapi_2/messages_confirm", address);
    }

    /**
     * This path and the next three sit at the server root rather than under clientapi_2.
     */
    public static String getChainCategories(String address) {
        return String.format("http://%s/get_chain_categoryes", address);
    }

    public static String newChainAndTicket(String address) {
        return String.format("http://%s/new_chain_and_ticket", address);
    }

    public static String getReply(String address) {
        return String.format("http://%s/get_reply", address);
    }

    public static String readReply(String address) {
        return String.format("http://%s/reply_read", address);
    }

    public static String confirmReadServiceDeskMessages(String address) {
        return String.format("http://%s/clientapi_2/confirm_read_service_desk_messages", address);
    }

    public static String startCardPayment(String address) {
        return String.format("http://%s/clientapi_2/card_payment_start", address);
    }

    public static String finishCardPayment(String address) {
        return String.format("http://%s/clientapi_2/card_payment_finished", address);
    }

    public static String changeProfileExtra(String address) {
        return String.format("http://%s/clientapi_2/change_profile_extra", address);
    }

    /**
     * Unlike the other builders, this one takes no address and calls AppConfig.getCurrentAddress()
     * each time, so the URL follows whichever server is current at the moment of the call.
     */
    public static String getClientId() {
        return String.format("http://%s/clientapi_2/get_client_id", AppConfig.getCurrentAddress());
    }

    public static String getCode(String address) {
        return String.format("http://%s/clientapi_2/get_code", address);
    }

    /**
     * Uses the older clientapi prefix; driverId is rendered through %d, so an id of 42 yields
     * id_driver=42.
     */
    public static String getDriverSmallPhoto(String address, int driverId) {
        return String.format("http://%s/clientapi/get_driver_small_foto?id_driver=%d", address, driverId);
    }

    /**
     * clientId is placed into the query exactly as given, so it must already be URL-safe.
     */
    public static String getServerAddressById(String address, String clientId) {
        return String.format("http://%s/get_server_address_by_id?id=%s", address, clientId);
    }

    /**
     * Produces the language suffix for the geocoder URL. The result always starts with '&' because
     * it is concatenated after other query parameters.
     */
    private static String buildLangParams() {
        // Any non-blank language other than ru-RU, compared case-insensitively, is passed through.
        // For example, "en-US" with a blank key gives "&lang=en-US", while a blank language or
        // "RU-ru" falls to the ru-RU default below.
        if (!StringUtils.isBlank(AppConfig.defaultLanguage)
                && !"ru-RU".equalsIgnoreCase(AppConfig.defaultLanguage)) {
            // The key parameter is added only for non-default languages; with ru-RU it is never
            // sent.
            if (!StringUtils.isBlank(AppConfig.yandexKey)) {
                return "&lang=" + AppConfig.defaultLanguage + "&key=" + AppConfig.yandexKey;
            }
            return "&lang=" + AppConfig.defaultLanguage;
        }
        return "&lang=ru-RU";
    }

    /**
     * Targets the server root with the client version as the ver query value, not a clientapi
     * path.
     */
    public static String getVersionUrl(String address, String clientVersion) {
        return String.format("http://%s/?ver=%s", address, clientVersion);
    }

    /**
     * Returns the given URL unchanged, null included.
     */
    public static String passThrough(String url) {
        return url;
    }

    public static String getInstanceInfo(String address) {
        return String.format("http://%s/instance_info", address);
    }

    /**
     * addressQuery is inserted as given, so the caller must encode it. sco=latlong is fixed, and
     * the suffix from buildLangParams is appended last.
     */
    public static String geocodeUrl(String addressQuery) {
        return String.format("http://geocode-maps.yandex.ru/1.x/?format=json&results=10&geocode=%s&sco=latlong%s",
                addressQuery, buildLangParams());
    }

    public static String getPreOrderPrice(String address) {
        return String.format("http://%s/clientapi_2/get_pre_order_price", address);
    }

    public static String createOrder(String address) {
        return String.format("http://%s/clientapi_2/create_order", address);
    }

    public static String completeEditOrder(String address) {
        return String.format("http://%s/clientapi_2/edit_order__complited", address);
    }

    public static String getOrderInfo(String address) {
        return String.format("http://%s/clientapi_2/get_order_info", address);
    }

    public static String cancelOrder(String address) {
        return String.format("http://%s/clientapi_2/cancel_order", address);
    }

    public static String requestCall(String address) {
        return String.format("http://%s/clientapi_2/request_call", address);
    }

    public static String requestDriverCall(String address) {
        return String.format("http://%s/clientapi_2/request_drver_call", address);
    }

    public static String requestCrewsInfo(String address) {
        return String.format("http://%s/clientapi_2/request_crews_info", address);
    }

    public static String getTripRatings(String address) {
        return String.format("http://%s/clientapi_2/trip_ratings", address);
    }

    public static String ping(String address) {
        return String.format("http://%s/clientapi_2/ping", address);
    }

    public static String getById(String address) {
        return String.format("http://%s/clientapi_2/get_by_id", address);
    }

    public static String checkCode(String address) {
        return String.format("http://%s/clientapi_2/check_code", address);
    }

    public static String confirmedByCall(String address) {
        return String.format("http://%s/clientapi_2/confirmed_by_call", address);
    }

    public static String getOrdersList(String address) {
        return String.format("http://%s/clientapi_2/orders_list", address);
    }

    public static String getByGeo(String address) {
        return String.format("http://%s/clientapi_2/get_by_geo", address);
    }

    public static String getOrderDetailInfo(String address) {
        return String.format("http://%s/clientapi_2/get_order_detail_info", address);
    }

    public static String getProfile(String address) {
        return String.format("http://%s/clientapi_2/get_profile", address);
    }

    public static String getApp(String address) {
        return String.format("http://%s/clientapi_2/get_app", address);
    }

    public static String getAppExtra(String address) {
        return String.format("http://%s/clientapi_2/get_app_extra", address);
    }

    public static String getArchiveOrders(String address) {
        return String.format("http://%s/clientapi_2/get_archive_orders", address);
    }

    public static String pushMessage(String address) {
        return String.format("http://%s/clientapi_2/push_msg", address);
    }

    public static String getExtraOrderOptions(String address) {
        return String.format("http://%s/clientapi_2/get_extra_order_options", address);
    }

    public static String getOrderCancelReasons(String address) {
        return String.format("http://%s/clientapi_2/get_order_cancel_reasons", address);
    }
}
