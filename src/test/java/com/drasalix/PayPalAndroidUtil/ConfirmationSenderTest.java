/*
 * Robolectric tests for ConfirmationSender, which Payer starts after its own post of a
 * confirmation fails. Each test forces that failure through failedDelivery, passes the resulting
 * intent to run, and then watches two things: TestShop's queue of received forms and the files in
 * the service's private store directory. Timing is checked only by bounded polling, and some waits
 * of up to 70 seconds leave room for a later retry to arrive.
 */
package com.drasalix.PayPalAndroidUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// The service's state is static and its ticks outlive a test: the test that leaves it ticking runs last.
@RunWith( RobolectricTestRunner.class )
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ConfirmationSenderTest
{

    /**
     * Set only by Foreign.readObject, so it stays false unless some code deserializes the planted
     * Foreign file; refusesAnotherClassInTheStore asserts that never happens.
     */
    static boolean foreignRead;

    /**
     * A serializable class of the test's own, written into the store as a file the service must
     * not read back.
     */
    static class Foreign implements Serializable
    {

        private static final long serialVersionUID = 1L;

        private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            foreignRead = true;
        }
    }

    private TestShop shop;
    private Activity activity;
    private Payer payer;

    @Before
    public void setUp() throws Exception
    {
        shop = new TestShop();
        activity = Robolectric.buildActivity( Activity.class ).setup().get();
        payer = new Payer();
        payer.startPayPalService( activity, "client-1" );
        // Consumes the PayPalService start that startPayPalService queued, so the next started
        // service that failedDelivery finds is ConfirmationSender's.
        shadowOf( activity ).getNextStartedService();
    }

    @After
    public void tearDown()
    {
        shop.stop();
    }

    private static String storePath() throws Exception
    {
        // STORE_PATH is private and static, so it is read by reflection with a null receiver.
        Field field = ConfirmationSender.class.getDeclaredField( "STORE_PATH" );
        field.setAccessible( true );
        return ( String ) field.get( null );
    }

    private static File[] store() throws Exception
    {
        File[] files = new File( storePath() ).listFiles();
        // listFiles returns null while the directory does not exist, so an absent store counts as
        // empty.
        return files == null ? new File[ 0 ] : files;
    }

    private static String paymentId( Map<String, String> form ) throws Exception
    {
        return new JSONObject( form.get( "paypal_payment_confirmation" ) ).getJSONObject( "response" ).getString( "id" );
    }

    // Pays for an item whose endpoint answers 500, and returns the intent that Payer then starts ConfirmationSender with.
    private Intent failedDelivery( String id ) throws Exception
    {
        // Set before paying, so Payer's own post gets a 500 and Payer then starts
        // ConfirmationSender.
        shop.status = 500;
        payer.singlePayment( shop.item( 42, 4.5, 1 ) );
        ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
        payer.handleResult( started.requestCode, Activity.RESULT_OK, TestShop.approved( started.intent, id ) );
        assertEquals( id, paymentId( shop.nextForm( 10 ) ) );
        Intent intent = null;
        // The service start may not be queued yet when handleResult returns, so this polls 200
        // times at 50 ms, about 10 seconds.
        for( int i = 0; intent == null && i < 200; i++ )
        {
            Thread.sleep( 50 );
            intent = shadowOf( activity ).getNextStartedService();
        }
        assertEquals( ConfirmationSender.class.getName(), intent.getComponent().getClassName() );
        return intent;
    }

    private static ConfirmationSender run( Intent intent )
    {
        // Calls onHandleIntent directly on the test thread instead of through a queued start. The
        // instance is returned so a test can check whether it stopped itself.
        ConfirmationSender service = Robolectric.buildIntentService( ConfirmationSender.class, intent ).create().get();
        service.onHandleIntent( intent );
        return service;
    }

    private static void waitForEmptyStore() throws Exception
    {
        for( int i = 0; store().length > 0 && i < 100; i++ )
        {
            Thread.sleep( 50 );
        }
        assertEquals( 0, store().length );
    }

    @Test
    public void refusesAnotherClassInTheStore() throws Exception
    {
        new File( storePath() ).mkdirs();
        ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( storePath() + "foreign" ) );
        out.writeObject( new Foreign() );
        out.close();
        Intent intent = failedDelivery( "PAY-0" );
        shop.status = 200;
        run( intent );
        // Even with the endpoint now answering 200, nothing of the foreign class was deserialized
        // and no form arrived within a second.
        assertFalse( foreignRead );
        assertNull( shop.nextForm( 1 ) );
        // Empties the store for the next test; under NAME_ASCENDING this test runs first, because
        // "refuses" sorts before "stores".
        for( File file : store() )
        {
            file.delete();
        }
    }

    @Test
    public void storesWhileOfflineThenPostsEachMinuteAgainAfterStopping() throws Exception
    {
        ConnectivityManager connectivity = ( ConnectivityManager ) RuntimeEnvironment.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the service keeps the confirmation on disk instead of posting
        // it.
        shadowOf( connectivity ).setActiveNetworkInfo( null );
        ConfirmationSender service = run( failedDelivery( "PAY-1" ) );
        assertEquals( 1, store().length );
        assertNull( shop.nextForm( 1 ) );

        shadowOf( connectivity ).setActiveNetworkInfo( network );
        shop.status = 200;
        // With the network back and the endpoint at 200, the retry comes from a later run of the
        // service, so the wait allows up to 70 seconds.
        assertEquals( "PAY-1", paymentId( shop.nextForm( 70 ) ) );
        waitForEmptyStore();

        // The tick after that finds the store empty and stops the service.
        for( int i = 0; !shadowOf( service ).isStoppedBySelf() && i < 700; i++ )
        {
            Thread.sleep( 100 );
        }
        assertTrue( shadowOf( service ).isStoppedBySelf() );
        Thread.sleep( 1000 );

        // A service started after that stores on 500 and ticks again.
        run( failedDelivery( "PAY-2" ) );
        // Online this time, the new service posts PAY-2 itself, gets the 500 and stores it, as the
        // next line checks.
        assertEquals( "PAY-2", paymentId( shop.nextForm( 10 ) ) );
        assertEquals( 1, store().length );
        shop.status = 200;
        assertEquals( "PAY-2", paymentId( shop.nextForm( 70 ) ) );
        waitForEmptyStore();
    }
}
