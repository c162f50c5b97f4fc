package com.miverel.neoprotect.database;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * DatabaseResultReceiver is a class in charge of receiving the result
 * of {@link android.app.IntentService} before to transmit this result
 * in an implementation of {@link ResultReceiverCallBack} interface.
 * <p></p>
 * It contains 2 String constants:
 * <ul>
 *     <li>{@link #PARAM_RESULT} is used to identify the result to send</li>
 *     <li>{@link #PARAM_EXCEPTION} is used to identify the exception to send</li>
 * </ul>
 * It contains 2 integer constants:
 * <ul>
 *     <li>{@link #RESULT_OK} is used to notify the job is done</li>
 *     <li>{@link #RESULT_ERROR} is used to notify an error occurs</li>
 * </ul>
 * <p></p>
 * {@link #resultReceiverCallBack} is used to allow injection to an implementation of
 * {@link ResultReceiverCallBack} interface.
 * <ul>
 *     <li>Call {@link ResultReceiverCallBack#onSuccess} when result is {@link #RESULT_OK}</li>
 *     <li>Call {@link ResultReceiverCallBack#onError} otherwise</li>
 * </ul>
 *
 * @param <T> is used to define result type:
 *            Example:
 *            public static void read(Context context,
 *                                    ResultReceiverCallBack<Event> back) {
 *                  DatabaseResultReceiver<Event> receiver =
 *                          new DatabaseResultReceiver<>(new Handler(Looper.getMainLooper()));
 *                  receiver.setResultReceiverCallBack(back);
 *                  Intent intent = new Intent(context, EventDatabaseHandler.class);
 *                  intent.setAction(ACTION_READ);
 *                  intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
 *                  context.startService(intent);
 *            }
 * @see Handler
 * @see Bundle
 * @see android.app.IntentService
 * @see ResultReceiver
 */
public class DatabaseResultReceiver<T> extends ResultReceiver {

    /**
     * Bundle keys read by onReceiveResult. The handlers must use the same keys when they send.
     */
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_EXCEPTION = "exception";
    /**
     * onReceiveResult treats any code other than RESULT_OK as an error, not only RESULT_ERROR.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = -1;
    /**
     * May stay null, in which case results are received and silently dropped.
     */
    private ResultReceiverCallBack<T> resultReceiverCallBack;

    /**
     * The method allows dependency injection.
     * @param resultReceiverCallBack is an implementation of {@link ResultReceiverCallBack}
     */
    public void setResultReceiverCallBack(ResultReceiverCallBack<T> resultReceiverCallBack) {
        this.resultReceiverCallBack = resultReceiverCallBack;
    }

    public DatabaseResultReceiver(Handler handler) {
        // With a Handler, onReceiveResult is posted to that Handler's thread. The handlers in this
        // package pass a main-looper Handler, so callbacks run on the UI thread.
        super(handler);
    }

    /**
     * To override {@link ResultReceiver#onReceiveResult} method.
     * @param resultCode is used to decide which {@link ResultReceiverCallBack} interface method will
     *                   be called
     * @param resultData is used to decide which argument must be passed to
     *                   {@link ResultReceiverCallBack} interface method
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultReceiverCallBack != null) {
            if (resultCode == RESULT_OK) {
                // Because of erasure, this cast checks nothing at this point. If T does not match
                // what was stored under PARAM_RESULT (for example Long for create), a
                // ClassCastException appears later, in the callback code that uses the value.
                resultReceiverCallBack.onSuccess((T) resultData.getSerializable(PARAM_RESULT));
            } else {
                // The handlers store null under PARAM_EXCEPTION or leave it unset, so onError can
                // receive null.
                resultReceiverCallBack.onError((Exception) resultData.getSerializable(PARAM_EXCEPTION));
            }
        }
    }

    /**
     * To receive the result of process in IntentService
     * @param <T> is used to define result type:
     *            Example:
     *            DatabaseResultReceiver<Event> receiver =
     *                    new DatabaseResultReceiver<>(new Handler(Looper.getMainLooper()));
     *            receiver.setResultReceiverCallBack(back);
     * @see android.app.IntentService
     */
    public interface ResultReceiverCallBack<T> {

        /**
         * To handle success.
         */
        void onSuccess(T result);

        /**
         * To handle error.
         */
        void onError(Exception exception);

    }

}
