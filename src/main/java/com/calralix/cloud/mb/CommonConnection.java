/*
 * Sends signed HTTP requests to the cloud backend and keeps the outcome for the caller to read
 * afterwards. A constructor fixes one of three modes. execute then dispatches to connect for a
 * JSON request, getFile for a binary download with progress, or postFile for a multipart upload.
 * Each mode builds a fresh client, adds headers through addHeader, and sends the request.
 * addHeader's HMAC-SHA256 signature comes from makeSignatureHashData and makeSignature. The mode
 * then optionally checks the response signature and records statusCode, result or resultData, and
 * exception. Callers read those through the getters once execute returns, and a finally block
 * shuts the client down.
 */
package com.calralix.cloud.mb;

import android.os.Build;
import android.os.StrictMode;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import com.calralix.cloud.mb.CommonConstant.ConnectType;

/*
 * Common connection Class. 
 */
class CommonConnection {
    
    private final static String TAG = "com.calralix.cloud.mb.CommonConnection";

    
    /**
     * Connect timeout and socket read timeout in milliseconds: 10 * 1000 gives ten seconds each,
     * set on every client the three request methods create.
     */
    private final static int CONNECTION_TIMEOUT = 10 * 1000; 
    private final static int SO_TIMEOUT = 10 * 1000;
    
    private final static String HEADER_CONTENT_TYPE_VALUE = "application/json";
    
    /**
     * Fixed pairs that makeSignatureHashData adds to the signed parameter list; the method value
     * matches the algorithm makeSignature uses.
     */
    private final static String SIGNATURE_VERSION_KEY = "SignatureVersion";
    private final static String SIGNATURE_VERSION_VALUE = "2";
    private final static String SIGNATURE_METHOD_KEY = "SignatureMethod";
    private final static String SIGNATURE_METHOD_VALUE = "HmacSHA256";
    
    static final String HEADER_ADMS_SESSION_TOKEN = "X-NCMB-Adms-Session-Token";
    static final String HEADER_APPS_SESSION_TOKEN = "X-NCMB-Apps-Session-Token";
    static final String HEADER_DEVS_SESSION_TOKEN = "X-NCMB-Devs-Session-Token";
    
    static final String HEADER_APPLICATION_KEY = "X-NCMB-Application-Key";
    static final String HEADER_TIMESTAMP = "X-NCMB-Timestamp";
    static final String HEADER_SIGNATURE = "X-NCMB-Signature";
    static final String HEADER_SDK_VERSION = "X-NCMB-SDK-Version";
    static final String HEADER_OS_VERSION = "X-NCMB-OS-Version";
    
    static final String HEADER_ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    static final String HEADER_CONTENT_TYPE = "Content-Type";
    
    /**
     * Header whose value checkResponseSignature compares with its own HMAC of the request's signed
     * data plus the response body.
     */
    static final String RESPONSE_HEADER_SIGNATURE = "X-NCMB-Response-Signature";
    
    /**
     * JSON text handed to NCMBException when the response signature header is missing or does not
     * match.
     */
    private final static String RESPONSE_SIGNATURE_ERROR_MESSAGE = "{\"code\":\"E100001\",\"error\":\"Authentication error by response signature incorrect.\"}";
    
    /**
     * Outcome fields filled by the request methods and read through the getters. exception stays
     * null unless a step failed, and result stays null when a signature check rejects the
     * response.
     */
    private int statusCode = 0;
    private String result = null;
    private NCMBException exception = null;
    private byte[] resultData = null;
    
    /**
     * Mode set by the chosen constructor; execute uses it to pick connect, getFile or postFile.
     */
    private static final int CONNECT_EVENT_NORMAL = 1;
    private static final int CONNECT_EVENT_FILE_GET = 2;
    private static final int CONNECT_EVENT_FILE_POST = 3;
    private int connectEvent = CONNECT_EVENT_NORMAL;
    
