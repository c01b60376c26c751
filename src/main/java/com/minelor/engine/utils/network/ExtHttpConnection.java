/*
 * Runs HTTP requests for Lua scripts and hands each result back through native JNI callbacks that
 * are queued onto the game's GL thread. A caller builds one instance per URL, sets the mode,
 * timeout, headers, method, format, local path, body and callback flags, then calls start, which
 * connects and reads on a new thread. Normal and unencrypted modes collect the response in memory
 * and send it on as JSON, text or binary; download mode streams it into a file. A restartable
 * timer disconnects the request when it stalls, and the volatile flags isTimeout, isFinished and
 * isCanceled are shared by the caller's thread, the request thread and the timer thread. Static
 * helpers hold the shared cookie manager, set up and release the JNI side, and upload a file as
 * Base64 inside a JSON object.
 */
package com.minelor.engine.utils.network;

import android.util.Base64;
import android.util.Log;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.system.DebugUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Each instance serves a single request: mConnection is opened in the constructor and isFinished
 * is never reset, so a new object is needed for every call.
 */
public class ExtHttpConnection {
    private static final String TAG = "ExtHttpConnection";
	//控制打印输出开关
	private static final boolean DEBUG_CONNECTION_DATA				= true;				//打印连接传输数据
	private static final boolean DEBUG_CONNECTION_STATE				= true;				//打印连接的状态
	private static final boolean DEBUG_INIT_INFO					= true;				//打印请求的采集信息
	private static final boolean DEBUG_NET_INFO						= true;				//打印联网信息
	/**
	 * DEBUG_JNI only widens the error log in callLuaErrorCallback so that it also covers
	 * connections that were canceled on purpose.
	 */
	private static final boolean DEBUG_JNI							= false;			//打印JNI的回调信息
	
	//超时设置
	public static int TIME_OUT = 30000;  //   30000 ms = 30 s 为服务器的超时设置
    /**
     * While this is zero, setTimeOut uses the caller's value in download mode as well; a nonzero
     * value would replace it with a fixed number of milliseconds.
     */
    private static final int DOWNLOAD_TIMEOUT						= 0;
	
	//normal
	public static native void UploadCallBackJNI(String response);
    //release jni in current ext http connection thread
    private native static void releaseJNI();

	/**
	 * The jniCallLua* methods are only invoked inside Runnables queued by the callLua* helpers
	 * below, while jniLuaLError is called directly from the constructor on the caller's thread.
	 */
	public native void jniLuaLError(String errmsg);
	public native void jniCallLuaJsonCallback(int httpErrorCode, String json);
	public native void jniCallLuaTextCallback(int httpErrorCode, String text);
	public native void jniCallLuaBinaryCallback(int httpErrorCode, byte[] data);
	public native void jniCallLuaProgressCallback(float progressPercent, byte[] data);
	public native void jniCallLuaErrorCallback(int httpErrorCode, String errorMsg);
    public native void jniCallLuaDownloadCallback(int httpErrorCode, String localPath);
    public native void jniCallLuaAuthCallback();

    /**
     * Shared by every connection; init creates it and purge sets it to null, so connections can
     * only be built between those two calls.
     */
    private static MyCookieManager cookieManager;
	//基本属性
	private String connectionName									= "";
	/**
	 * Both flags are volatile because the caller, the request thread and the timer thread read and
	 * write them; isFinished is set by cancelTimeOut(true) and stops a pending timer task from
	 * acting.
	 */
	private volatile boolean isCanceled								= false;
	private volatile boolean isFinished								= false;
    private RequestMode requestMode									= RequestMode.EXT_HTTP_MODE_NORMAL;
    /**
     * While it stays EXT_HTTP_UNKNOWN, the format is derived from the response Content-Type header
     * in dealNormalModeConnection.
     */
    private RequestFormat requestFormat								= RequestFormat.EXT_HTTP_UNKNOWN;
    /**
     * Written on the request thread once the headers arrive, and read later by the callback
     * Runnables on the GL thread.
     */
    private int statusCode 											= 0;
	private HttpURLConnection mConnection;																				//链接
    private boolean hasAuthCallBack									= false;				//if it has been set the auth callback
    private boolean hasProgressCallBack								= false;				//if it has been set the progress callback
    /**
     * hasCommonCallBack gates every result, download and error callback, so when it is false the
     * request still runs but Lua hears nothing except progress.
     */
    private boolean hasCommonCallBack								= false;				//if it has been set the common callback
    /**
     * An empty body means start writes nothing to the output stream.
     */
    private String body 											= "";
    private String localPath;

