/*
 * Plays the app's side for Payer tests through three pieces: a local HTTP server, Item values
 * pointing at it, and PaymentActivity result intents. The server answers every POST to /path with
 * a status the tests can change and queues the decoded form. Forms pass from the server's thread
 * to the test thread through the blocking queue, so tests wait on nextForm with a timeout.
 */
package com.drasalix.PayPalAndroidUtil;

import android.content.Intent;
import android.os.Parcel;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The app's side in tests: its server on 127.0.0.1, its items, and the answer PayPal's PaymentActivity returns.
final class TestShop
{

    final BlockingQueue<Map<String, String>> forms = new LinkedBlockingQueue<Map<String, String>>();
    /**
     * Volatile because the test thread sets it while the server thread reads it for each response.
     */
    volatile int status = 200;
    private final HttpServer server;

    TestShop() throws IOException
    {
        // Port 0 lets the system pick a free port, and item reads the chosen port back into each
        // endpoint.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/path", new HttpHandler()
        {
            @Override
            public void handle( HttpExchange exchange ) throws IOException
            {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[ 4096 ];
                // Collects the whole body; read returns -1 at end of stream, which ends the loop.
                for( int n; ( n = in.read( buffer ) ) > 0; )
                {
                    body.write( buffer, 0, n );
                }
                Map<String, String> form = new HashMap<String, String>();
                for( String pair : body.toString( "UTF-8" ).split( "&" ) )
                {
                    // Splitting at the first "=" only keeps the rest of the pair as its value.
                    String[] parts = pair.split( "=", 2 );
                    form.put( URLDecoder.decode( parts[ 0 ], "UTF-8" ), URLDecoder.decode( parts[ 1 ], "UTF-8" ) );
                }
                // A length of -1 sends no response body. The exchange is closed before the form is
                // queued, so a test that receives a form knows the client already has its status.
                exchange.sendResponseHeaders( status, -1 );
                exchange.close();
                forms.add( form );
            }
        } );
        server.start();
    }

    Map<String, String> nextForm( int seconds ) throws InterruptedException
    {
        // Returns null when no form arrives within the given number of seconds.
        return forms.poll( seconds, TimeUnit.SECONDS );
    }

    void stop()
    {
        server.stop( 0 );
    }

    Payer.Item item( long id, double price, int quantity )
    {
        // The endpoint has no scheme and ends in the /path context the server serves.
        return new Payer.Item.Builder().setPrice( price ).setName( "Item" + id ).setCurrencyCode( Payer.CurrencyCode.EUR )
                .setQuantity( quantity ).setEndpoint( "127.0.0.1:" + server.getAddress().getPort() + "/path" )
                .setAppId( "shop" ).setWidgetId( 7 ).setItemId( id ).build();
    }

    // What PaymentActivity hands back for the payment it was started with, approved under the given payment id.
    static Intent approved( Intent paymentRequest, String id )
    {
        Parcel proof = Parcel.obtain();
        proof.writeString( "approved" );
        proof.writeString( id );
        proof.writeString( "2026-12-19T10:00:00Z" );
        proof.writeString( "sale" );
        proof.writeString( null );
        // Rewinds each parcel so its CREATOR reads from the start, in the order the values were
        // written.
        proof.setDataPosition( 0 );
        Parcel parcel = Parcel.obtain();
        parcel.writeString( "live" );
        parcel.writeParcelable( ( PayPalPayment ) paymentRequest.getParcelableExtra( PaymentActivity.EXTRA_PAYMENT ), 0 );
        parcel.writeParcelable( ( ProofOfPayment ) ProofOfPayment.CREATOR.createFromParcel( proof ), 0 );
        parcel.setDataPosition( 0 );
        PaymentConfirmation confirmation = ( PaymentConfirmation ) PaymentConfirmation.CREATOR.createFromParcel( parcel );
        return new Intent().putExtra( PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation );
    }
}
