/*
 * Wraps the PayPal Android SDK for an activity: start the SDK service with a client id, launch a
 * single or multi-item payment, pass the activity's onActivityResult values to handleResult, then
 * stop the service. Calls must follow that order. Each step returns early unless
 * startPayPalService got a non-empty client id, and handleResult reads the item or item list saved
 * by the payment call. On a successful result it builds a ConfirmationData and posts it to the
 * item's endpoint on a background thread. A connect timeout or a status 500 hands the confirmation
 * to ConfirmationSender, which stores it and retries.
 */
package com.drasalix.PayPalAndroidUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

public class Payer
{

    private static final String TAG = "PayPalTag";
    /**
     * Request codes passed to startActivityForResult. handleResult treats only these two as its
     * own and picks the single or multiple payload by which one comes back.
     */
    private static final int REQUEST_CODE_SINGLE_PAYMENT = 119110;
    private static final int REQUEST_CODE_MULTIPLE_PAYMENT = 119117;
    /**
     * Milliseconds; ConfirmationSender's retries use these same limits.
     */
    static final int TIMEOUT_CONNECTION = 5000;
    static final int TIMEOUT_SOCKET = 7000;
    /**
     * Only a 500 response to the first post triggers the retry handler, and only a 200 response in
     * ConfirmationSender counts as delivered.
     */
    static final int STATUS_CODE_500 = 500;
    static final int STATUS_CODE_200 = 200;
    /**
     * Form field names posted to the endpoint, shared with ConfirmationSender so that both senders
     * post the same fields.
     */
    static final String PARAM_PAYPAL_PAYMENT_CONFIRMATION = "paypal_payment_confirmation";
    static final String PARAM_APP_ID = "app_id";
    static final String PARAM_WIDGET_ID = "widget_id";
    static final String PARAM_ITEM_ID = "item_id";
    static final String PARAM_ITEMS = "items";

    /**
     * SUCCESS for RESULT_OK on one of this class's request codes, NOT_SUCCESS for cancel or
     * invalid extras, and NOT_EXACTLY_REQUEST when the result is not one this Payer is waiting
     * for.
     */
    public enum ResultStates
    {
        SUCCESS, NOT_SUCCESS, NOT_EXACTLY_REQUEST
    }

    /**
     * toString gives the three-letter code that is handed to the SDK as the payment currency.
     */
    public enum CurrencyCode
    {
        AUD( "AUD" ),
        BRL( "BRL" ),
        CAD( "CAD" ),
        CZK( "CZK" ),
        DKK( "DKK" ),
        EUR( "EUR" ),
        HKD( "HKD" ),
        HUF( "HUF" ),
        ILS( "ILS" ),
        JPY( "JPY" ),
        MYR( "MYR" ),
        MXN( "MXN" ),
        NOK( "NOK" ),
        NZD( "NZD" ),
        PHP( "PHP" ),
        PLN( "PLN" ),
        GBP( "GBP" ),
        RUB( "RUB" ),
        SGD( "SGD" ),
        SEK( "SEK" ),
        CHF( "CHF" ),
        TWD( "TWD" ),
        THB( "THB" ),
        TRY( "TRY" ),
        USD( "USD" );

        private final String currencyCode;

        private CurrencyCode( String currencyCode )
        {
            this.currencyCode = currencyCode;
        }

        @Override
        public String toString()
        {
            return currencyCode;
        }

    }

    /**
     * Immutable description of one purchasable item, plus the endpoint, app id and widget id its
     * confirmation is posted with; created through Builder. Serializable, so it can be stored or
     * passed as a whole.
     */
    public static class Item implements Serializable
    {

        private static final long serialVersionUID = 2L;
        private final double price;
        private final String name;
        private final CurrencyCode currencyCode;
        private final int quantity;
        private final String endpoint;
        private final String appId;
        private final int widgetId;
        private final long itemId;

        private Item( Builder builder )
        {
            this.price = builder.price;
            this.name = builder.name;
            this.currencyCode = builder.currencyCode;
            this.quantity = builder.quantity;
            this.endpoint = builder.endpoint;
            this.appId = builder.appId;
            this.widgetId = builder.widgetId;
            this.itemId = builder.itemId;
        }