	//超时属性(目前先根据各个模块进行设置超时时间)
    private int timeoutMillisecs									= 0;
    private Timer timeoutTimer										= null;					//超时的定时器
    private TimerTask timeoutTask 									= null;					//超时执行的任务
    /**
     * Only the timer task sets this, and nothing clears it, so once it is true the read loops stop
     * and the success callbacks are skipped.
     */
    private volatile boolean isTimeout 								= false;				//超时
    
    
    /* 初始化系统请求相关信息 */
    public static void init() {
        // Must run before any constructor, because the constructor calls cookieManager.setCookies
        // on this instance.
        cookieManager = new MyCookieManager();
    	initJNI();
    }
    
    public ExtHttpConnection(String url, String name){
        url = formatUrl(url);
        try {
            // openConnection does not connect yet, so the setters below can still change the
            // request until start calls connect.
            mConnection		                            = (HttpURLConnection)(new URL(url)).openConnection();
            mConnection.setUseCaches(false);					//缓存设为false
            // Cookies from the shared manager are attached here, at construction time.
            cookieManager.setCookies(mConnection);
            connectionName								= name;
            if (DEBUG_INIT_INFO) {
            	DebugUtil.LogInfo(TAG, String.format("Init Connection with URL: %s, Name: %s", url, name));
            }
        } catch (MalformedURLException e) {
            DebugUtil.LogException(TAG, e);
            jniLuaLError(e.getMessage());
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            jniLuaLError(e.getMessage());
        }
    	
    }
    
