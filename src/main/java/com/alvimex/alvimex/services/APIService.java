/*
 * Wraps one REST call in an Android AsyncTask and turns its JSON reply into app objects. Static
 * factory methods build a RestClient with path, params and HTTP method, and pick a requestType;
 * the constructor adds session headers. getData runs the client's Execute on a worker thread, or
 * getDataAndWaitForCompletion runs it on the caller's thread. onPostExecute then reads status and
 * body back from that same client and derives an Error or the "data" payload. onCompletion
 * converts the payload by requestType, sends errors through handleError, and notifies the listener
 * once before clearing it.
 */
package com.alvimex.alvimex.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.alvimex.alvimex.auth.TVAuth;
import com.alvimex.alvimex.auth.UserVO;
import com.alvimex.alvimex.common.CompanyVO;
import com.alvimex.alvimex.common.Constants;
import com.alvimex.alvimex.common.ContactVO;
import com.alvimex.alvimex.common.DistributerVO;
import com.alvimex.alvimex.common.MessageVO;
import com.alvimex.alvimex.common.ProductVO;
import com.alvimex.alvimex.common.PurchaseProduct;
import com.alvimex.alvimex.common.UserSetting;
import com.alvimex.alvimex.utility.Logger;
import com.alvimex.alvimex.utility.Utility;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIService extends AsyncTask<RestClient, Float, String> implements RestClient.Callbacks {

    /**
     * Caller-chosen identifier that this class never reads itself; it lets one listener tell
     * several services apart.
     */
    public int tag;
    /**
     * Receives the single completion callback; onCompletion and cancelRequest both set it to null,
     * so a service calls back at most once.
     */
    APIServiceListener serviceListener;
    /**
     * Receives percentage updates on the UI thread, relayed from onProgressChange through
     * onProgressUpdate.
     */
    APIServiceProgressListener progressServiceListener;
    /**
     * HTTP method handed to the client's Execute in doInBackground.
     */
    RestClient.RequestMethod methode;
    Context context;
    /**
     * Holds the request before execution and the response afterwards; onPostExecute reads status
     * and body from this field, not from the task result.
     */
    RestClient client;
    public static final String API_SERVICE_ERROR_ALERT_DATE = "error_alert_date";
    /**
     * Last total size reported by onProgressChange, passed along with each percentage update.
     */
    private int fileSize;
    public static final String API_SERVICE_ERROR_ALERT_TITLE = "error_alert_title";
    public static final String API_SERVICE_ERROR_ALERT_MESSAGE = "error_alert_message";
    /**
     * Chooses how onCompletion converts the parsed data; each static factory sets it right after
     * construction.
     */
    public RequestType requestType;

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * Clearing the listener first means no completion callback reaches the caller; cancel(true)
     * asks AsyncTask to interrupt the worker thread.
     */
    public void cancelRequest() {
        this.serviceListener = null;
        this.cancel(true);
    }

    public RestClient getClient() {
        return client;
    }

    public RestClient.RequestMethod getMethode() {
        return methode;
    }

    public void setProgressServiceListener(APIServiceProgressListener progressServiceListener) {
        this.progressServiceListener = progressServiceListener;
    }

    public void setServiceListener(APIServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    /**
     * A null client leaves the field unset. Headers are added only while TVAuth reports a valid
     * session, so calls made before login carry no token, version or city headers.
     */
    public APIService(Context context, RestClient client, RestClient.RequestMethod methode) {
        this.methode = methode;
        this.context = context;

        if (client != null) {
            this.client = client;
        }

        if (TVAuth.hasValidSession()) {
            if (this.client != null) {
                try {
                    // Version name and version code both come from the package info; if that
                    // lookup throws, the error is only printed and the remaining headers are still
                    // added.
                    this.client.addHeader("app-version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                    this.client.addHeader("build", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.client.addHeader("platform", "android");
                // The token header carries the active session id, and the city header carries the
                // user's current city setting.
                this.client.addHeader("token", TVAuth.sharedInstance().getActiveSession().getSessionId());
                this.client.addHeader("city", UserSetting.getCurrentCity());
            }
        }
    }

    @Override
    public void onProgressChange(int progress, int fileSize) {
        this.fileSize = fileSize;
        publishProgress((float) progress * 100 / fileSize);
    }

    @Override
    protected String doInBackground(RestClient... params) {
        if (params.length > 0) {
            RestClient restClient = params[0];
            try {
                restClient.Execute(methode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        Logger.e("Progress", "" + values[0]);
        if (progressServiceListener != null) {
            progressServiceListener.onProgressUpdate(this, values[0], fileSize);
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        Object data = null;


        String response = client.getResponse();
        final int responseCode = client.getResponseCode();

        Error error = null;
        if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_CREATED)) {

            if (!Utility.isNetworkAvailable(context)) {
                error = new Error(Error.NoInternet, "You seem to be offline. Please check your internet connection.", Error.ErrorDomain.System);
            } else {
                if (responseCode == Error.TimeOut) {
                    error = new Error(responseCode, "An unexpected error occured. Please try again after some time.", Error.ErrorDomain.System);
                } else if (responseCode == -1) {
                    error = new Error(Error.OtherException, "An unexpected error occured. Please try again after some time.", Error.ErrorDomain.System);
                } else {
                    error = new Error(responseCode, "An unexpected error occured. Please try again after some time.", Error.ErrorDomain.Custom);
                }
            }
        }

        // With no body, the status-derived error is reported as is (null for 200 or 201), with
        // null data.
        if ((response == null) || (response.isEmpty())) {
            onCompletion(data, error, null);
            return;
        }

        // A body that parses can replace the status-derived error. When "success" is true, that
        // earlier error is left unchanged rather than cleared.
        try {
            JSONObject json = new JSONObject(response);
            boolean success = false;
            // A missing or JSON-null "success" field counts as failure.
            if (!json.isNull("success")) {
                success = json.getBoolean("success");
            }
            if (!success) {

                //get rcode and error from json
                int errorCode = responseCode;
                if (!json.isNull("rcode")) {
                    errorCode = json.getInt("rcode");
                }

                String errorMsg = null;
                if (!json.isNull("error")) {
                    errorMsg = json.getString("error");
                }

                error = new Error(errorCode, errorMsg, Error.ErrorDomain.Custom);
            } else {
                // The payload is tried as an array, then an object, then a string, so onCompletion
                // can dispatch on its runtime type. A JSON-null "data" leaves data null.
                if (!json.isNull("data")) {
                    data = json.optJSONArray("data");

                    if (data == null) {
                        data = json.optJSONObject("data");
                    }

                    if (data == null) {
                        data = json.optString("data"); //Last preference
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            error = new Error(Error.JsonParsingFailed, "", Error.ErrorDomain.Custom);
        }

        onCompletion(data, error, null);
    }

    /**
     * True while the task is PENDING or RUNNING. getDataAndWaitForCompletion bypasses AsyncTask,
     * so it never moves the status to FINISHED.
     */
    public boolean isRequestLoading() {
        return (getStatus() != AsyncTask.Status.FINISHED);
    }

    /**
     * On API 11 and above the shared thread pool lets several services run in parallel. If the
     * pool rejects the task, OtherException is reported right away on the calling thread.
     * AsyncTask allows one execution per instance, so a service cannot be started twice.
     */
    public void getData() {
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                //THREAD_POOL_EXECUTOR parellal execution
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
                onCompletion(null, new Error(Error.OtherException, "An unexpected error occured. Please try again after some time.", Error.ErrorDomain.System), null);
            }
        } else {
            execute(client);
        }
    }

    /**
     * Runs the same two steps synchronously on the caller's thread, so the listener is also called
     * on that thread.
     */
    public void getDataAndWaitForCompletion() {
        String s = doInBackground(client);
        onPostExecute(s);
    }

    /**
     * Conversion happens only when there is no error and a listener is set. On error the raw
     * parsed data is passed on unconverted. The listener is cleared at the end in both cases.
     */
    void onCompletion(Object data, Error error, JSONObject metadata) {
        if (error == null) {
            if (serviceListener != null) {
                // EmptyResponse passes the raw array, object or string unchanged; the default case
                // turns data into null.
                switch (requestType) {
                    case EmptyResponse: {
                        break;
                    }
                    case User: {
                        // Accepts a JSONObject or a string holding JSON. Any other shape, or a
                        // string that fails to parse, hands a null object to the value-object
                        // constructor.
                        JSONObject jsonObject = null;
                        if (data instanceof JSONObject) {
                            jsonObject = (JSONObject) data;
                        } else if (data instanceof String) {
                            try {
                                jsonObject = new JSONObject("" + data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        data = new UserVO(jsonObject);
                        break;
                    }
                    case Message: {
                        JSONObject jsonObject = null;
                        if (data instanceof JSONObject) {
                            jsonObject = (JSONObject) data;
                        } else if (data instanceof String) {
                            try {
                                jsonObject = new JSONObject("" + data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        data = new MessageVO(jsonObject);
                        break;
                    }
                    case Products: {
                        // Data that is not an array is treated as an empty array, so each list
                        // case yields an ArrayList, which may be empty.
                        JSONArray array = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                        ArrayList<Object> products = new ArrayList<Object>();
                        for (int i = 0; i < array.length(); i++) {
                            // An element may wrap the product under "product" with a sibling
                            // "company". {"product":{…},"company":{"name":"X"}} becomes
                            // ProductVO(product, "X"); a bare product object becomes
                            // ProductVO(obj).
                            JSONObject jsonObject = array.optJSONObject(i);
                            JSONObject companyObj = null;
                            if (jsonObject.has("company")) {
                                companyObj = jsonObject.optJSONObject("company");
                            }
                            if (jsonObject.has("product")) {
                                jsonObject = jsonObject.optJSONObject("product");
                            }
                            if (companyObj == null) {
                                products.add(new ProductVO(jsonObject));
                            } else {
                                products.add(new ProductVO(jsonObject, companyObj.optString("name")));
                            }
                        }
                        data = products;
                        break;
                    }
                    case Distributers: {
                        JSONArray array = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                        ArrayList<Object> objects = new ArrayList<Object>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);
                            // Entries may be wrapped under "distributor"; an unwrapped entry is
                            // used directly.
                            if (jsonObject.has("distributor")) {
                                jsonObject = jsonObject.optJSONObject("distributor");
                            }
                            objects.add(new DistributerVO(jsonObject));
                        }
                        data = objects;
                        break;
                    }
                    case Contacts: {
                        JSONArray array = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                        ArrayList<Object> contacts = new ArrayList<Object>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);
                            contacts.add(new ContactVO(jsonObject));
                        }
                        data = contacts;
                        break;
                    }
                    case Cities:
                    {
                        JSONArray array = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                        ArrayList<Object> objects = new ArrayList<Object>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);

                            // Cities become plain strings; optString yields "" when "city" is
                            // absent.
                            objects.add(jsonObject.optString("city"));
                        }
                        data = objects;
                        break;
                    }
                    case PurchaseProducts:
                    {
                        JSONArray array = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                        ArrayList<Object> objects = new ArrayList<Object>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);

                            // The purchase list keeps only product names as strings.
                            objects.add(jsonObject.optString("product_name"));
                        }
                        data = objects;
                        break;
                    }
                    case PurchaseProductDetail:
                    {
                        JSONArray array = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                        ArrayList<Object> objects = new ArrayList<Object>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);

                            // The detail request keeps each entry as a full PurchaseProduct.
                            objects.add(new PurchaseProduct(jsonObject));
                        }
                        data = objects;
                        break;
                    }
                    case Companies: {
                        JSONArray array = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                        ArrayList<Object> companies = new ArrayList<Object>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);
                            // After unwrapping "company", entries without a "name" are skipped, so
                            // the list can be shorter than the array.
                            if (jsonObject.has("company")) {
                                jsonObject = jsonObject.optJSONObject("company");
                            }
                            if (jsonObject.has("name")) {
                                companies.add(new CompanyVO(jsonObject));
                            }
                        }
                        data = companies;
                        break;
                    }
                    default: {
                        data = null;
                        break;
                    }
                }
            }
            if (serviceListener != null) {
                serviceListener.onCompletion(this, data, error, metadata);
            }
        } else {
            // handleError runs before the listener, so an error it showed as a toast already
            // carries isHandled = true when the listener sees it.
            handleError(error);
            if (serviceListener != null) {
                serviceListener.onCompletion(this, data, error, metadata);
            }
        }
        serviceListener = null;
    }

    /**
     * Custom domain: 401 invalidates the session, and 500 to 504 show a toast. System domain:
     * timeout and offline show a toast. Any other code shows nothing and leaves the error
     * unmarked.
     */
    private void handleError(Error error) {
        String errorTitle = null;
        String errorMessage = null;
        boolean shouldShowAlert = false;
        if (error != null) {
            if (error.getErrorDomain() == Error.ErrorDomain.Custom) {
                switch (error.getCode()) {
                    case Error.UnauthorisedAccess: {
                        //localy broad cast intent
                        Intent intent = new Intent(Constants.BROADCAST_INVALID_SESSION_ERROR);
                        // sendBroadcastSync runs registered receivers before returning; that
                        // matters because the next lines log out and end the process.
                        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
                        TVAuth.sharedInstance().logout();
                        System.exit(0);
                        break;
                    }
                    case Error.FailedAPI500:
                    case Error.FailedAPI501:
                    case Error.FailedAPI502: {
                        // The title is set only so the null check below passes; only the message
                        // is shown.
                        errorTitle = "";
                        errorMessage = "An unexpected error has occurred";
                        shouldShowAlert = true;
                        break;
                    }

                    case Error.FailedAPI503: //Service Unavailable
                    {
                        errorTitle = "";
                        errorMessage = "Currently unavailable. Please try again later.";
                        shouldShowAlert = true;
                        break;
                    }

                    case Error.FailedAPI504: {
                        errorTitle = "";
                        errorMessage = "An unexpected error has occurred";
                        shouldShowAlert = true;
                        break;
                    }
                }
            } else {
                switch (error.getCode()) {
                    case Error.TimeOut: {
                        errorTitle = "";
                        errorMessage = "Currently unavailable. Please try again later.";
                        shouldShowAlert = true;
                        break;
                    }
                    case Error.NoInternet: {
                        errorTitle = "";
                        errorMessage = "You seem to be offline. Please check your internet connection.";
                        shouldShowAlert = true;
                        break;
                    }
                }
            }
        }

        // Only the message is displayed, and marking the error tells later handlers that the user
        // has already been told.
        if (shouldShowAlert && (errorTitle != null || errorMessage != null)) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            //Mark this error as handled one. So that no other error message is displayed for this error.
            error.setIsHandled(true);
        }
    }

    /**
     * Prefers the REST URL held by TVAuth and falls back to the Constants default when it is null.
     */
    public static String getRESTApiBaseUrl() {
        String restApiUrl = TVAuth.sharedInstance().getRestApiUrl();
        return restApiUrl != null ? restApiUrl : Constants.getRESTApiBaseUrl();
    }

    /**
     * Posts the phone, password and device uuid; as an EmptyResponse request, the listener gets
     * the raw payload.
     */
    public static APIService confirmPasword(Context context, String phone, String password, String uuid) {
        String apiPath = getRESTApiBaseUrl() + "/user/login";
        RestClient client = new RestClient(apiPath);
        client.addParam("device_uuid", uuid);
        client.addParam("phone", phone);
        client.addParam("password", password);
        APIService service = new APIService(context, client, RestClient.RequestMethod.POST);
        service.requestType = RequestType.EmptyResponse;
        return service;
    }

    public static APIService getUserProfile(Context context) {
        String apiPath = getRESTApiBaseUrl() + "/user/";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.User;
        return service;
    }

    /**
     * A null or empty search key switches to the unfiltered path and omits "name": ("", 20, 10)
     * targets /user/product with start=20 and limit=10.
     */
    public static APIService getProducts(Context context, String searchKey, int pageStart, int limit) {
        String apiPath = getRESTApiBaseUrl() + "/user/product/filter";
        if ((searchKey == null) || (searchKey.isEmpty())) {
            apiPath = getRESTApiBaseUrl() + "/user/product";
        }
        RestClient client = new RestClient(apiPath);
        client.addParam("start", pageStart + "");
        if ((searchKey != null) && (!searchKey.isEmpty())) {
            client.addParam("name", searchKey);
        }
        client.addParam("limit", limit + "");
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Products;
        return service;
    }

    public static APIService getDistributers(Context context, Long productId) {
        // Lists distributors for one product, with the id placed in the path.
        String apiPath = getRESTApiBaseUrl() + "/user/product/" + productId + "/distributor";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Distributers;
        return service;
    }

    /**
     * Lists all distributors, with no id in the path.
     */
    public static APIService getDistributers(Context context) {
        String apiPath = getRESTApiBaseUrl() + "/user/distributor";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Distributers;
        return service;
    }

    public static APIService getContactInfo(Context context, Long distributorId) {
        String apiPath = getRESTApiBaseUrl() + "/user/distributor/" + distributorId + "/contact";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Contacts;
        return service;
    }

    public static APIService getCompanyList(Context context, Long distributorId) {
        String apiPath = getRESTApiBaseUrl() + "/user/distributor/" + distributorId + "/company";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Companies;
        return service;
    }

    /**
     * Reuses the Products conversion for one distributor's products, capped by limit.
     */
    public static APIService getProductList(Context context, Long distributorId, int limit) {
        String apiPath = getRESTApiBaseUrl() + "/user/distributor/" + distributorId + "/product";
        RestClient client = new RestClient(apiPath);
        client.addParam("limit", limit + "");
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Products;
        return service;
    }

    public static APIService getDevelopedByInfo(Context context) {
        String apiPath = getRESTApiBaseUrl() + "/app/info";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.EmptyResponse;
        return service;
    }

    public static APIService getUserInfo(Context context) {
        String apiPath = getRESTApiBaseUrl() + "/user/detail";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.User;
        return service;
    }

    public static APIService getMessageFromAdmin(Context context) {
        String apiPath = getRESTApiBaseUrl() + "/user/message";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Message;
        return service;
    }

    /**
     * Fetches companies with a fixed limit of 100.
     */
    public static APIService getCompanies(Context context) {
        String apiPath = getRESTApiBaseUrl() + "/user/company";
        RestClient client = new RestClient(apiPath);
        client.addParam("limit","100");
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Companies;
        return service;
    }

    /**
     * Names longer than two characters get limit 10000, shorter ones 50: "ab" gives 50, "abc"
     * gives 10000. companyName must be non-null because length() is called on it.
     */
    public static APIService searchCompany(Context context, String companyName) {
        String apiPath = getRESTApiBaseUrl() + "/user/company/filter";
        RestClient client = new RestClient(apiPath);
        if (companyName.length() > 2) {
            client.addParam("limit", "10000");
        } else {
            client.addParam("limit", "50");
        }
        client.addParam("name", companyName);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Companies;
        return service;
    }

    public static APIService getAllDistributersForCompany(Context context, Long companyId) {
        String apiPath = getRESTApiBaseUrl() + "/user/distributor/filter/company/" + companyId;
        RestClient client = new RestClient(apiPath);
        client.addParam("limit", "10000");
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Distributers;
        return service;
    }

    public static APIService getCities(Context context) {
        String apiPath = getRESTApiBaseUrl() + "/city";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.Cities;
        return service;
    }

    /**
     * product_name is always sent; mrp, quantity and expiry_date are sent only when non-null.
     */
    public static APIService postASell(Context context, String productName, String mrp, String quantity, String expiryDate) {
        String apiPath = getRESTApiBaseUrl() + "/user/sell";
        RestClient client = new RestClient(apiPath);
        client.addParam("product_name", productName);
        if (mrp != null) {
            client.addParam("mrp", mrp);
        }
        if ((quantity != null)) {
            client.addParam("quantity", quantity);
        }
        if ((expiryDate != null)) {
            client.addParam("expiry_date", expiryDate);
        }
        APIService service = new APIService(context, client, RestClient.RequestMethod.POST);
        service.requestType = RequestType.EmptyResponse;
        return service;
    }

    /**
     * A null searchText uses /user/sell. Any non-null text, even an empty one, uses
     * /user/sell/filter/name and sends product_name.
     */
    public static APIService getPurchaseProducts(Context context, String searchText, int pageStart, int pageSize) {
        String extPath = "/user/sell";
        if (searchText != null) {
            extPath = extPath + "/filter/name";
        }
        String apiPath = getRESTApiBaseUrl() + extPath;
        RestClient client = new RestClient(apiPath);
        if (searchText != null) {
            client.addParam("product_name", searchText);
        }
        client.addParam("start", pageStart + "");
        client.addParam("limit", pageSize + "");
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.PurchaseProducts;
        return service;
    }

    /**
     * A null name fetches the user's own listings from /user/sell/filter/user; otherwise it
     * fetches details for that product name.
     */
    public static APIService getPurchaseProductDetail(Context context, String productName) {
        String extPath = "/user/sell/filter/name/detail";
        if (productName == null) {
            extPath = "/user/sell/filter/user";
        }
        String apiPath = getRESTApiBaseUrl() + extPath;
        RestClient client = new RestClient(apiPath);
        if (productName != null) {
            client.addParam("product_name", productName);
        }
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.PurchaseProductDetail;
        return service;
    }

    /**
     * Sends a DELETE with the listing id appended to /user/sell/.
     */
    public static APIService deleteMyProduct(Context context, Long productId) {
        String extPath = "/user/sell/";
        String apiPath = getRESTApiBaseUrl() + extPath + productId;
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.DELETE);
        service.requestType = RequestType.EmptyResponse;
        return service;
    }

    /**
     * Params are added after the service is built; this works because the service keeps the same
     * client object until it runs. Null optional fields are omitted.
     */
    public static APIService registerUser(Context context, String name, String mobNo, String emailID, String address, String dl1No, String dl2No) {
        String apiPath = getRESTApiBaseUrl() + "/user/register";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.POST);
        client.addParam("name", name);
        client.addParam("phone", mobNo);
        if (emailID != null) {
            client.addParam("email", emailID);
        }
        if (address != null) {
            client.addParam("address", address);
        }
        if (dl1No != null) {
            client.addParam("dl1_no", dl1No);
        }
        if (dl2No != null) {
            client.addParam("dl2_no", dl2No);
        }

        service.requestType = RequestType.EmptyResponse;
        return service;
    }

    /**
     * The user id in the path comes from the active session, so a session must exist before this
     * is called.
     */
    public static APIService updateUser(Context context, String name, String address) {
        String apiPath = getRESTApiBaseUrl() + "/user/" + TVAuth.sharedInstance().getActiveSession().getSessionUser().getUserId() + "/self";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.PUT);
        client.addParam("name", name);
        if (address != null) {
            client.addParam("address", address);
        }

        service.requestType = RequestType.EmptyResponse;
        return service;
    }

    public static APIService getSellPurchaseConfig(Context context) {
        String apiPath = getRESTApiBaseUrl() + "/user/sell/purchase/config";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.GET);
        service.requestType = RequestType.EmptyResponse;
        return service;
    }

    /**
     * Posts the viewed listing's id to record one view.
     */
    public static APIService recordPurchaseProductView(Context context, long userSellId) {
        String apiPath = getRESTApiBaseUrl() + "/user/sp/count";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.POST);
        client.addParam("user_sell_purchase_id", userSellId + "");
        service.requestType = RequestType.EmptyResponse;
        return service;
    }

    /**
     * Posts a feedback subject and body.
     */
    public static APIService postEmail(Context context, String subject, String body) {
        String apiPath = getRESTApiBaseUrl() + "/user/feedback";
        RestClient client = new RestClient(apiPath);
        APIService service = new APIService(context, client, RestClient.RequestMethod.POST);
        client.addParam("subject", subject);
        client.addParam("msg_body", body);
        service.requestType = RequestType.EmptyResponse;
        return service;
    }

    private static String getStringEquivalentForBoolean(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * progress is a percentage computed in onProgressChange; fileSize is the last reported total.
     */
    public interface APIServiceProgressListener {
        public void onProgressUpdate(APIService service, float progress, int fileSize);
    }

    /**
     * On success, data is the object converted for the request type; on error, it is the raw
     * payload. This class always passes null metadata.
     */
    public interface APIServiceListener {
        public void onCompletion(APIService service, Object data, Error error, JSONObject metadata);
    }

    /**
     * Private, so only the factories here can set it; each value selects one conversion branch in
     * onCompletion.
     */
    private enum RequestType {
        EmptyResponse,
        User,
        Products,
        Distributers,
        Contacts,
        Companies,
        Message,
        Cities,
        PurchaseProducts,
        PurchaseProductDetail
    }
}