        public double getPrice()
        {
            return price;
        }

        public String getName()
        {
            return name;
        }

        public CurrencyCode getCurrencyCode()
        {
            return currencyCode;
        }

        public int getQuantity()
        {
            return quantity;
        }

        public String getEndpoint()
        {
            return endpoint;
        }

        public String getAppId()
        {
            return appId;
        }

        public int getWidgetId()
        {
            return widgetId;
        }

        public long getItemId()
        {
            return itemId;
        }

        /**
         * Equality and the hash use only itemId, so two items with the same id are equal whatever
         * their other fields; the indexOf calls in getNameOfItemList and itemsToJson rely on this.
         */
        @Override
        public boolean equals( Object o )
        {
            return o instanceof Item && ( ( Item ) o ).itemId == this.itemId;
        }

        @Override
        public int hashCode()
        {
            return Long.valueOf( itemId ).hashCode();
        }

        public static class Builder
        {

            private double price;
            private String name;
            private CurrencyCode currencyCode;
            /**
             * Defaults to 1 when setQuantity is not called; the other fields keep Java defaults,
             * zero or null.
             */
            private int quantity = 1;
            private String endpoint;
            private String appId;
            private int widgetId;
            private long itemId;

            public Builder setPrice( double price )
            {
                this.price = price;
                return this;
            }

            public Builder setName( String name )
            {
                this.name = name;
                return this;
            }

            public Builder setCurrencyCode( CurrencyCode currencyCode )
            {
                this.currencyCode = currencyCode;
                return this;
            }

            public Builder setQuantity( int quantity )
            {
                this.quantity = quantity;
                return this;
            }

            public Builder setEndpoint( String endpoint )
            {
                this.endpoint = endpoint;
                return this;
            }

            public Builder setAppId( String appId )
            {
                this.appId = appId;
                return this;
            }

            public Builder setWidgetId( int widgetId )
            {
                this.widgetId = widgetId;
                return this;
            }

            public Builder setItemId( long itemId )
            {
                this.itemId = itemId;
                return this;
            }

            public Item build()
            {
                return new Item( this );
            }

        }
    }

    /**
     * What gets posted to the server for one completed payment: the SDK confirmation JSON plus the
     * endpoint and ids, all as strings. It is Parcelable so it can travel in the service intent,
     * and Serializable so ConfirmationSender can store it on disk. handleResult sets itemId for a
     * single payment and items for a multiple one.
     */
    public static class ConfirmationData implements Parcelable, Serializable
    {

        private static final long serialVersionUID = 1L;
        private final String data;
        private final String endpoint;
        private final String appId;
        private final String widgetId;
        private final String itemId;
        private final String items;

        private ConfirmationData( Builder builder )
        {
            this.data = builder.data;
            this.endpoint = builder.endpoint;
            this.appId = builder.appId;
            this.widgetId = builder.widgetId;
            this.itemId = builder.itemId;
            this.items = builder.items;
        }

        /**
         * Reads the strings in exactly the order writeToParcel writes them, because Parcel strings
         * come back in sequence; reordering either side would mix up the fields.
         */
        private ConfirmationData( Parcel in )
        {
            this.data = in.readString();
            this.endpoint = in.readString();
            this.appId = in.readString();
            this.widgetId = in.readString();
            this.itemId = in.readString();
            this.items = in.readString();
        }

        public String getData()
        {
            return data;
        }

        public String getEndpoint()
        {
            return endpoint;
        }

        public String getAppId()
        {
            return appId;
        }

        public String getWidgetId()
        {
            return widgetId;
        }

        public String getItemId()
        {
            return itemId;
        }

        public String getItems()
        {
            return items;
        }

        public static class Builder
        {

            private String data;
            private String endpoint;
            private String appId;
            private String widgetId;
            private String itemId;
            private String items;

            public Builder setData( String data )
            {
                this.data = data;
                return this;
            }

            public Builder setEndpoint( String endpoint )
            {
                this.endpoint = endpoint;
                return this;
            }

            public Builder setAppId( String appId )
            {
                this.appId = appId;
                return this;
            }