    /* 公用接口调用 */
    //格式化url路径
    public static String formatUrl(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("market://")) {
            url = String.format("http://%s", url);
        }
    	return url;
    }
    
    public static void openURL(String url) {
    	CommonUtils.openURL(url);
    }
    
    /* lua接口调用 */
    //设置链接模式
    public void setRequestMode(int mode){
    	// Set the mode before calling setTimeOut, because setTimeOut branches on the current mode.
    	requestMode													= RequestMode.valueOf(mode);
    	if (DEBUG_INIT_INFO) {
        	DebugUtil.LogInfo(TAG, "Connection Set Mode: " + requestMode.name());
    	}
    }
    
    //设置链接的超时值(秒)
    public void setTimeOut(double timeout){
       // Seconds become milliseconds with the fraction cut off, e.g. 2.5 gives 2500 and 0.0004
       // gives 0, which disables the timer; modes not listed keep the previous value.
       switch (requestMode) {
       	case EXT_HTTP_MODE_NORMAL:
       	case EXT_HTTP_MODE_NOT_ENCRYPT:
       		timeoutMillisecs 									= (int) (timeout * 1000);
       		break;
       	case EXT_HTTP_MODE_DOWNLOAD:
            if (DOWNLOAD_TIMEOUT == 0) {
                timeoutMillisecs                                = (int) (timeout * 1000);
            } else {
                timeoutMillisecs                                = DOWNLOAD_TIMEOUT;
            }
       		break;
		default:
			break;
       }
		DebugUtil.LogInfo(TAG, "Connection Set timeout: " + timeout);
    }

    //设置Header的值<filed,value>
    public void setHeaderValue(String field, String value){
        if (DEBUG_INIT_INFO) {
            DebugUtil.LogInfo(TAG, String.format("Connection Set Header: %s, Value: %s", field, value));
        }
        // Must be called before start, since HttpURLConnection rejects request property changes
        // once it is connected.
        mConnection.setRequestProperty(field, value);    	
    }
    
    //设置请求方式
    public void setRequestMethod(String method){
        try {
            // The method is uppercased, so "post" becomes "POST"; if it is rejected, the stack
            // trace is printed and the previous method stays, which is GET by default.
            mConnection.setRequestMethod(method.toUpperCase());
            if (DEBUG_INIT_INFO) {
                DebugUtil.LogInfo(TAG, "Connection set method: " + method.toUpperCase());
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
	}

    //设置响应格式，由lua定义
    public void setRequsetFormat(int format){
    	// An explicit format here skips the Content-Type check after the response arrives.
    	requestFormat												= RequestFormat.valueOf(format);
    	if (DEBUG_INIT_INFO) {
        	DebugUtil.LogInfo(TAG, "Connection Set Format: " + requestFormat.name());
    	}
	}

    //设置下载的文件本地存储路径，只有EXT_HTTP_MODE_DOWNLOAD模式下才有效
    public void setLocalPath(String path){
    	// Read only by dealDownloadModeConnection and by the download callback, which passes it
    	// back to Lua.
    	localPath													= path;
    	if (DEBUG_INIT_INFO) {
        	DebugUtil.LogInfo(TAG, "Connection Set LocalPath: " + localPath);
    	}
    }

    public void setRequestBody(String body){
        // The body is kept only for POST, so setRequestMethod must be called first; for any other
        // method it is dropped without notice.
        if(mConnection.getRequestMethod().equals("POST")){
            mConnection.setDoOutput(true);
            // Fixed-length streaming declares the length up front from the byte count, e.g. "abc"
            // gives 3.
            mConnection.setFixedLengthStreamingMode(body.getBytes().length);
            this.body                                               = body;
        	if (DEBUG_CONNECTION_DATA) {

                DebugUtil.LogInfo(TAG, String.format("Connection set body: %s, length: %d", body, body.getBytes().length));
                
        	}
        }
    }

    //取消链接(不阻塞)
    public void cancle(){
    	// Disconnecting from the caller's thread makes a blocked read on the request thread throw,
    	// so the error path there runs; isCanceled is set afterwards, and within this class it
    	// only affects logging in callLuaErrorCallback.
    	mConnection.disconnect();
    	if (DEBUG_CONNECTION_STATE) {
            DebugUtil.LogWarn(TAG, String.format("Canceling connection: Method: %s, URL: %s", mConnection.getRequestMethod(), mConnection.getURL().toExternalForm()));
    	}
        isCanceled                                                  = true;
    }
    
    //判断是否取消链接(主动取消)
    public boolean isCanceled(){
    	return isCanceled;
    }
    
    public boolean isFinished(){
        return isFinished;
    }
    
    public void setHasAuthCallBack(boolean hasCallBack) {
    	hasAuthCallBack												= hasCallBack;
    }
    
    public void setHasProgressCallBack(boolean hasCallBack) {
    	hasProgressCallBack											= hasCallBack;
    }
    
    public void setHasCommonCallBack(boolean hasCallBack) {
    	hasCommonCallBack											= hasCallBack;
    }
    
    //启动链接
    public void start(){
    	if (DEBUG_CONNECTION_STATE) {
        	DebugUtil.LogDebug(TAG, "Start to connnect " + connectionName);
    	}
        // The first timer is armed before the thread starts, so it covers both connecting and
        // uploading.
        startTimeoutTimer();
    	new Thread(connectionName) {
            public void run() {
                try {
                    //连接
                    mConnection.connect();

                    //如果是Http  send data
                    if (mConnection.getDoOutput() && body.length() > 0) {
                        DebugUtil.LogDebug(TAG, String.format("Connection Need Upload Data String: %s", body));
                      //Write
                        BufferedWriter out = new BufferedWriter( new OutputStreamWriter(mConnection.getOutputStream(), "UTF-8"));
                        out.write(body);
                        out.close();
                    }

                    // After the upload the timer is re-armed, unless it has already fired, so the
                    // response phase gets a fresh window.
                    long curtime = System.currentTimeMillis();
                    if (!isTimeout) {
                        startTimeoutTimer();
                    }
                    //正常情况
                    int contentLength 								= mConnection.getContentLength();
                    // Blocks until the status line and headers arrive.
                    statusCode 										= mConnection.getResponseCode();

                    //Cookie调用
                    if (mConnection.getHeaderField("Set-Cookie") != null) {
                        cookieManager.storeCookies(mConnection);
                    }
                    
                	if (DEBUG_CONNECTION_DATA) {
	                	DebugUtil.LogWarn(TAG, "Connection get Content-Lenght: " + contentLength);
	                	DebugUtil.LogInfo(TAG, "Connection get Content-Type: " + mConnection.getContentType());
	                	DebugUtil.LogInfo(TAG, "Connection get Respond-Code: " + statusCode);
                	}
                    // getInputStream throws for error statuses of 400 and above, so those go to
                    // the catch block; statusCode is already set by then and reaches Lua through
                    // the error callback.
                    InputStream in                                  = mConnection.getInputStream();
                    if(in == null) {
                        throw new RuntimeException("Connection Content Null");
                    } else {
                        String contentEncoding                      = mConnection.getContentEncoding();
                        // The check ignores case, so a Content-Encoding of "GZIP" or "x-gzip" is
                        // also unpacked.
                        if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
                        	in = new GZIPInputStream(in);
                        }else {
                            DebugUtil.LogWarn(TAG, "Connection Content Not Gzipped");
                        }
                        in											= new BufferedInputStream(in);
                        // If the headers took more than 3 s after the last arm, the timer is armed
                        // again before the body is read.
                        if (System.currentTimeMillis() - curtime > 3000 && !isTimeout) {
                            startTimeoutTimer();
                        }
                        switch (requestMode) {
                            case EXT_HTTP_MODE_NORMAL:
                            case EXT_HTTP_MODE_NOT_ENCRYPT:
                                dealNormalModeConnection(contentLength, in);
                                break;
                            case EXT_HTTP_MODE_DOWNLOAD:
                                dealDownloadModeConnection(contentLength, in);
                                break;
                            default:
                                DebugUtil.LogWarn(TAG, "error error");
                                break;
                        }
                    }
                	
                }catch(Exception e) {
                    // When the timer has fired, its task has already disconnected and reported the
                    // error, so a second error callback is skipped; otherwise cancelTimeOut(true)
                    // marks the request finished so the timer cannot fire later.
                    if (!isTimeout) {
                        cancelTimeOut(true);
                    	if (hasCommonCallBack) {
                            callLuaErrorCallback(e.getMessage());
                    	}
                    }
                	DebugUtil.LogException(TAG, e);
                }
            }

        }.start();
    }
     
    //NORMAL/NO_ENCRYPT模式处理网络回调
    private void dealNormalModeConnection(int contentLength, InputStream in) throws IOException {
        // Collects the whole response in memory before it is decoded and passed on.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        long curtime = System.currentTimeMillis();
        // The timer is re-armed at most once per 4 s of arriving data, so with a 30 s timeout and
        // a chunk every second it never fires, while 30 s with no data at all does trigger it.
        for(int len; (len = in.read(buffer)) != -1;) {
            // On timeout the rest of the data is dropped; the timer task has already reported the
            // error.
            if (isTimeout) {
                break;
            }
            long ct = System.currentTimeMillis();
            if (len > 0 && ct - curtime > 4000) {
                startTimeoutTimer();
                curtime = ct;
            }
            byteStream.write(buffer, 0, len);
            if (hasProgressCallBack) {
            	// Each progress callback gets a fresh copy of all bytes received so far, not just
            	// the latest chunk.
            	callLuaProgressCallback(byteStream.toByteArray(), contentLength);
            }
        }

		if (DEBUG_CONNECTION_DATA) {
			DebugUtil.LogInfo(TAG, "Connection Get Original Data: \n" + byteStream.toString());
		}

        // Results are sent only if no timeout happened, and cancelTimeOut(true) runs first so the
        // timer cannot fire while they are being handled.
        if (!isTimeout) {
            cancelTimeOut(true);
            if (hasCommonCallBack) {
                if (requestFormat.equals(RequestFormat.EXT_HTTP_UNKNOWN)) {
                    getRequestFormat(mConnection.getHeaderField("Content-Type"));
                }
                dealWithContent(byteStream.toByteArray());
            }
        }
        // The streams are closed here only when the method returns normally.
        byteStream.close();
        in.close();
    }

    //DOWNLOAD模式处理网络回调
    private void dealDownloadModeConnection(int contentLength, InputStream in) throws IOException {
        // Missing parent folders are created; an existing file is overwritten, because
        // FileOutputStream truncates it when opened.
        File outPutFile = new File(localPath);
        File parentFile = outPutFile.getParentFile();
        if (!parentFile.exists()) {
        	parentFile.mkdirs();
        }
        if (!outPutFile.exists()) {
        	outPutFile.createNewFile();
        }
        BufferedOutputStream outPutStream = new BufferedOutputStream(new FileOutputStream(outPutFile));
        // Reads in 10 KB chunks, and each chunk goes straight to the file instead of staying in
        // memory.
        byte[] buffer = new byte[1024 * 10];
        int bufferedDataLength = 0;
        long curtime = System.currentTimeMillis();
        // The file is closed even when a read fails midway.
        try {
            for(int len; (len = in.read(buffer)) != -1;) {
                if (isTimeout) {
                    break;
                }
                long ct = System.currentTimeMillis();
                if (len > 0 && ct - curtime > 4000) {
                    startTimeoutTimer();
                    curtime = ct;
                }
                // Running byte count, used only for the progress percent.
                bufferedDataLength += len;
            	outPutStream.write(buffer, 0, len);
            	if (hasProgressCallBack) {
            		callLuaProgressCallback(bufferedDataLength, contentLength);
            	}
            }
        } finally {
            outPutStream.close();
        }
        in.close();
        if (DEBUG_CONNECTION_DATA) {
        	DebugUtil.LogInfo(TAG, String.format("Connection download file finished, file: %s", localPath));
        }
        // isTimeout is checked twice because the timer thread can set it between the first check
        // and cancelTimeOut; once isFinished is true the task no longer acts.
        if (!isTimeout) {
            cancelTimeOut(true);
            if (hasCommonCallBack && !isTimeout) {
            	callLuaDownloadCallback();
            }
        }
    }


    /** 超时设置 */
 		//启动超时检查定时器(超时后，会将isTimeout设置为true)
 	private void startTimeoutTimer() {
        if (timeoutMillisecs > 0) {
            // The previous timer is disposed of without marking the request finished, so each arm
            // replaces the old timer instead of adding another.
            cancelTimeOut(false);
            if (DEBUG_CONNECTION_STATE) {
                DebugUtil.LogInfo(TAG, String.format("%s Start Connection Timout Timer, for milliseconds: %d", connectionName, timeoutMillisecs));
            }
            try {
                // A new daemon Timer thread is created for each arm, so it does not keep the
                // process alive.
                timeoutTimer = new Timer(connectionName + "_timeroutTimer", true);
                timeoutTask = new TimerTask() {
                    public void run() {
                        // Checking isFinished keeps a request that completed just before the timer
                        // fired from being disconnected and reported as failed.
                        if (!isFinished) {
                            //timeout被设置
                            isTimeout = true;
                            DebugUtil.LogErr(TAG, String.format("Connection Timout for milliseconds: %d, disconnect connection", timeoutMillisecs));
                            // Disconnecting makes the blocked read throw on the request thread,
                            // and the catch there sees isTimeout and stays quiet.
                            mConnection.disconnect();
                            if (hasCommonCallBack) {
                                callLuaErrorCallback("Connection Timout");
                            }
                        }
                    }
                };
                timeoutTimer.schedule(timeoutTask, timeoutMillisecs);
            } catch (Exception e) {
            }
        }
 	}
     
 	//取消超时定时器
 	private void cancelTimeOut(boolean setfinish) {
        // Only the end of a request passes true, and isFinished is never cleared again.
        if (setfinish) {
            isFinished = true;
        }
        DebugUtil.LogInfo(TAG, "Cancel TimeOut Timer " + connectionName);
        if (timeoutTask != null) {
        	timeoutTask.cancel();
        	timeoutTask									= null;
        }
        if (timeoutTimer != null) {
        	timeoutTimer.cancel();
        	// purge drops the canceled tasks from the timer's queue.
        	timeoutTimer.purge();
        	timeoutTimer								= null;
        }
 	}


	/** 格式设置 */
    //获取返回数据格式(contentType HEADER)
    private void getRequestFormat(String contentType) {
        // Matching is by prefix. XML, a missing header and any unlisted type are treated as text,
        // so "application/json; charset=utf-8" maps to JSON.
        if (contentType == null || contentType.startsWith("application/xml") || contentType.startsWith("text/xml")) {
        	requestFormat											= RequestFormat.EXT_HTTP_TEXT;
        } else if (contentType.startsWith("application/json") || contentType.startsWith("text/json")
                || contentType.startsWith("application/javascript") || contentType.startsWith("text/javascript")) {
        	requestFormat											= RequestFormat.EXT_HTTP_JSON;
        } else if (contentType.startsWith("image/") || contentType.startsWith("audio/") || contentType.startsWith("application/octet-stream")) {
        	requestFormat											= RequestFormat.EXT_HTTP_BINARY;
        } else {
        	requestFormat											= RequestFormat.EXT_HTTP_TEXT;
        }
    }
    
    //处理返回数据
    private void dealWithContent(byte[] contentData) {
        // An empty body sends no callback at all, so Lua gets neither a result nor an error for
        // it.
        if (contentData.length == 0) {
            DebugUtil.LogInfo(TAG, "Connection Get Null Content");
        } else {
            switch (requestFormat) {
                case EXT_HTTP_JSON: {
                        String decryptString = "";
                        try {
                            // In unencrypted mode the bytes are only decoded as UTF-8; in every
                            // other mode they go through NetUtils AES decryption, and a failure
                            // leaves the string empty.
                            if (requestMode == RequestMode.EXT_HTTP_MODE_NOT_ENCRYPT) {	//不解密
                                decryptString = new String(contentData, "UTF-8");
                            } else {													//需要解密
                                decryptString = NetUtils.aesDefaultDecrypt(contentData);
                            }
                        } catch (Exception e) {
                            DebugUtil.LogException(TAG, e);
                        }
                        DebugUtil.LogInfo(TAG, "Connection Get JSON: " + decryptString);
                        // An empty string, from failed decryption or an empty decoded body, is
                        // reported as an error instead of JSON.
                        if (decryptString.length() == 0) {
                            callLuaErrorCallback("Connection get null json, maybe AES Decryption Error");
                        } else {
                            callLuaJsonCallback(decryptString);
                        }
                    }
                    break;
                case EXT_HTTP_TEXT: {
                    String contentString = "";
                    try {
                        contentString = new String(contentData, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        DebugUtil.LogWarn(TAG, "UTF-8 encoding is not supported, will use ISO-Latin-1 or ASCII");
                        contentString = new String(contentData);
                    }
                    DebugUtil.LogInfo(TAG, "Connection Get Text: \n" + contentString);
                    callLuaTextCallback(contentString);
                }
                    break;
                case EXT_HTTP_BINARY:
                    callLuaBinaryCallback(contentData);
                    break;
                // Any format other than the three handled above is reported to Lua as an error.
                default:
                    callLuaErrorCallback("Error format");
                    break;
            }
        }
    }
	
	/** 调用JNI方法 */
	//验证回调（lua）
	private void callLuaAuthCallback() {
		Runnable tmp = new Runnable() {
            @Override
            public void run() {
            	jniCallLuaAuthCallback();
            }
		};
		// The Runnable is queued on each of uGLThread and mGLView that is non-null; with no
		// activity the callback is dropped.
		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
		}
	}

	//进度回调（dataType == EXT_HTTP_MODE_NORMAL）
	private void callLuaProgressCallback(final byte[] bufferData, int contentLength) {
        float percent = 0;
        if (contentLength > 0) {
            //说明总长度已经获取到，否则是不可能计算百分比的
            percent = (float)((bufferData.length*100L)/contentLength);
        }
        DebugUtil.LogInfo(TAG, String.format("callLuaProgressCallback, progressPercent: %f", percent));
        final float progressPercent = percent;
		Runnable tmp = new Runnable() {
            @Override
            public void run() {
            	// bufferData comes from toByteArray, a separate copy, so later writes to the
            	// stream do not change what Lua receives.
            	jniCallLuaProgressCallback(progressPercent, bufferData);
            }
		};
		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
		}
	}

    //进度回调（dataType == EXT_HTTP_MODE_DOWNLOAD）
    private void callLuaProgressCallback(final int bufferedDataLength, int contentLength) {
        float percent = 0;
        if (contentLength > 0) {
            //说明总长度已经获取到，否则是不可能计算百分比的
            percent = (float)((bufferedDataLength*100L)/contentLength);
        }
        DebugUtil.LogInfo(TAG, String.format("callLuaProgressCallback, progressPercent: %f", percent));
        final float progressPercent = percent;
        Runnable tmp = new Runnable() {
            @Override
            public void run() {
                // Download progress sends an empty array instead of data, because the bytes go to
                // the file.
                jniCallLuaProgressCallback(progressPercent, new byte[0]);
            }
        };
        if (GameActivity.gameActivity != null) {
            if (GameActivity.gameActivity.uGLThread != null) {
                GameActivity.gameActivity.uGLThread.queueEvent(tmp);
            }
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
        }
    }
	
	//Json回调（lua）
	private void callLuaJsonCallback(final String json) {
		Runnable tmp = new Runnable() {
            @Override
            public void run() {
                // statusCode is read when the Runnable runs on the GL thread; it was set once
                // before the body was read, so it matches this response.
                jniCallLuaJsonCallback(statusCode, json);
            }
		};
		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
		}
	}
	
	//Text回调（lua）
	private void callLuaTextCallback(final String text) {
		Runnable tmp = new Runnable() {
            @Override
            public void run() {
                jniCallLuaTextCallback(statusCode, text);
            }
		};
		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
		}
	}
	
	//Binary回调（lua）
	private void callLuaBinaryCallback(final byte[] contentData) {
		Runnable tmp = new Runnable() {
            @Override
            public void run() {
                jniCallLuaBinaryCallback(statusCode, contentData);
            }
		};
		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
		}
	}
	
	//下载回调（lua）
	private void callLuaDownloadCallback() {
		Runnable tmp = new Runnable() {
            @Override
            public void run() {
                jniCallLuaDownloadCallback(statusCode, localPath);
            }
		};
		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
		}
	}
	
	//失败回调（lua）
	private void callLuaErrorCallback(final String errorMsg) {
		// The log line is skipped for requests canceled on purpose, but Lua is notified either
		// way.
		if (DEBUG_JNI || !this.isCanceled) {
        	DebugUtil.LogErr(TAG, "Connection failed without initiative cancellation, errorMsg: " + errorMsg);
		}
		Runnable tmp = new Runnable() {
            @Override
            public void run() {
                jniCallLuaErrorCallback(statusCode, errorMsg);
            }
		};
		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
		}
	}

    /**
     * Releases the native side on the GL thread and drops the cookie manager, so init must run
     * again before any new connection is built.
     */
    public static void purge() {
        Runnable tmp = new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        };
        if (GameActivity.gameActivity != null) {
            if (GameActivity.gameActivity.uGLThread != null) {
                GameActivity.gameActivity.uGLThread.queueEvent(tmp);
            }
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
        }
        cookieManager = null;
    }

	private static native void initJNI();

    /**
     * The file is checked both before the thread starts and on the thread; if it is missing,
     * nothing is sent and no callback runs.
     */
    public static void uploadFile(final String filepath, final String requesturl, final String method){
        File sourceFile = new File(filepath);
        if(sourceFile.exists()){
            new Thread() {
                public void run() {
                    File threadFile = new File(filepath);
                    if(threadFile.exists()) {
                        uploadFileF(threadFile, requesturl, method);
                    }
                }
            }.start();
        }
    }

    /**
     * Passes the upload response text to the native side on the GL thread, using the same queuing
     * as the request callbacks.
     */
    public static void  UploadCallBack(final String response){
        Runnable tmp = new Runnable() {
            @Override
            public void run() {
                DebugUtil.LogDebug(TAG, "phy UploadCallBackJNI response: " + response);
                UploadCallBackJNI(response);
            }
        };
        if (GameActivity.gameActivity != null) {
            if (GameActivity.gameActivity.uGLThread != null) {
                GameActivity.gameActivity.uGLThread.queueEvent(tmp);
            }
            if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(tmp);
            }
        }
    }
    /**
     * Sends the file as {"content": base64} and returns true only for 200 or 201; the response
     * text is passed to Lua through UploadCallBack.
     */
    public static boolean uploadFileF(File file, String requesturl, String method) {
        try {

            URL url = new URL(requesturl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setDoInput(true); // 允许输入流
            conn.setDoOutput(true); // 允许输出流
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod(method.toUpperCase()); // 请求方式
            if (file != null) {
                /** * 当文件不为空，把文件包装并且上传 */
                OutputStream outputStream = conn.getOutputStream();
                DataOutputStream dos = new DataOutputStream(outputStream);
                InputStream is = new FileInputStream(file);
                // available() is used as the file size and one read fills the buffer; only the len
                // bytes actually read are encoded.
                byte[] bytes = new byte[is.available()];
                int len = is.read(bytes);
                // Closed before the upload, so a failed transfer cannot leave the file open.
                is.close();
                // The result goes out as the "content" field of a JSON object.
                String base64 = Base64.encodeToString(bytes, 0, len, Base64.DEFAULT);
                JSONObject outputJson = new JSONObject();
                outputJson.put("content", base64);
                String outString = outputJson.toString();
                // writeBytes sends the low byte of each char, which keeps the ASCII JSON text
                // intact; the line breaks that Base64.DEFAULT adds every 76 characters appear as
                // escaped \n in the JSON.
                dos.writeBytes(outString);
                dos.flush();
                dos.close();
                // 获取响应码 200=成功
                // 当响应成功，获取响应的流
                InputStream inputStream = conn.getInputStream();
                DataInputStream input = new DataInputStream(inputStream);
                String line;
                String result = "";
                // readLine strips line endings, so a multi-line reply is joined with no
                // separators.
                while ((line = input.readLine()) != null) {
                    result = result + line;
                }

                int res = conn.getResponseCode();
                Log.e("TEST", "mjg response code:" + result);
                InputStream error = conn.getErrorStream();
                if(error != null){
                    Log.e("TEST", "error: " + error.toString());
                }
                //callback
                UploadCallBack(result);
                // Any status that gets this far triggers the callback, but only 200 and 201 count
                // as success in the return value.
                if (res == HttpURLConnection.HTTP_OK || res == HttpURLConnection.HTTP_CREATED) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An error status or a failed transfer still ends the upload for Lua, with no reply.
            UploadCallBack("");
        }
        // Reached on failure, and also when file is null, in which case no callback is made.
        return false;
    }

}