    /**
     * Request inputs; which ones are filled depends on the constructor. url must begin with
     * CommonConstant.DOMAIN_URL because makeSignatureHashData cuts that prefix off.
     */
    private String url = null;
    private ConnectType type = null;
    private String sessionToken = null;
    private String content = null;
    private String contentType = null;
    private JSONObject jsonContent = null;
    private byte[] postData = null;
    private ProgressCallback callback = null;
    
    /**
     * Kept as fields so cancel can abort the request, shutdown can release the client, and
     * makeSignatureHashData can read the timestamp header back.
     */
    private HttpClient httpClient = null;
    private HttpUriRequest httpRequest = null;
    
    private final static String DEBUG_URL = "https://www.google.co.jp/";
    private boolean isDebug = false;
    
    static{
        // StrictMode exists from API level 9, hence the version check. The permit-all thread
        // policy stops StrictMode from flagging the blocking network work done here, on the thread
        // that loads this class.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }
    
    /**
     * JSON request mode: type picks the HTTP verb, and content, when non-empty, becomes the UTF-8
     * body for POST and PUT only.
     */
    public CommonConnection(String url, ConnectType type, String sessionToken, String content){
        
        if(isDebug){
            this.url = DEBUG_URL;
        }else{
            this.url = url;
        }
        this.type = type;
        this.sessionToken = sessionToken;
        this.content = content;
        
        this.connectEvent = CONNECT_EVENT_NORMAL;
    }
    
    /**
     * Download mode; getFile forces the verb to GET and reports progress to callback only when the
     * server sends Content-Length.
     */
    public CommonConnection(String url, String sessionToken, ProgressCallback callback){
        
        this.url = url;
        this.sessionToken = sessionToken;
        this.callback = callback;
        this.connectEvent = CONNECT_EVENT_FILE_GET;
    }
    
    /**
     * Upload mode; postFile sends postData as a multipart file part, with contentType when given.
     * It forwards only the acl entry of jsonContent, so jsonContent must not be null.
     */
    public CommonConnection(String url, byte[] postData, String contentType, String sessionToken, JSONObject jsonContent, ProgressCallback callback){
        
        this.url = url;
        this.postData = postData;
        this.sessionToken = sessionToken;
        this.contentType = contentType;
        this.jsonContent = jsonContent;
        this.callback = callback;
        this.connectEvent = CONNECT_EVENT_FILE_POST;
    }
    
    /**
     * Runs the request for the constructor's mode; cacheKey is used only in the JSON mode, where a
     * successful body is saved under it.
     */
    void execute(String cacheKey){
        
        switch(connectEvent){
            case CONNECT_EVENT_NORMAL:
                connect(cacheKey);
                break;
            case CONNECT_EVENT_FILE_GET:
                getFile();
                break;
            case CONNECT_EVENT_FILE_POST:
                postFile();
                break;
        }
    }
    
    /**
     * Same as connect with no cache key, so nothing gets cached.
     */
    void connect(){
        
        connect(null);
    }
    
    /**
     * Sends the JSON request and fills the outcome fields; type must be non-null, since switching
     * on a null enum throws NullPointerException. Transport errors, unreadable bodies and failed
     * signature checks end early with exception set. Otherwise status 200 or 201 is success, and
     * any other status is parsed as a JSON error whose code, when present, goes into the
     * exception.
     */
    void connect(String cacheKey){
        
        boolean isResponseValidated = false;
        try{
            
            httpClient = new DefaultHttpClient();

            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
            
            switch (type) {
                case GET:
                    httpRequest = new HttpGet(url);
                    break;
                case POST:
                    httpRequest = new HttpPost(url);
                    break;
                case PUT:
                    httpRequest = new HttpPut(url);
                    break;
                case DELETE:
                    httpRequest = new HttpDelete(url);
                    break;
            }

            // In debug mode the request is sent without body and headers.
            if(!isDebug){
                // A null or empty content sends no entity, and GET and DELETE get no body even
                // when content is set.
                if (null != content && 0 < content.length()) {
                    try {
                        if (httpRequest instanceof HttpPost) {
                            ((HttpPost) httpRequest).setEntity(new StringEntity(content, "UTF-8"));
                        } else if(httpRequest instanceof HttpPut) {
                            ((HttpPut) httpRequest).setEntity(new StringEntity(content, "UTF-8"));
                        }
                    } catch (java.nio.charset.UnsupportedCharsetException exception) {
                        // UTF-8 is always supported, so this is not likely to occur
                        // Therefore the exception is ignored
                    }
                }
                // Headers are added after the verb is fixed, because the signature reads type and
                // url.
                addHeader();
            }

            HttpResponse response = null;
            try {
                response = httpClient.execute(httpRequest);
            } catch (ClientProtocolException e) {
                exception = new NCMBException(e);
                return;
            } catch (IOException e) {
                exception = new NCMBException(e);
                return;
            }
            
            this.statusCode = response.getStatusLine().getStatusCode();
            
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is buffered once, so the same text feeds both the signature check
                // and result.
                response.getEntity().writeTo(out);
                
                if(NCMB.responseValidationFlag){
                    // On a missing or mismatched signature, result stays null and
                    // checkResponseSignature has already set exception. An
                    // IllegalArgumentException from makeSignature is caught below.
                    isResponseValidated = checkResponseSignature(out.toString(), response.getFirstHeader(RESPONSE_HEADER_SIGNATURE));
                    if (!isResponseValidated){
                        return;
                    }
                }

                result = out.toString();
            } catch (IOException e) {
                exception = new NCMBException(e);
                return;
            } catch (IllegalArgumentException e){
                exception = new NCMBException(e);
                return;
            }
            
            NCMB.logD(TAG, result);
            
            if(isDebug){
                result = "{\"results\":[{\"objectId\":\"d9k32ja8Da\",\"createDate\":\"2013-04-16T10:24:41.214Z\",\"updateDate\":\"2013-04-16T10:24:41.214Z\"}]}";
            }
            
            switch (this.statusCode) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    // Only successful bodies are cached, under the caller's key.
                    if(null != cacheKey){
                        NCMB.saveToKeyValueCache(cacheKey, result);
                    }
                    return;
                default:
                    try {
                        // Error bodies are expected to be JSON; a non-JSON body ends up as a
                        // wrapped JSONException instead of the server's code.
                        JSONObject parser = new JSONObject(result);
                        String code = null;
                        if (parser.has("code")) {
                            code = parser.getString("code");
                            // May log the current user out when the server reports the sent token
                            // as invalid.
                            checkInvalidSessionToken(code);
                        }
                        exception = new NCMBException(code, result);
                        
                        return ;
                    } catch (JSONException e) {
                        exception = new NCMBException(e);
                        return;
                    }
            }
        }finally{
            // Runs on every return path, the early ones included, so the connection manager of
            // this call's client is always released.
            shutdown();
        }
    }
    
    void getFile(){
        
        try{
            // Set before addHeader because the first line of the signed data is the verb taken
            // from type.
            type = ConnectType.GET;
            
            httpClient = new DefaultHttpClient();

            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
            
            httpRequest = new HttpGet(url);
            addHeader();

            HttpResponse response = null;
            try {
                response = httpClient.execute(httpRequest);
            } catch (ClientProtocolException e) {
                exception = new NCMBException(e);
                return;
            } catch (IOException e) {
                exception = new NCMBException(e);
                return;
            }
            
            this.statusCode = response.getStatusLine().getStatusCode();
            
            switch(this.statusCode) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    try{
                        int contentLength = -1;
                        // Without a Content-Length header contentLength stays -1 and no progress
                        // is reported.
                        Header[] headers = response.getHeaders("Content-Length");
                        if(headers.length > 0){
                            contentLength = Integer.parseInt(headers[0].getValue());
                        }
                        
                        int totalReadSize = 0;
                        InputStream is = response.getEntity().getContent();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Reads in chunks of 1024 * 32 = 32768 bytes and calls the callback after
                        // each chunk.
                        byte[] data = new byte[1024*32];
                        int nRead = -1;
                        while((nRead = is.read(data, 0, data.length)) != -1){
                            out.write(data, 0, nRead);
                            
                            totalReadSize += nRead;
                            if(null != callback && contentLength != -1){
                                // Percentage read so far: 16384 of 65536 bytes gives round(0.25 *
                                // 100) = 25, and the final chunk gives 100 when the header equals
                                // the body size.
                                int progress = Math.round((((float) totalReadSize) / contentLength) * 100.0f);
                                callback.internalDone(Integer.valueOf(progress), null);
                            }
                        }
                        
                        if(NCMB.responseValidationFlag){
                            // The binary body is signed in hex form, so its bytes go through
                            // bin2hex for the comparison rather than being read as text.
                            boolean isResponseValidated = checkResponseSignature(
                                    bin2hex(out.toByteArray()),
                                    response.getFirstHeader(RESPONSE_HEADER_SIGNATURE));
                            if (!isResponseValidated){
                                return;
                            }
                        }
                        
                        this.resultData = out.toByteArray();
                        
                        out.flush();
                    } catch(IOException e){
                        exception = new NCMBException(e);
                    }
                    return;
                default:
                    // Error responses are buffered and checked as in connect, then parsed as JSON
                    // for the error code.
                    try {
                        try {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            response.getEntity().writeTo(out);
                            
                            if(NCMB.responseValidationFlag){
                                boolean isResponseValidated = checkResponseSignature(
                                        out.toString(),
                                        response.getFirstHeader(RESPONSE_HEADER_SIGNATURE));
                                if (!isResponseValidated){
                                    return;
                                }
                            }
                            
                            result = out.toString();
                        } catch (IOException e) {
                            exception = new NCMBException(e);
                            return;
                        }
                        
                        JSONObject parser = new JSONObject(result);
                        String code = null;
                        if (parser.has("code")) {
                            code = parser.getString("code");
                            checkInvalidSessionToken(code);
                        }

                        exception = new NCMBException(code, result);

                        return;
                    } catch (JSONException e) {
                        exception = new NCMBException(e);
                        return;
                    }
            }
        }finally{
            shutdown();
        }
    }
    
    void postFile(){
        
        boolean isResponseValidated = false;
        
        try{
            // POST is fixed here because makeSignatureHashData puts the verb into the signed data.
            type = ConnectType.POST;
            
            httpClient = new DefaultHttpClient();

            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
            
            httpRequest = new HttpPost(url);
            // The bytes go in a part named "file" with file name "file", and a content type is set
            // only when the caller supplied one.
            CountingMultipartEntity entity = new CountingMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, callback);
            if(null != contentType){
                entity.addPart("file", new ByteArrayBody(postData, contentType, "file"));
            }else{
                entity.addPart("file", new ByteArrayBody(postData, "file"));
            }
            
            // Only the acl key of jsonContent is copied into the form as a string part, and other
            // keys are not sent. A failure while adding it ends the call with exception set.
            Iterator<String> it = jsonContent.keys();
            
            while(it.hasNext()){
                String key = it.next();
                if(key.equals("acl")){
                    try {
                        entity.addPart(key, new StringBody(jsonContent.getString(key)));
                    } catch (UnsupportedEncodingException e) {
                        exception = new NCMBException(e);
                        return;
                    } catch (JSONException e) {
                        exception = new NCMBException(e);
                        return;
                    }
                }
            }
            ((HttpPost)httpRequest).setEntity(entity);

            // The entity's own content type carries the multipart boundary, so it replaces the
            // default JSON type in addHeader.
            addHeader(entity.getContentType().getValue());

            HttpResponse response = null;
            try {
                response = httpClient.execute(httpRequest);
            } catch (ClientProtocolException e) {
                exception = new NCMBException(e);
                return;
            } catch (IOException e) {
                exception = new NCMBException(e);
                return;
            }
            
            this.statusCode = response.getStatusLine().getStatusCode();
            
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                
                if(NCMB.responseValidationFlag){
                    isResponseValidated = checkResponseSignature(out.toString(), response.getFirstHeader(RESPONSE_HEADER_SIGNATURE));
                    if (!isResponseValidated){
                        return;
                    }
                }

                result = out.toString();
            } catch (IOException e) {
                exception = new NCMBException(e);
                return;
            } catch (IllegalArgumentException e){
                exception = new NCMBException(e);
                return;
            }
            
            NCMB.logD(TAG, result);
            
            // Upload success is 200 or 201, and unlike connect nothing is cached.
            switch (this.statusCode) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    return;
                default:
                    try {
                        JSONObject parser = new JSONObject(result);
                        String code = null;
                        if (parser.has("code")) {
                            code = parser.getString("code");
                            checkInvalidSessionToken(code);
                        }
                        exception = new NCMBException(code, result);
                        
                        return ;
                    } catch (JSONException e) {
                        exception = new NCMBException(e);
                        return;
                    }
            }
        }finally{
            shutdown();
        }
    }
    
    /**
     * Aborts the request built by the latest call; before any request exists it does nothing.
     */
    void cancel(){
        if(null != httpRequest){
            httpRequest.abort();
        }
    }
    
    /**
     * Releases the client's connection manager; each request method calls it from its finally
     * block.
     */
    void shutdown(){
        if(null != httpClient){
            httpClient.getConnectionManager().shutdown();
        }
    }
    
    int getStatusCode(){
        return statusCode;
    }
    
    String getResult(){
        return result;
    }
    
    NCMBException getException(){
        return exception;
    }
    
    byte[] getResultData(){
        return resultData;
    }
    
    private void addHeader(){
        addHeader(null);
    }
    
    /**
     * Adds the headers every request carries. The timestamp header must be in place before the
     * signature is computed, because makeSignatureHashData reads it back from httpRequest, so the
     * signed and sent values are the same string.
     */
    private void addHeader(String contentType){
        
        if (null != contentType){
            httpRequest.addHeader(HEADER_CONTENT_TYPE, contentType);
        }else{
            httpRequest.addHeader(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_VALUE);
        }
        httpRequest.addHeader(HEADER_APPLICATION_KEY, NCMB.applicationKey);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // UTC time with milliseconds. URLEncoder then turns each colon into %3A, and that encoded
        // form is both sent and signed.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleTimeZone tz = new SimpleTimeZone(0,"GMT");
        sdf.setTimeZone(tz);
        
        try {
            httpRequest.addHeader(HEADER_TIMESTAMP, URLEncoder.encode(sdf.format(timestamp), "UTF-8"));
            httpRequest.addHeader(HEADER_SIGNATURE, URLEncoder.encode(makeSignature(makeSignatureHashData(), NCMB.clientKey), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not likely to occur
            // Therefore the exception is ignored
        }
        httpRequest.addHeader(HEADER_ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        // The session token header is sent only for a non-empty token.
        if(null != this.sessionToken && 0 < this.sessionToken.length()){
            httpRequest.addHeader(HEADER_APPS_SESSION_TOKEN, sessionToken);
        }
        httpRequest.addHeader(HEADER_SDK_VERSION, "android-" + CommonConstant.SDK_VERSION);
        String osVersion = Build.VERSION.RELEASE;
        httpRequest.addHeader(HEADER_OS_VERSION, "android-" + osVersion);
    }
    
    /**
     * Builds the text to sign: the verb, the host and the path on three lines, then the query
     * pairs plus four fixed pairs, sorted and joined with &. For url DOMAIN_URL + "/a/b?limit=1",
     * the path line is "/a/b". The last line is
     * SignatureMethod=HmacSHA256&SignatureVersion=2&X-NCMB-Application-Key=<key>&X-NCMB-Timestamp=<ts>&limit=1,
     * because uppercase letters sort before lowercase.
     */
    private String makeSignatureHashData(){
        
        StringBuilder hashData = new StringBuilder();
        
        String query = url.substring(CommonConstant.DOMAIN_URL.length());
        String[] temp = query.split("\\?");
        
        String path = temp[0];
        String param = null;
        if (temp.length > 1) {
            param = temp[1];
        }
        
        List<String> paramList = new ArrayList<String>();
        if(null != param){
            for (String keyvalue : param.split("\\&")) {
                paramList.add(keyvalue);
            }
        }
        
        paramList.add(new StringBuilder().append(SIGNATURE_METHOD_KEY).append("=").append(SIGNATURE_METHOD_VALUE).toString());
        paramList.add(new StringBuilder().append(SIGNATURE_VERSION_KEY).append("=").append(SIGNATURE_VERSION_VALUE).toString());
        paramList.add(new StringBuilder().append(HEADER_APPLICATION_KEY).append("=").append(NCMB.applicationKey).toString());
        // Relies on addHeader having added the timestamp header; with no such header the [0]
        // lookup throws.
        paramList.add(new StringBuilder().append(HEADER_TIMESTAMP).append("=").append(httpRequest.getHeaders(HEADER_TIMESTAMP)[0].getValue()).toString());
        
        Collections.sort(paramList);
        hashData.append(type.toString()).append("\n");
        hashData.append(CommonConstant.DOMAIN).append("\n");
        hashData.append(path).append("\n");
        
        for (String keyvalue : paramList) {
            hashData.append(keyvalue).append("&");
        }
        // Drops the trailing &; there are always at least four pairs, so one is always there to
        // remove.
        hashData.delete(hashData.length() - 1, hashData.length());
        
        return hashData.toString();
    }
    
    /**
     * HMAC-SHA256 of data under key, both taken as UTF-8, returned as Base64.DEFAULT text, which
     * ends with a line feed. Any failure, such as a null key, becomes IllegalArgumentException.
     */
    private String makeSignature(String data, String key){
        try{
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            return Base64.encodeToString(rawHmac, Base64.DEFAULT);
        }catch(Exception e){
            throw new IllegalArgumentException("signature");
        }
    }

    /**
     * Lowercase hex with two digits per byte: 0x0A becomes "0a", and the byte -1 becomes "ff"
     * through the & 0xff mask. An empty array gives an empty string.
     */
    String bin2hex(byte[] data) {

        StringBuffer sb = new StringBuffer();

        for (final byte b : data) {
            String s = Integer.toHexString(b & 0xff);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Compares the server's signature header with an HMAC of this request's signed data, followed
     * by a line feed and the body when the body is non-empty. Returns false and sets exception
     * when the header is absent or the values differ.
     */
    boolean checkResponseSignature(String responseData, Header responseHeader){
        
        final String responseSignature;
        
        if (null == responseHeader){
            this.exception = new NCMBException("E100001", RESPONSE_SIGNATURE_ERROR_MESSAGE);
            return false;
        }else{
            responseSignature = responseHeader.getValue();
        }

        StringBuffer sb = new StringBuffer(makeSignatureHashData());

        if ((null != responseData) && (0 < responseData.length())){
            sb.append("\n");
            sb.append(responseData);
        }
        // A 32-byte HMAC encodes to 44 Base64 characters plus the line feed, so dropping the last
        // character leaves the 44 to compare.
        String calcResponseSignatureWithLF = makeSignature(sb.toString(), NCMB.clientKey);
        
        // Delete the line feed code
        final String calcResponseSignature = calcResponseSignatureWithLF.substring(0, calcResponseSignatureWithLF.length() - 1);
        
        if (!(null != calcResponseSignature && calcResponseSignature.equals(responseSignature))){
            this.exception = new NCMBException("E100001", RESPONSE_SIGNATURE_ERROR_MESSAGE);
            return false;
        }
        
        return true;
    }
    
    /**
     * Treats code E401001 as an invalid session only when the token sent equals the current user's
     * token, and then clears the local user data. Any other code or token leaves state unchanged.
     */
    private void checkInvalidSessionToken(String code) {
        if ("E401001".equals(code)
                && null != sessionToken 
                && sessionToken.equals(NCMBUser.getCurrentSessionToken())) {
            
            NCMBUser.logOutEvent();
            NCMB.logW(TAG, "currentUser is found. delete local data.");
        }
    }
}