            public Builder setWidgetId( String widgetId )
            {
                this.widgetId = widgetId;
                return this;
            }

            public Builder setItemId( String itemId )
            {
                this.itemId = itemId;
                return this;
            }

            public Builder setItems( String items )
            {
                this.items = items;
                return this;
            }

            public ConfirmationData build()
            {
                return new ConfirmationData( this );
            }

        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            dest.writeString( data );
            dest.writeString( endpoint );
            dest.writeString( appId );
            dest.writeString( widgetId );
            dest.writeString( itemId );
            dest.writeString( items );
        }

        /**
         * Raw Creator, as the intent extra lookup expects a field named CREATOR to rebuild the
         * object.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
        {
            @Override
            public ConfirmationData createFromParcel( Parcel in )
            {
                return new ConfirmationData( in );
            }

            @Override
            public ConfirmationData[] newArray( int size )
            {
                return new ConfirmationData[ size ];
            }
        };

    }

    /**
     * context, config and serviceStarted are set by startPayPalService; item and items hold the
     * pending payment until handleResult clears them.
     */
    private Activity context;
    private boolean serviceStarted;
    private PayPalConfiguration config;
    private Item item;
    private List<Item> items;

    public void startPayPalService( Activity context, String clientId )
    {
        // An empty or null client id leaves serviceStarted false, which turns every later call
        // into a no-op.
        this.serviceStarted = !TextUtils.isEmpty( clientId );
        if( !serviceStarted )
        {
            return;
        }
        this.context = context;
        config = new PayPalConfiguration().environment( PayPalConfiguration.ENVIRONMENT_PRODUCTION ).clientId( clientId );
        // Card payments are switched off on API levels below 21 (Lollipop).
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
        {
            config.acceptCreditCards( false );
        }
        Intent intent = new Intent( this.context, PayPalService.class );
        intent.putExtra( PayPalService.EXTRA_PAYPAL_CONFIGURATION, config );
        this.context.startService( intent );
    }

    public void stopPayPalService()
    {
        if( !serviceStarted )
        {
            return;
        }
        context.stopService( new Intent( context, PayPalService.class ) );
        context = null;
    }

    public void singlePayment( Item item )
    {
        if( !serviceStarted || item == null )
        {
            return;
        }
        // The price is rounded to two decimals in US locale before it becomes a BigDecimal, so
        // 3.456 becomes "3.46" and the decimal point is always '.'.
        PayPalPayment payment = new PayPalPayment( new BigDecimal( String.format( Locale.US, "%.2f", item.getPrice() ) ), item.getCurrencyCode().toString(), item.getName(), PayPalPayment.PAYMENT_INTENT_SALE );
        Intent intent = new Intent( context, PaymentActivity.class );
        intent.putExtra( PayPalService.EXTRA_PAYPAL_CONFIGURATION, config );
        intent.putExtra( PaymentActivity.EXTRA_PAYMENT, payment );
        context.startActivityForResult( intent, REQUEST_CODE_SINGLE_PAYMENT );
        // Saved only after the launch, so that handleResult can build the confirmation from it; a
        // later call replaces any pending item.
        this.item = item;
    }

    /**
     * Builds the payment description from the priced items, for example "Tea - x2; Cake - x1";
     * items whose price rounds to 0.00 are skipped. The separator is left off only for an item
     * that indexOf, matching by itemId, finds at the last position of the full list.
     */
    private String getNameOfItemList( List<Item> items )
    {
        StringBuilder s = new StringBuilder();
        for( Item item : items )
        {
            if( !"0.00".equals( String.format( Locale.US, "%.2f", item.getPrice() ) ) )
            {
                s.append( item.getName() )
                        .append( " - x" )
                        .append( item.getQuantity() )
                        .append( items.indexOf( item ) == items.size() - 1 ? "" : "; " );
            }
        }
        return s.toString();
    }

