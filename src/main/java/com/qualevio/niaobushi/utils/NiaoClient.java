/*
 * Runs each server call the app makes on its own new background thread and hands the parsed reply
 * back on the thread that made the call. Every method follows one pattern: it creates an anonymous
 * Handler on the caller's thread, then starts a worker thread that builds form fields, calls
 * NetUtils.simpleGet or simplePost with a URL from NiaoURL, parses the body as JSON and sends a
 * Message tagged SUCCESS or FAIL. The Handler then calls onFinish, followed by either success with
 * the parsed object or networkFail. Calls share no state; each has its own thread, Handler and
 * Message, so replies arrive in the order they complete, not the order they were requested.
 */
package com.qualevio.niaobushi.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qualevio.niaobushi.Constants;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 网络获取方式
 */

public class NiaoClient {

    /**
     * Used only as Message.what tags between the worker thread and the Handler. SUCCESS means the
     * body was fetched and parsed as JSON; it is never compared with the real HTTP status of the
     * reply.
     */
    public static final int SUCCESS = 200;
    /**
     * Set whenever the worker catches any exception, whether from the request, from parsing or
     * from building the fields. A timeout and a body that is not JSON therefore both end in
     * networkFail.
     */
    public static final int FAIL = 404;

    /**
     * 首页信息
     */
    public static void getHome(final Context context, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        // Handler() with no Looper argument binds to the Looper of the thread calling getHome, and
        // every callback runs on that thread. The caller must therefore have a Looper, normally
        // the main thread. On a thread without one, the constructor throws before any request
        // starts.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The base Handler.handleMessage does nothing, so this call has no effect on which
                // callback runs.
                super.handleMessage(msg);
                // onFinish comes first on both paths, so a caller can end a loading state there
                // and still handle the result in success or networkFail afterwards.
                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {
                    // The cast relies on the worker storing a JSONObject in obj whenever it sets
                    // what to SUCCESS. If the parse type in run() changes without this cast
                    // changing too, a ClassCastException is thrown here on the caller's thread.
                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    // Reached for every FAIL message. No error detail travels with it, because the
                    // exception is only printed on the worker thread.
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        // A fresh unpooled thread for each call. Nothing keeps a reference to it, so the request
        // cannot be cancelled. The Handler, context and callback stay reachable until it ends, and
        // the callback still fires if the screen that asked is gone.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // sendMessage is the last step in the try. An exception while fetching or parsing
                // therefore skips it, and the catch sends this same Message tagged FAIL instead.
                Message msg = new Message();
                try {
                    // A blocking GET with no parameters. It runs here rather than in getHome
                    // because Android rejects network I/O on the main thread.
                    String result = NetUtils.simpleGet(context, NiaoURL.getHomeURL());

                    // The body must be a JSON object. A top-level array, or any text that does not
                    // open a JSON object, makes this constructor throw JSONException, which ends
                    // in networkFail.
                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    // The stack trace is the only record of the cause, since the callback receives
                    // nothing but the FAIL tag.
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * 返回的是数组，包装成 {"data": [...]} 后回调
     */
    public static void getZhiNiaoKu(final Context context, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        // Bound to the caller's Looper like every other Handler here. It differs only in the
        // success branch, which receives a JSONArray instead of a JSONObject.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                simpleJSONResponseHandler.onFinish();

                if (msg.what == SUCCESS) {
                    // This cast matches the worker below, which parses with new JSONArray. The two
                    // lines must change together.
                    JSONArray resultObject = (JSONArray) msg.obj;
                    JSONObject object = new JSONObject();
                    try {
                        // With a body of [1,2], success receives {"data":[1,2]}. That keeps the
                        // callback signature the same JSONObject type used by every other method.
                        object.put("data", resultObject);
                    } catch (JSONException e) {
                        // If put throws, the error is only printed and success is still called,
                        // with an object that has no data key.
                        e.printStackTrace();
                    }
                    simpleJSONResponseHandler.success(object);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // A plain GET with no parameters, like getHome; only the parse step below
                    // differs.
                    String result = NetUtils.simpleGet(context, NiaoURL.getZhiNiaoKuURL());

                    // The top-level value must be an array. An object body fails here and is
                    // reported through networkFail, not success.
                    JSONArray resultObject = new JSONArray(result);


                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 注册验证码
     */

    public static void getRCCode(final Context context, final String phoneNumber,
                                 final SimpleJSONResponseHandler simpleJSONResponseHandler) {

        // The Handler captures simpleJSONResponseHandler until the message is handled, so the
        // callback object lives at least as long as the request.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();

                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // The phone number is sent exactly as passed, under mobile_phone. Nothing in
                    // this method checks its format or emptiness before the request.
                    params.add(new BasicNameValuePair("mobile_phone", phoneNumber));

                    // A form POST. The reply is handed to success without any of its fields being
                    // inspected. A refusal that the server sends as valid JSON still arrives
                    // through success, and the caller has to detect it from the object.
                    String result = NetUtils.simplePost(context, NiaoURL.getGetRCURL(), params);

                    // Parsing is the only check on the reply. A body that is not a JSON object
                    // becomes networkFail even if the request itself went through.
                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts email and password as form fields to the mail login URL and passes the parsed reply to
     * success. The password is sent as entered.
     */
    public static void loginMail(final Context context, final String mail, final String password,
                                 final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("email", mail));
                    params.add(new BasicNameValuePair("password", password));

                    // success here means only that the reply parsed as a JSON object. Whether the
                    // login was accepted is left to the caller to read from the reply.
                    String result = NetUtils.simplePost(context, NiaoURL.getMailLoginURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the same two fields as loginMail but to the mail registration URL. As with every
     * method here, success says nothing about whether an account was created.
     */
    public static void registerMail(final Context context, final String mail, final String password,
                                    final SimpleJSONResponseHandler simpleJSONResponseHandler) {


        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                simpleJSONResponseHandler.onFinish();

                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("email", mail));
                    params.add(new BasicNameValuePair("password", password));

                    // The registration and login endpoints differ only by URL. Swapping the
                    // NiaoURL getter is the only change needed to point this at another endpoint
                    // with the same fields.
                    String result = NetUtils.simplePost(context, NiaoURL.getMailRegisterURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Phone login posts mobile_phone and password, using the same mobile_phone key as getRCCode
     * and registerPhone.
     */
    public static void loginPhone(final Context context, final String phone, final String password,
                                  final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("mobile_phone", phone));
                    params.add(new BasicNameValuePair("password", password));

                    // Blocking POST on the worker thread. A slow server delays onFinish for as
                    // long as NetUtils waits.
                    String result = NetUtils.simplePost(context, NiaoURL.getMobileLoginURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The argument order is phone, rcCode, password, while the fields are added as phone,
     * password, verify_code. Callers must pass the code second, not last.
     */
    public static void registerPhone(final Context context, final String phone, final String rcCode, final String password,
                                     final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("mobile_phone", phone));
                    params.add(new BasicNameValuePair("password", password));
                    // rcCode is sent under the key verify_code, after the password field.
                    params.add(new BasicNameValuePair("verify_code", rcCode));
                    String result = NetUtils.simplePost(context, NiaoURL.getMobileRegisterURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Posts an empty form to the order-list URL. getNotPaidOrders sends to the same URL with a
     * status field added.
     */
    public static void getAllOrders(final Context context, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // The list stays empty, yet the request is still a POST through simplePost,
                    // not a GET.
                    ArrayList<NameValuePair> params = new ArrayList<>();

                    String result = NetUtils.simplePost(context, NiaoURL.getAllOrderURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shares getAllOrderURL with getAllOrders. The only difference is the status field added
     * below.
     */
    public static void getNotPaidOrders(final Context context, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // status=1 is the only filter sent. Any other status would need another
                    // method, or a parameter here, because the value is fixed.
                    params.add(new BasicNameValuePair("status", "1"));

                    String result = NetUtils.simplePost(context, NiaoURL.getAllOrderURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches with an empty POST, unlike the GET used by getHome and getProductDetail.
     */
    public static void getGouWuChe(final Context context, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();

                    // No fields are sent, and the reply is parsed and passed on whole.
                    String result = NetUtils.simplePost(context, NiaoURL.getGouWuCheURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Another empty POST, here to the address-list URL. The reply object goes to success
     * unchanged.
     */
    public static void getAddress(final Context context, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();

                    // NetUtils.simplePost is called with an empty list, the same as getAllOrders,
                    // getGouWuChe, checkout and appOrderConfirm.
                    String result = NetUtils.simplePost(context, NiaoURL.getAddressURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * One method both creates and edits an address, depending on address_id. All six text fields
     * are sent on both paths.
     */
    public static void addAddress(final Context context, final String fullname, final String address_1, final String mobile_phone,
                                  final String province, final String city, final String district, final int address_id,
                                  final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // Fields go into the form in the order added. Each value is sent as passed,
                    // with no trimming or validation here.
                    params.add(new BasicNameValuePair("fullname", fullname));
                    params.add(new BasicNameValuePair("address_1", address_1));
                    params.add(new BasicNameValuePair("mobile_phone", mobile_phone));
                    params.add(new BasicNameValuePair("province", province));
                    params.add(new BasicNameValuePair("city", city));
                    params.add(new BasicNameValuePair("district", district));
                    // -1 表示新增地址，否则修改已有地址
                    if (address_id != -1) {
                        // For address_id 12, the form gets address_id=12. For -1 the field is left
                        // out entirely rather than sent as "-1". Any other negative number is
                        // still sent.
                        params.add(new BasicNameValuePair("address_id", address_id + ""));
                    }
                    // Adding and editing share one URL. Only the presence of address_id tells the
                    // two apart.
                    String result = NetUtils.simplePost(context, NiaoURL.getAddAddressURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Deletes by numeric id with a single form field. The reply goes to success whatever its
     * content.
     */
    public static void deleteAddress(final Context context, final int address_id, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // address_id + "" turns the int into decimal text, so 7 becomes "7". Unlike
                    // addAddress, -1 has no special meaning here and is sent as "-1".
                    params.add(new BasicNameValuePair("address_id", address_id + ""));

                    String result = NetUtils.simplePost(context, NiaoURL.getDeleteAddressURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the same single address_id field as deleteAddress, to a different URL.
     */
    public static void setDefaultAddress(final Context context, final int address_id, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("address_id", address_id + ""));

                    // The URL getter is setDefaultAddressURL, not a get-prefixed name like the
                    // others; it is used as it stands.
                    String result = NetUtils.simplePost(context, NiaoURL.setDefaultAddressURL(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The parameter is named market_id, but the value goes out under another key, shown below.
     */
    public static void getSingleMarket(final Context context, final int market_id, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // market_id is sent under the key sale_id, the same key addToCart uses for its
                    // sale_id argument.
                    params.add(new BasicNameValuePair("sale_id", market_id + ""));

                    String result = NetUtils.simplePost(context, NiaoURL.getSingleMarket(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Unlike most methods, this one sends no form fields. Both ids go into the URL instead.
     */
    public static void getProductDetail(final Context context, final int sale_id, final int product_id, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // NiaoURL.getProductDetail builds the URL from sale_id and product_id, then a
                    // plain GET fetches it.
                    String result = NetUtils.simpleGet(context, NiaoURL.getProductDetail(sale_id, product_id));

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Adds a product with a quantity. All three ints are sent as decimal text.
     */
    public static void addToCart(final Context context, final int sale_id, final int product_id, final int quantity, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("sale_id", sale_id + ""));
                    params.add(new BasicNameValuePair("product_id", product_id + ""));
                    // For sale 3, product 15 and quantity 2, the form holds sale_id=3,
                    // product_id=15, quantity=2. Quantity is not range-checked here, so 0 or a
                    // negative number reaches the server unchanged.
                    params.add(new BasicNameValuePair("quantity", quantity + ""));

                    String result = NetUtils.simplePost(context, NiaoURL.addToCart(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Removes a cart entry by a String key rather than by product id as in addToCart.
     */
    public static void removeFromCart(final Context context, final String key, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // The key is sent unchanged. Where it comes from is up to the caller, since
                    // this method gets no key from any earlier call.
                    params.add(new BasicNameValuePair("key", key));

                    String result = NetUtils.simplePost(context, NiaoURL.removeFromCart(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Changes the quantity of the cart entry identified by key.
     */
    public static void updateCartNumber(final Context context, final String key, final String quantity, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("key", key));
                    // quantity arrives as a String and is forwarded as is, unlike addToCart, which
                    // converts an int. Text that is not a number is not caught here.
                    params.add(new BasicNameValuePair("quantity", quantity));

                    String result = NetUtils.simplePost(context, NiaoURL.updateCartNumber(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Starts checkout with an empty POST. The reply is parsed and passed on like any other.
     */
    public static void checkout(final Context context, final SimpleJSONResponseHandler simpleJSONResponseHandler) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();

                    // No cart, address or order fields are sent in this request.
                    String result = NetUtils.simplePost(context, NiaoURL.appCheckout(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Fetches one order by its int id through a POST with a single field.
     */
    public static void getOrderInfo(final Context context, final int order_id, final SimpleJSONResponseHandler simpleJSONResponseHandler){
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // order_id + "" gives decimal text, so 1042 becomes "1042".
                    params.add(new BasicNameValuePair("order_id", order_id+""));

                    String result = NetUtils.simplePost(context, NiaoURL.getOrderInfo(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Third-party login sends the login type as a number, plus the unique id and a password chosen
     * by the caller.
     */
    public static void appUser3rdLogin(final Context context, final int login_type, final String unique_id,final String password, final SimpleJSONResponseHandler simpleJSONResponseHandler){
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // login_type goes out as decimal text. unique_id and password are sent as
                    // given, with no mapping from type to password, unlike appUser3rdRegister.
                    params.add(new BasicNameValuePair("login_type", login_type+""));
                    params.add(new BasicNameValuePair("unique_id", unique_id));
                    params.add(new BasicNameValuePair("password", password));

                    // The reply is returned through success whatever it says. Whether the user
                    // still needs registering must be read from the object.
                    String result = NetUtils.simplePost(context, NiaoURL.appUser3rdLogin(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * Confirms an order with an empty POST and passes the parsed reply to success.
     */
    public static void appOrderConfirm(final Context context, final SimpleJSONResponseHandler simpleJSONResponseHandler){
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();

                    // No fields are sent. The reply must be a JSON object, or the call ends in
                    // networkFail.
                    String result = NetUtils.simplePost(context, NiaoURL.appOrderConfirm(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A plain GET to the version URL. The reply must be a JSON object.
     */
    public static void appGetVersion(final Context context, final SimpleJSONResponseHandler simpleJSONResponseHandler){
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();

                    // Uses simpleGet with only the URL. The params list built above is not passed
                    // to it.
                    String result = NetUtils.simpleGet(context, NiaoURL.appGetVersion());

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Registers a third-party account from the type, unique id, display name, avatar URL and
     * email. The password field is chosen inside from login_type rather than passed in.
     */
    public static void appUser3rdRegister(final Context context, final int login_type, final String unique_id,final String username,final String head_url,final String email, final SimpleJSONResponseHandler simpleJSONResponseHandler){
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // login_type is sent as decimal text. The four text fields that follow go as
                    // passed.
                    params.add(new BasicNameValuePair("login_type", login_type+""));
                    params.add(new BasicNameValuePair("unique_id", unique_id));
                    params.add(new BasicNameValuePair("username", username));
                    params.add(new BasicNameValuePair("head_url", head_url));
                    params.add(new BasicNameValuePair("email", email));
                    // 每种第三方登录方式使用固定密码
                    if(login_type==Constants.TYPE_SINA){
                        params.add(new BasicNameValuePair("password", "WEIBO_PASSWORD_PLACEHOLDER" ));
                    }
                    else if(login_type==Constants.TYPE_WEIXIN){
                        params.add(new BasicNameValuePair("password", "WEIXIN_PASSWORD_PLACEHOLDER" ));
                    }
                    else if(login_type==Constants.TYPE_QQ){
                        params.add(new BasicNameValuePair("password", "QQ_PASSWORD_PLACEHOLDER" ));
                    }


                    // Posted even when no password field was added. The form then holds only the
                    // five fields above.
                    String result = NetUtils.simplePost(context, NiaoURL.appUser3rdRegister(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Cancels an order identified by a String id, unlike getOrderInfo, which takes an int.
     */
    public static void appCancelOrder(final Context context, final String order_id,final SimpleJSONResponseHandler simpleJSONResponseHandler){
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                simpleJSONResponseHandler.onFinish();
                if (msg.what == SUCCESS) {

                    JSONObject resultObject = (JSONObject) msg.obj;
                    simpleJSONResponseHandler.success(resultObject);
                } else {
                    simpleJSONResponseHandler.networkFail();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // order_id is already a String, so + "" leaves it unchanged. A null order_id
                    // becomes the text "null".
                    params.add(new BasicNameValuePair("order_id", order_id+""));

                    // Same POST path as every other method. The parsed reply reaches success
                    // without any of its fields being inspected.
                    String result = NetUtils.simplePost(context,NiaoURL.appCancelOrder(), params);

                    JSONObject resultObject = new JSONObject(result);

                    msg.what = SUCCESS;
                    msg.obj = resultObject;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
