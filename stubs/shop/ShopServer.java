/*
 * A small working replacement of the shop server (https://mobile.shop.example/) for runs and tests.
 * It speaks the routes the app's NiaoClient calls (index.php?route=...), answers from a catalog file
 * (stubs/shop/catalog.json: banners, sales, products, bestsellers, customers, version; dates there are
 * offsets like "-26h" or "+5h30m" from the moment the server starts) and from what earlier requests did
 * (customers, sessions, carts, addresses, orders, verify codes, kept in memory). Listens on 127.0.0.1 only.
 * Plain HTTP over a ServerSocket rather than com.sun.net.httpserver, because that one rewrites header names
 * ("Set-cookie") and the app's NetUtils looks for "Set-Cookie" exactly.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {

    static final float FREE_SHIPPING_FROM = 99f, SHIPPING_FEE = 10f;
    static final int STATUS_NOT_PAID = 1, STATUS_CANCELLED = 7;

    final ServerSocket socket;
    final Thread thread = new Thread(this::serve, "shop-server");
    final long startedAt = System.currentTimeMillis();
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final SecureRandom random = new SecureRandom();
    final JsonObject catalog;
    final Map<Integer, JsonObject> products = new HashMap<>();
    final Map<Integer, JsonObject> sales = new LinkedHashMap<>();
    final List<JsonObject> customers = new ArrayList<>();
    final Map<String, JsonObject> sessions = new HashMap<>();                 // PHPSESSID -> customer
    final Map<Integer, LinkedHashMap<String, int[]>> carts = new HashMap<>(); // customer -> key -> {product, sale, quantity}
    final Map<Integer, List<JsonObject>> addresses = new HashMap<>();          // customer -> addresses
    final List<JsonObject> orders = new ArrayList<>();
    final Map<String, String> verifyCodes = new HashMap<>();                   // phone -> last code sent
    int nextAddressId = 1;

    JsonObject me;  // the customer of the request being answered

    public ShopServer(int port) throws IOException {
        this(port, "stubs/shop/catalog.json");
    }

    public ShopServer(int port, String catalogPath) throws IOException {
        catalog = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(catalogPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : catalog.getAsJsonArray("products"))
            products.put(e.getAsJsonObject().get("product_id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : catalog.getAsJsonArray("sales")) {
            JsonObject sale = e.getAsJsonObject();
            sale.addProperty("date_start", date(sale.get("start").getAsString()));
            sale.addProperty("date_end", date(sale.get("end").getAsString()));
            sales.put(sale.get("sale_id").getAsInt(), sale);
        }
        for (JsonElement e : catalog.getAsJsonArray("bestsellers"))
            e.getAsJsonObject().addProperty("date_end", date(e.getAsJsonObject().get("end").getAsString()));
        for (JsonElement e : catalog.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            me = addCustomer(text(c, "username"), text(c, "email"), text(c, "telephone"), c.has("is_mobile") ? c.get("is_mobile").getAsInt() : 0,
                    0, "", "", text(c, "password"));
            if (c.has("addresses"))
                for (JsonElement a : c.getAsJsonArray("addresses")) saveAddress(params(a.getAsJsonObject()));
            if (c.has("orders"))  // past orders (e.g. one already shipped, with its tracking), dated like the sales
                for (JsonElement e2 : c.getAsJsonArray("orders")) {
                    JsonObject order = e2.getAsJsonObject();
                    order.addProperty("order_id", orders.size() + 1);
                    order.add("customer_id", me.get("customer_id"));
                    order.addProperty("date_added", date(text(order, "date_added")));
                    orders.add(order);
                }
        }
        me = null;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        thread.setDaemon(true);
        thread.start();
        System.out.println("[shop] listening on http://127.0.0.1:" + getPort() + "/ (catalog " + catalogPath + ")");
    }

    public static ShopServer start(int port) throws IOException {
        return new ShopServer(port);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** The last verify code sent to that phone (what the SMS would have carried), or null. */
    public synchronized String verifyCode(String phone) {
        return verifyCodes.get(phone);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/shop/catalog.json").thread.join();
    }

    // ---- HTTP ----

    void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                exchange(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    /** One request, one reply, then the connection closes. */
    synchronized void exchange(InputStream raw, OutputStream os) throws IOException {
        InputStream in = new BufferedInputStream(raw);
        String[] request = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h; !(h = line(in)).isEmpty(); )
            if (h.indexOf(':') > 0) headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
        if (request.length < 2) return;
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        byte[] out;
        String status = "200 OK", sid = null;
        try {
            Map<String, String> p = parse(request[1].contains("?") ? request[1].substring(request[1].indexOf('?') + 1) : "");
            if (request[0].equals("POST")) p.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            String route = p.getOrDefault("route", "");
            Matcher m = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(headers.getOrDefault("cookie", ""));
            sid = m.find() ? m.group(1) : UUID.randomUUID().toString().replace("-", "");
            me = sessions.get(sid);
            JsonElement answer = answer(route, p, sid);
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
            System.out.println("[shop] " + request[0] + " " + route + " session=" + sid.substring(0, Math.min(8, sid.length())) + " customer="
                    + (me == null ? "-" : me.get("customer_id") + "(" + text(me, "username") + ")")
                    + " -> " + (answer.isJsonObject() && answer.getAsJsonObject().has("code") ? "code " + answer.getAsJsonObject().get("code") : "ok"));
        } catch (Exception e) {
            e.printStackTrace();
            status = "500 Internal Server Error";
            out = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        os.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + out.length
                + (sid == null ? "" : "\r\nSet-Cookie: PHPSESSID=" + sid + "; path=/") + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        os.write(out);
        os.flush();
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; )
            if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> parse(String s) {
        Map<String, String> p = new HashMap<>();
        if (s == null || s.isEmpty()) return p;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) p.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    // ---- routes ----

    JsonElement answer(String route, Map<String, String> p, String sid) {
        switch (route) {
            case "module/special/appGetHomeInfo": {
                JsonObject o = new JsonObject();
                JsonArray banners = new JsonArray();
                for (JsonElement e : catalog.getAsJsonArray("banners")) {
                    JsonObject b = e.getAsJsonObject(), banner = new JsonObject();
                    banner.add("banner_id", b.get("banner_id"));
                    banner.add("title", b.get("title"));
                    banner.add("image", b.get("image"));
                    banner.addProperty("link", b.has("sale_id") ? "http://www.shop.example/sale-" + b.get("sale_id").getAsInt() : text(b, "link"));
                    banners.add(banner);
                }
                o.add("banner", banners);
                o.add("sales", saleList(false, false));
                o.add("soon", saleList(false, true));
                JsonArray bestsellers = new JsonArray();
                for (JsonElement e : catalog.getAsJsonArray("bestsellers")) {
                    JsonObject b = e.getAsJsonObject(), item = new JsonObject();
                    JsonObject product = products.get(b.get("product_id").getAsInt());
                    item.add("product_id", b.get("product_id"));
                    item.add("date_end", b.get("date_end"));
                    item.add("price", b.get("price"));
                    item.add("product", product == null ? new JsonArray() : product.deepCopy());
                    bestsellers.add(item);
                }
                o.add("bestseller", bestsellers);
                return o;
            }
            case "module/special/appGetDiaperSales":
                return saleList(true, false);
            case "product/sale/appGetSaleInfo": {
                JsonObject sale = sales.get(num(p, "sale_id"));
                if (sale == null) return fail("专场不存在");
                JsonObject s = new JsonObject();
                for (String k : new String[]{"sale_id", "name", "date_start", "date_end", "bg_color"}) s.add(k, sale.get(k));
                s.add("desc", sale.get("description"));
                s.add("banner", sale.get("banner_lg"));
                s.addProperty("status", onNow(sale) ? 1 : 0);
                JsonArray list = new JsonArray();
                for (JsonElement e : sale.getAsJsonArray("products")) {
                    JsonObject product = products.get(e.getAsJsonObject().get("product_id").getAsInt());
                    if (product == null) continue;
                    JsonObject mp = new JsonObject();
                    for (String k : new String[]{"product_id", "name", "image", "quantity", "purchased"}) mp.add(k, product.get(k));
                    mp.add("price", e.getAsJsonObject().get("price"));
                    mp.add("o_price", product.get("price"));
                    list.add(mp);
                }
                s.add("products", list);
                JsonObject o = ok();
                o.add("sale", s);
                return o;
            }
            case "product/product/appGetProductInfo": {
                int saleId = num(p, "sale_id"), productId = num(p, "product_id");
                JsonObject product = products.get(productId);
                if (product == null) return fail("商品不存在");
                JsonObject sale = sales.get(saleId), price = new JsonObject();
                price.addProperty("price", price(productId, saleId));
                price.addProperty("status", sale == null || onNow(sale) ? 1 : 0);
                price.addProperty("date_end", sale == null ? "" : text(sale, "date_end"));
                JsonObject o = ok();
                o.add("product", product.deepCopy());
                o.add("price", price);
                return o;
            }
            case "account/register/appSendVerifyCode": {
                String phone = p.getOrDefault("mobile_phone", "");
                if (!phone.matches("\\d{11}")) return fail("请输入11位手机号码");
                String code = String.format("%06d", random.nextInt(1000000));
                verifyCodes.put(phone, code);
                System.out.println("[shop] SMS to " + phone + ": 您的验证码是 " + code);
                return ok();
            }
            case "account/register/appUserMobileRegister": {
                String phone = p.getOrDefault("mobile_phone", "");
                if (!p.getOrDefault("verify_code", "").equals(verifyCodes.get(phone))) return fail("验证码错误");
                if (find("telephone", phone) != null) return fail("该手机号已注册");
                verifyCodes.remove(phone);
                return login(sid, addCustomer(phone, "", phone, 1, 0, "", "", p.getOrDefault("password", "")));
            }
            case "account/register/appUserRegister": {
                String email = p.getOrDefault("email", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("邮箱地址不正确");
                if (find("email", email) != null) return fail("该邮箱已注册");
                return login(sid, addCustomer(email, email, "", 0, 0, "", "", p.getOrDefault("password", "")));
            }
            case "account/login/appUserLogin":
                return passwordLogin(sid, find("email", p.getOrDefault("email", "")), p);
            case "account/login/appUserMobileLogin":
                return passwordLogin(sid, find("telephone", p.getOrDefault("mobile_phone", "")), p);
            case "account/login/appUser3rdLogin": {
                // The app registers a third-party account with one per-platform password text and logs in
                // with another, so the platform and its unique id alone identify the customer.
                for (JsonObject c : customers)
                    if (c.get("login_type").getAsInt() == num(p, "login_type") && num(p, "login_type") != 0
                            && text(c, "unique_id").equals(p.getOrDefault("unique_id", "")))
                        return login(sid, c);
                return fail("该账号尚未注册");
            }
            case "account/register/appUser3rdRegister":
                return login(sid, addCustomer(p.getOrDefault("username", ""), p.getOrDefault("email", ""), "", 0, num(p, "login_type"),
                        p.getOrDefault("unique_id", ""), p.getOrDefault("head_url", ""), p.getOrDefault("password", "")));
            case "app/android/appGetVersion": {
                JsonObject o = ok();
                for (Map.Entry<String, JsonElement> e : catalog.getAsJsonObject("version").entrySet()) o.add(e.getKey(), e.getValue());
                return o;
            }
        }
        if (me == null) return fail("请先登录");
        int cid = me.get("customer_id").getAsInt();
        LinkedHashMap<String, int[]> cart = carts.computeIfAbsent(cid, k -> new LinkedHashMap<>());
        switch (route) {
            case "checkout/cart/appAddToCart": {
                int productId = num(p, "product_id"), saleId = num(p, "sale_id");
                JsonObject product = products.get(productId);
                if (product == null) return fail("商品不存在");
                int[] line = cart.get(productId + "-" + saleId);
                int quantity = num(p, "quantity") + (line == null ? 0 : line[2]);
                if (quantity > product.get("quantity").getAsInt()) return fail("库存不足");
                cart.put(productId + "-" + saleId, new int[]{productId, saleId, quantity});
                return ok();
            }
            case "module/cart/appGetCartProducts": {
                JsonObject lines = new JsonObject();
                for (Map.Entry<String, int[]> e : cart.entrySet()) {
                    int[] line = e.getValue();
                    JsonObject product = products.get(line[0]), c = new JsonObject();
                    c.addProperty("key", e.getKey());
                    c.addProperty("product_id", line[0]);
                    c.addProperty("sale_id", line[1]);
                    for (String k : new String[]{"name", "model", "image"}) c.add(k, product.get(k));
                    c.addProperty("price", price(line[0], line[1]));
                    c.addProperty("quantity", String.valueOf(line[2]));
                    c.addProperty("total", money(price(line[0], line[1]) * line[2]));
                    c.addProperty("stock", line[2] <= product.get("quantity").getAsInt());
                    lines.add(e.getKey(), c);
                }
                JsonObject o = ok();
                o.add("products", cart.isEmpty() ? new JsonArray() : lines);
                return o;
            }
            case "module/cart/appCartRemove":
                if (cart.remove(p.getOrDefault("key", "")) == null) return fail("购物车中没有该商品");
                return ok();
            case "checkout/cart/appCartUpdate": {
                int[] line = cart.get(p.getOrDefault("key", ""));
                if (line == null) return fail("购物车中没有该商品");
                line[2] = num(p, "quantity");
                JsonObject o = ok();
                o.addProperty("stock", line[2] <= products.get(line[0]).get("quantity").getAsInt());
                return o;
            }
            case "checkout/checkout/appCheckout": {
                JsonObject o = ok(), c = new JsonObject();
                o.add("shipping_address", addressBook(cid));
                c.add("totals", totals(subTotal(cart)));
                o.add("cart", c);
                return o;
            }
            case "checkout/confirm/appOrderConfirm": {
                if (cart.isEmpty()) return fail("购物车是空的");
                JsonObject address = address(cid, num(me, "address_id"));
                if (address == null) return fail("请先添加收货地址");
                JsonArray items = new JsonArray();
                for (int[] line : cart.values()) {
                    JsonObject product = products.get(line[0]), item = new JsonObject();
                    if (line[2] > product.get("quantity").getAsInt()) return fail(text(product, "name") + " 库存不足");
                    for (String k : new String[]{"product_id", "name", "model", "image"}) item.add(k, product.get(k));
                    item.addProperty("sale_id", line[1]);
                    item.addProperty("quantity", line[2]);
                    item.addProperty("price", price(line[0], line[1]));
                    item.addProperty("total", price(line[0], line[1]) * line[2]);
                    items.add(item);
                }
                for (int[] line : cart.values()) stock(line[0], -line[2]);
                Date now = new Date();
                JsonObject order = new JsonObject();
                order.addProperty("order_id", orders.size() + 1);
                order.addProperty("order_no", new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%04d", orders.size() + 1));
                order.addProperty("customer_id", cid);
                order.addProperty("order_status_id", STATUS_NOT_PAID);
                order.addProperty("status", "未支付");
                order.addProperty("date_added", dateFormat.format(now));
                JsonArray totals = totals(subTotal(cart));
                order.add("totals", totals);
                order.add("total", totals.get(2).getAsJsonObject().get("value"));
                for (String k : new String[]{"fullname", "province", "city", "district", "mobile_phone"}) order.add(k, address.get(k));
                order.add("address", address.get("address_1"));
                order.addProperty("track_number", "");
                order.addProperty("track_company", "");
                order.addProperty("track_info", "");
                order.add("products", items);
                orders.add(order);
                cart.clear();
                JsonObject o = ok();
                o.addProperty("order_id", order.get("order_id").getAsString());
                o.add("order_no", order.get("order_no"));
                o.add("total", order.get("total"));
                return o;
            }
            case "account/order/appGetOrders": {
                JsonArray list = new JsonArray();
                for (int i = orders.size() - 1; i >= 0; i--) {
                    JsonObject order = orders.get(i), item = new JsonObject();
                    if (num(order, "customer_id") != cid || (p.containsKey("status") && num(order, "order_status_id") != num(p, "status"))) continue;
                    for (String k : new String[]{"order_id", "order_no", "order_status_id", "date_added", "total", "status", "products"}) item.add(k, order.get(k));
                    list.add(item);
                }
                JsonObject o = ok();
                o.add("orders", list);
                return o;
            }
            case "account/order/appOrderInfo": {
                JsonObject order = order(cid, num(p, "order_id"));
                if (order == null) return fail("订单不存在");
                JsonObject o = order.deepCopy();
                o.remove("customer_id");
                o.addProperty("code", 0);
                return o;
            }
            case "account/order/appCancelOrder": {
                JsonObject order = order(cid, num(p, "order_id"));
                if (order == null) return fail("订单不存在");
                if (num(order, "order_status_id") != STATUS_NOT_PAID) return fail("该订单不能取消");
                order.addProperty("order_status_id", STATUS_CANCELLED);
                order.addProperty("status", "已取消");
                for (JsonElement e : order.getAsJsonArray("products"))
                    stock(num(e.getAsJsonObject(), "product_id"), num(e.getAsJsonObject(), "quantity"));
                return ok();
            }
            case "checkout/shipping_address/appUserShippingAddresses": {
                JsonObject o = addressBook(cid);
                o.addProperty("code", 0);
                return o;
            }
            case "checkout/shipping_address/appSaveShippingAddress":
                return saveAddress(p);
            case "checkout/shipping_address/appDeleteShippingAddress": {
                JsonObject address = address(cid, num(p, "address_id"));
                if (address == null) return fail("地址不存在");
                if (num(me, "address_id") == num(p, "address_id")) return fail("默认地址不能删除");
                addresses.get(cid).remove(address);
                return ok();
            }
            case "checkout/shipping_address/appSetDefaultShippingAddress":
                if (address(cid, num(p, "address_id")) == null) return fail("地址不存在");
                me.addProperty("address_id", String.valueOf(num(p, "address_id")));
                return ok();
        }
        return fail("未知的请求：" + route);
    }

    // ---- catalog ----

    /** Sales now on (or, with upcoming, those not yet begun) of the diaper kind or of the others. */
    JsonArray saleList(boolean diaper, boolean upcoming) {
        JsonArray list = new JsonArray();
        for (JsonObject sale : sales.values()) {
            if (sale.get("diaper").getAsBoolean() != diaper || (upcoming ? millis(sale, "date_start") <= System.currentTimeMillis() : !onNow(sale))) continue;
            JsonObject s = new JsonObject();
            for (String k : new String[]{"sale_id", "name", "description", "date_start", "date_end", "banner_sm", "banner_lg", "logo", "bg_color"})
                s.add(k, sale.get(k));
            float lowest = 10f;
            for (JsonElement e : sale.getAsJsonArray("products")) {
                JsonObject product = products.get(e.getAsJsonObject().get("product_id").getAsInt());
                if (product != null) lowest = Math.min(lowest, e.getAsJsonObject().get("price").getAsFloat() / product.get("price").getAsFloat() * 10);
            }
            s.addProperty("discount", String.format("%.1f折起", lowest));
            s.addProperty("status", upcoming ? 0 : 1);
            s.addProperty("sort_order", list.size());
            list.add(s);
        }
        return list;
    }

    boolean onNow(JsonObject sale) {
        long now = System.currentTimeMillis();
        return millis(sale, "date_start") <= now && now < millis(sale, "date_end");
    }

    /** The sale's price when the sale holds the product, with sale 0 a running bestseller's price, else the list price. */
    float price(int productId, int saleId) {
        JsonObject sale = sales.get(saleId);
        if (sale != null)
            for (JsonElement e : sale.getAsJsonArray("products"))
                if (e.getAsJsonObject().get("product_id").getAsInt() == productId) return e.getAsJsonObject().get("price").getAsFloat();
        if (saleId == 0)
            for (JsonElement e : catalog.getAsJsonArray("bestsellers"))
                if (e.getAsJsonObject().get("product_id").getAsInt() == productId && System.currentTimeMillis() < millis(e.getAsJsonObject(), "date_end"))
                    return e.getAsJsonObject().get("price").getAsFloat();
        return products.get(productId).get("price").getAsFloat();
    }

    void stock(int productId, int change) {
        JsonObject product = products.get(productId);
        product.addProperty("quantity", product.get("quantity").getAsInt() + change);
        product.addProperty("purchased", product.get("purchased").getAsInt() - change);
    }

    float subTotal(Map<String, int[]> cart) {
        float sum = 0;
        for (int[] line : cart.values()) sum += price(line[0], line[1]) * line[2];
        return sum;
    }

    JsonArray totals(float subTotal) {
        float shipping = subTotal == 0 || subTotal >= FREE_SHIPPING_FROM ? 0 : SHIPPING_FEE;
        JsonArray totals = new JsonArray();
        String[][] rows = {{"sub_total", money(subTotal)}, {"shipping", money(shipping)}, {"total", money(subTotal + shipping)}};
        for (String[] row : rows) {
            JsonObject t = new JsonObject();
            t.addProperty("code", row[0]);
            t.addProperty("value", row[1]);
            totals.add(t);
        }
        return totals;
    }

    // ---- customers, addresses, orders ----

    JsonObject addCustomer(String username, String email, String telephone, int isMobile, int loginType, String uniqueId, String headUrl, String password) {
        JsonObject c = new JsonObject();
        c.addProperty("customer_id", customers.size() + 1);
        c.addProperty("username", username);
        c.addProperty("email", email);
        c.addProperty("telephone", telephone);
        c.addProperty("is_mobile", isMobile);
        c.addProperty("head_image", "");
        c.addProperty("head_url", headUrl);
        c.addProperty("login_type", loginType);
        c.addProperty("unique_id", uniqueId);
        c.addProperty("address_id", "");
        c.addProperty("password", password);
        customers.add(c);
        return c;
    }

    JsonObject find(String field, String value) {
        for (JsonObject c : customers)
            if (!value.isEmpty() && text(c, field).equals(value)) return c;
        return null;
    }

    JsonObject passwordLogin(String sid, JsonObject c, Map<String, String> p) {
        if (c == null || !text(c, "password").equals(p.getOrDefault("password", ""))) return fail("用户名或密码错误");
        return login(sid, c);
    }

    JsonObject login(String sid, JsonObject c) {
        sessions.put(sid, c);
        me = c;
        JsonObject o = ok(), customer = c.deepCopy();
        customer.remove("password");
        o.add("customer", customer);
        return o;
    }

    JsonObject addressBook(int cid) {
        JsonObject o = new JsonObject(), current = address(cid, num(me, "address_id"));
        if (current != null) o.add("current_address", current);
        JsonArray list = new JsonArray();
        for (JsonObject a : addresses.getOrDefault(cid, new ArrayList<>())) list.add(a);
        o.add("addresses", list);
        return o;
    }

    JsonObject address(int cid, int addressId) {
        for (JsonObject a : addresses.getOrDefault(cid, new ArrayList<>()))
            if (num(a, "address_id") == addressId) return a;
        return null;
    }

    /** Updates the customer's address p.address_id, else adds one; the first one becomes the default. */
    JsonObject saveAddress(Map<String, String> p) {
        int cid = me.get("customer_id").getAsInt();
        String[] fields = {"fullname", "address_1", "mobile_phone", "province", "city", "district"};
        for (String k : fields)
            if (p.getOrDefault(k, "").trim().isEmpty()) return fail("请填写完整的收货信息");
        List<JsonObject> list = addresses.computeIfAbsent(cid, k -> new ArrayList<>());
        JsonObject address = address(cid, num(p, "address_id"));
        if (address == null) {
            address = new JsonObject();
            address.addProperty("address_id", nextAddressId++);
            if (list.isEmpty()) me.addProperty("address_id", address.get("address_id").getAsString());
            list.add(address);
        }
        for (String k : fields) address.addProperty(k, p.get(k));
        JsonObject o = ok();
        o.add("address_id", address.get("address_id"));
        return o;
    }

    JsonObject order(int cid, int orderId) {
        for (JsonObject order : orders)
            if (num(order, "order_id") == orderId && num(order, "customer_id") == cid) return order;
        return null;
    }

    // ---- small helpers ----

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        return o;
    }

    static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.addProperty("error", error);
        return o;
    }

    static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static int num(JsonObject o, String key) {
        return text(o, key).isEmpty() ? 0 : Integer.parseInt(text(o, key));
    }

    static int num(Map<String, String> p, String key) {
        String v = p.getOrDefault(key, "").trim();
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    static String money(float value) {
        return String.format("%.2f", value);
    }

    static Map<String, String> params(JsonObject o) {
        Map<String, String> p = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) p.put(e.getKey(), e.getValue().getAsString());
        return p;
    }

    /** An offset like "-26h", "+30m" or "+5h30m" from the server's start, as a date text. */
    String date(String offset) {
        long millis = startedAt;
        int sign = offset.startsWith("-") ? -1 : 1;
        Matcher m = Pattern.compile("(\\d+)([hm])").matcher(offset);
        while (m.find()) millis += sign * Long.parseLong(m.group(1)) * (m.group(2).equals("h") ? 3600_000L : 60_000L);
        return dateFormat.format(new Date(millis));
    }

    long millis(JsonObject o, String key) {
        try {
            return dateFormat.parse(text(o, key)).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