    /**
     * Items whose price rounds to 0.00 are left out of the SDK item list. PayPalItem.getItemTotal
     * sums the rest, and the currency is taken from the first item only. If no item has a price,
     * FakePaymentActivity is launched under the same request code, so handleResult still receives
     * RESULT_OK and a confirmation is still sent.
     */
    public void multiplePayment( List<Item> items )
    {
        if( !serviceStarted || items == null || items.isEmpty() )
        {
            return;
        }
        List<PayPalItem> payPalItemList = new ArrayList<PayPalItem>();
        for( Item item : items )
        {
            String price = String.format( Locale.US, "%.2f", item.getPrice() );
            if( !"0.00".equals( price ) )
            {
                // The item id, as a string, is passed as the SDK item's SKU.
                payPalItemList.add( new PayPalItem( item.getName(), item.getQuantity(), new BigDecimal( price ), item.getCurrencyCode().toString(), String.valueOf( item.getItemId() ) ) );
            }
        }
        Intent intent;
        if( !payPalItemList.isEmpty() )
        {
            PayPalItem[] payPalItems = payPalItemList.toArray( new PayPalItem[ payPalItemList.size() ] );
            PayPalPayment payment = new PayPalPayment( PayPalItem.getItemTotal( payPalItems ), items.get( 0 ).getCurrencyCode().toString(), getNameOfItemList( items ), PayPalPayment.PAYMENT_INTENT_SALE );
            payment.items( payPalItems );
            intent = new Intent( context, PaymentActivity.class );
            intent.putExtra( PayPalService.EXTRA_PAYPAL_CONFIGURATION, config );
            intent.putExtra( PaymentActivity.EXTRA_PAYMENT, payment );
            context.startActivityForResult( intent, REQUEST_CODE_MULTIPLE_PAYMENT );
        }
        else
        {
            intent = new Intent( context, FakePaymentActivity.class );
            context.startActivityForResult( intent, REQUEST_CODE_MULTIPLE_PAYMENT );
        }
        // Saved so that handleResult can build the items JSON and read endpoint, app id and widget
        // id from the first item.
        this.items = items;
    }

