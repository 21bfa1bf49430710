package com.qualevio.niaobushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualevio.niaobushi.detail.ProductDetailImageXMLHandler;
import com.qualevio.niaobushi.models.Banner;
import com.qualevio.niaobushi.models.Order;
import com.qualevio.niaobushi.models.Product;
import com.qualevio.niaobushi.models.Sale;
import com.qualevio.niaobushi.models.SaleProduct;
import com.qualevio.niaobushi.pay_center.SerialNumberUtil;
import com.qualevio.niaobushi.utils.DataUtils;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** The rules the screens rest on that need no server: DataUtils, the models, the order number. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	static String inHours(double hours) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(System.currentTimeMillis() + (long) (hours * 3600 * 1000)));
	}

	@Test
	public void twoDecimalsOfNumbersNullAndText() {
		assertEquals("12.50", DataUtils.get2Point("12.5"));
		assertEquals("0.00", DataUtils.get2Point(null));
		assertEquals("0.00", DataUtils.get2Point("免费"));
	}

	@Test
	public void countdownRunsExpiresAndSkipsUnreadableDates() {
		assertTrue(DataUtils.getLeftDays(inHours(49.5), "已过期").matches("剩余2天01小时(29|30)分钟\\d\\d秒"));
		assertTrue(DataUtils.getLeftDays("距开始", inHours(0.5), "已开始").matches("距开始00小时(29|30)分钟\\d\\d秒"));
		assertEquals("已过期", DataUtils.getLeftDays(inHours(-1), "已过期"));
		assertEquals("", DataUtils.getLeftDays("明天", "已过期"));
		assertEquals("", DataUtils.getLeftDays(null, "已过期"));
	}

	@Test
	public void keyMapBecomesArrayOfItsValues() throws Exception {
		JSONArray array = new JSONArray(DataUtils.keymapToJSONArray(new JSONObject("{\"k1\":{\"n\":1},\"k2\":{\"n\":2}}")));
		assertEquals(2, array.length());
		assertEquals(3, array.getJSONObject(0).getInt("n") + array.getJSONObject(1).getInt("n"));
		assertEquals("[]", DataUtils.keymapToJSONArray(null));
	}

	@Test
	public void saleTimeLeftAndUpcomingText() {
		Sale sale = new Sale();
		sale.date_end = inHours(50);
		assertEquals("2天", sale.getLeftDays());
		sale.date_end = inHours(5.5);
		assertEquals("5小时", sale.getLeftDays());
		sale.date_end = inHours(-1);
		assertEquals("现在", sale.getLeftDays());
		sale.date_start = "2015-03-07 14:05:00";
		assertEquals("03月07日 下午14:05", sale.getAboutToOnlineTimeText());
		sale.date_start = "2015-03-07 09:30:00";
		assertEquals("03月07日 上午09:30", sale.getAboutToOnlineTimeText());
	}

	@Test
	public void bannerKnowsItsMarket() {
		Banner banner = new Banner();
		banner.link = "http://www.shop.example/sale-17";
		assertTrue(banner.isMarket());
		assertEquals("17", banner.getMarketId());
		banner.link = "http://www.shop.example/about";
		assertEquals(false, banner.isMarket());
		assertEquals("", banner.getMarketId());
	}

	@Test
	public void productPricesAndFirstImage() {
		Product product = new Product();
		product.description = "<iframe src=\"http://v.example/x\"></iframe><p><img src=\"data/a.jpg\"/><img src=\"data/b.jpg\"/></p>";
		assertEquals("data/a.jpg", product.getFirstImageURL());
		product.price = 90;
		SaleProduct saleProduct = new SaleProduct();
		saleProduct.price = 45;
		saleProduct.product = product;
		assertEquals("5.0折", saleProduct.getDiscount());
		assertEquals("￥45.00", saleProduct.getPrice());
		Order order = new Order();
		order.total = "128.5";
		assertEquals("￥128.50", order.getTotal());
	}

	@Test
	public void detailHandlerGathersImageSources() throws Exception {
		ProductDetailImageXMLHandler handler = new ProductDetailImageXMLHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
				"<div><p>好用</p><img src=\"data/a.jpg\"/><p><img src=\"data/b.jpg\"/></p></div>")), handler);
		assertEquals(Arrays.asList("data/a.jpg", "data/b.jpg"), handler.getResults());
	}

	@Test
	public void orderNumberIsPrefixTimeAndFourRandomCharacters() {
		String number = SerialNumberUtil.getOrderNumber(null);
		assertTrue(number, number.matches("gid\\d{12}[a-zA-Z0-9_]{4}"));
	}
}
