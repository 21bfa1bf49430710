/*
 * Holds the server endpoint strings. Each method joins BASE_URL() with an "index.php?route=..."
 * path, and getProductDetail also appends sale and product ids. The host comes from the
 * "niaobushi.server" system property when it is set, else a fixed default, so it can be switched
 * without editing these methods. Every URL already contains "?", so NetUtils.getParamedUrl adds
 * its parameters with "&".
 */
package com.qualevio.niaobushi.utils;

public class NiaoURL {
	/**
	 * Base for image resources; it is a constant and does not follow the system property.
	 */
	public static final String RES_BASE_URL = "http://res.shop.example/image/";
	public static final boolean isDebug = false;
	
	/**
	 * The property is read on each call rather than cached, so a property set at runtime affects
	 * URLs built afterwards.
	 */
	public static final String BASE_URL() {
		return System.getProperty("niaobushi.server", "https://mobile.shop.example/");
	}
	
	/**
	 * Uses a fixed host and ignores the "niaobushi.server" property.
	 */
	public static final String ALIPAY_NOTIFY_URL() {
		return "https://mobile.shop.example/catalog/controller/payment/alipay_callback.php";
	}
	
	public static String getHomeURL() {
		return BASE_URL() + "index.php?route=module/special/appGetHomeInfo";
	}
	
	public static String getZhiNiaoKuURL() {
		return BASE_URL() + "index.php?route=module/special/appGetDiaperSales";
	}
	
	public static String getGetRCURL() {
		return BASE_URL() + "index.php?route=account/register/appSendVerifyCode";
	}
	
	public static String getMobileRegisterURL() {
		return BASE_URL() + "index.php?route=account/register/appUserMobileRegister";
	}
	
	public static String getMailRegisterURL() {
		return BASE_URL() + "index.php?route=account/register/appUserRegister";
	}
	
	public static String getMailLoginURL() {
		return BASE_URL() + "index.php?route=account/login/appUserLogin";
	}
	
	public static String getMobileLoginURL() {
		return BASE_URL() + "index.php?route=account/login/appUserMobileLogin";
	}
	
	/**
	 * getAllOrderURL, getNotPaidOrderURL and getEffectiveOrderURL all return the same route
	 * string.
	 */
	public static String getAllOrderURL() {
		return BASE_URL() + "index.php?route=account/order/appGetOrders";
	}
	
	public static String getNotPaidOrderURL() {
		return BASE_URL() + "index.php?route=account/order/appGetOrders";
	}
	
	public static String getEffectiveOrderURL() {
		return BASE_URL() + "index.php?route=account/order/appGetOrders";
	}
	
	public static String getGouWuCheURL() {
		return BASE_URL() + "index.php?route=module/cart/appGetCartProducts";
	}
	
	public static String getAddressURL() {
		return BASE_URL() + "index.php?route=checkout/shipping_address/appUserShippingAddresses";
	}
	
	public static String getAddAddressURL() {
		return BASE_URL() + "index.php?route=checkout/shipping_address/appSaveShippingAddress";
	}
	
	public static String getDeleteAddressURL() {
		return BASE_URL() + "index.php?route=checkout/shipping_address/appDeleteShippingAddress";
	}
	
	public static String setDefaultAddressURL() {
		return BASE_URL() + "index.php?route=checkout/shipping_address/appSetDefaultShippingAddress";
	}
	
	public static String getSingleMarket() {
		return BASE_URL() + "index.php?route=product/sale/appGetSaleInfo";
	}
	
	/**
	 * Ids are appended as decimal text. For example, sale 7 and product 42 give
	 * "...appGetProductInfo&sale_id=7&product_id=42".
	 */
	public static String getProductDetail(int sale_id, int product_id) {
		return BASE_URL() + "index.php?route=product/product/appGetProductInfo&sale_id=" + sale_id + "&product_id=" + product_id;
	}
	
	public static String addToCart() {
		return BASE_URL() + "index.php?route=checkout/cart/appAddToCart";
	}
	
	public static String removeFromCart() {
		return BASE_URL() + "index.php?route=module/cart/appCartRemove";
	}
	
	public static String updateCartNumber() {
		return BASE_URL() + "index.php?route=checkout/cart/appCartUpdate";
	}
	
	public static String appCheckout() {
		return BASE_URL() + "index.php?route=checkout/checkout/appCheckout";
	}
	
	public static String getOrderInfo() {
		return BASE_URL() + "index.php?route=account/order/appOrderInfo";
	}
	
	public static String appUser3rdLogin() {
		return BASE_URL() + "index.php?route=account/login/appUser3rdLogin";
	}
	
	public static String appOrderConfirm() {
		return BASE_URL() + "index.php?route=checkout/confirm/appOrderConfirm";
	}
	
	public static String appGetVersion() {
		return BASE_URL() + "index.php?route=app/android/appGetVersion";
	}
	
	public static String appUser3rdRegister() {
		return BASE_URL() + "index.php?route=account/register/appUser3rdRegister";
	}
	
	public static String appCancelOrder() {
		return BASE_URL() + "index.php?route=account/order/appCancelOrder";
	}  
}