    /**
     * Maps each item id to its quantity as a JSON object; ids 5 and 7 with quantities 2 and 1 give
     * {"5":2,"7":1}. Unlike the SDK payment, this includes zero-priced items. The comma is left
     * off when indexOf, matching by itemId, finds the item at the last position.
     */
    private String itemsToJson( List<Item> items )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "{" );
        for( Item item : items )
        {
            sb.append( "\"" )
                    .append( item.getItemId() )
                    .append( "\"" )
                    .append( ":" )
                    .append( item.getQuantity() )
                    .append( items.indexOf( item ) == items.size() - 1 ? "" : "," );
        }
        sb.append( "}" );
        return sb.toString();
    }

    /**
     * Call from the activity's onActivityResult. Returns NOT_EXACTLY_REQUEST when the service was
     * not started, no payment is pending, or the request code is not one of ours. For RESULT_OK it
     * starts the send and returns SUCCESS, even when the extra is missing or JSON conversion
     * fails. Other result codes on our request codes give NOT_EXACTLY_REQUEST unless they are
     * cancel or invalid extras.
     */
    public ResultStates handleResult( int requestCode, int resultCode, Intent data )
    {
        if( !serviceStarted || ( item == null && items == null ) )
        {
            return ResultStates.NOT_EXACTLY_REQUEST;
        }
        boolean exactlyRequestCode = requestCode == REQUEST_CODE_SINGLE_PAYMENT || requestCode == REQUEST_CODE_MULTIPLE_PAYMENT;
        if( exactlyRequestCode )
        {
            if( resultCode == Activity.RESULT_OK )
            {
                final Parcelable confirmation = data.getParcelableExtra( PaymentActivity.EXTRA_RESULT_CONFIRMATION );
                if( confirmation != null )
                {
                    try
                    {
                        String jsonData = "{}";
                        if( confirmation instanceof PaymentConfirmation )
                        {
                            // toString(4) prints the SDK confirmation JSON with a four-space
                            // indent; this is the call that can throw the JSONException caught
                            // below.
                            jsonData = ( ( PaymentConfirmation ) confirmation ).toJSONObject().toString( 4 );
                        }
                        else if( confirmation instanceof FakePaymentActivity.FakePaymentConfirmation )
                        {
                            jsonData = confirmation.toString();
                        }
                        // The request code selects the payload: a single payment posts item_id,
                        // while a multiple payment posts the items JSON and takes endpoint, app id
                        // and widget id from the first item.
                        final ConfirmationData confirmationData = requestCode == REQUEST_CODE_SINGLE_PAYMENT
                                ? new ConfirmationData.Builder().setData( jsonData )
                                .setEndpoint( item.getEndpoint() )
                                .setAppId( item.getAppId() )
                                .setWidgetId( String.valueOf( item.getWidgetId() ) )
                                .setItemId( String.valueOf( item.getItemId() ) )
                                .build()
                                : new ConfirmationData.Builder().setData( jsonData )
                                .setEndpoint( items.get( 0 ).getEndpoint() )
                                .setAppId( items.get( 0 ).getAppId() )
                                .setWidgetId( String.valueOf( items.get( 0 ).getWidgetId() ) )
                                .setItems( itemsToJson( items ) )
                                .build();
                        // Posting runs on a background thread, and the handler runs there too,
                        // passing the confirmation to ConfirmationSender for stored retries.
                        sendConfirmation( confirmationData, new ErrorHandler()
                        {

                            @Override
                            public void handle()
                            {
                                // The extra key comes from ConfirmationSender, so its
                                // onHandleIntent finds the data under the same name.
                                context.startService( new Intent( context, ConfirmationSender.class ).putExtra( ConfirmationSender.KEY_CONFIRMATION_DATA, ( Parcelable ) confirmationData ) );
                            }

                        } );
                        // Cleared right after the hand-off, so a repeated result with no new
                        // payment returns NOT_EXACTLY_REQUEST. A JSONException skips this and
                        // leaves them set.
                        item = null;
                        items = null;
                    }
                    catch( JSONException e )
                    {
                        e.printStackTrace();
                    }

                }
                return ResultStates.SUCCESS;
            }
            else if( resultCode == Activity.RESULT_CANCELED )
            {
                return ResultStates.NOT_SUCCESS;
            }
            else if( resultCode == PaymentActivity.RESULT_EXTRAS_INVALID )
            {
                return ResultStates.NOT_SUCCESS;
            }
        }
        return ResultStates.NOT_EXACTLY_REQUEST;
    }

    private void sendConfirmation( final ConfirmationData confirmationData, final ErrorHandler errorHandler )
    {
        new Thread( new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout( httpParameters, TIMEOUT_CONNECTION );
                    HttpConnectionParams.setSoTimeout( httpParameters, TIMEOUT_SOCKET );
                    HttpClient httpClient = new DefaultHttpClient( httpParameters );
                    HttpPost httpPost = new HttpPost( "http://" + confirmationData.getEndpoint() );
                    httpPost.setEntity( new UrlEncodedFormEntity( new ArrayList<NameValuePair>()
                    {
                        {
                            add( new BasicNameValuePair( PARAM_PAYPAL_PAYMENT_CONFIRMATION, confirmationData.getData() ) );
                            add( new BasicNameValuePair( PARAM_APP_ID, confirmationData.getAppId() ) );
                            add( new BasicNameValuePair( PARAM_WIDGET_ID, confirmationData.getWidgetId() ) );
                            // An empty or null itemId selects the items JSON; otherwise the single
                            // item id is posted, matching ConfirmationSender's choice.
                            add( TextUtils.isEmpty( confirmationData.getItemId() ) ? new BasicNameValuePair( PARAM_ITEMS, confirmationData.getItems() ) : new BasicNameValuePair( PARAM_ITEM_ID, confirmationData.getItemId() ) );
                        }
                    }, "UTF-8" ) );
                    HttpResponse httpResponse = httpClient.execute( httpPost );
                    if( STATUS_CODE_500 == httpResponse.getStatusLine().getStatusCode() )
                    {
                        errorHandler.handle();
                    }
                }
                catch( ConnectTimeoutException e )
                {
                    errorHandler.handle();
                }
                catch( IOException e )
                {
                    Log.e( TAG, "An extremely unlikely failure occurred: ", e );
                }
            }
        } ).start();
    }

    /**
     * Callback that sendConfirmation uses to hand an undelivered confirmation on; it is called on
     * the sending thread.
     */
    private interface ErrorHandler
    {
        public void handle();
    }

}
