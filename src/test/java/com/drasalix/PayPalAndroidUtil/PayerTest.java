/*
 * Robolectric tests of Payer against a TestShop endpoint. They cover starting and stopping
 * PayPalService, the payment that singlePayment and multiplePayment put into the started
 * activity's intent, and the ResultStates that handleResult returns. Each test starts the service
 * itself, because emptyClientIdLeavesPayerIdle needs it started with an empty id. Approved and
 * free payments are also checked through the form the shop receives.
 */
package com.drasalix.PayPalAndroidUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith( RobolectricTestRunner.class )
public class PayerTest
{

    private TestShop shop;
    private Activity activity;
    private Payer payer;

    @Before
    public void setUp() throws Exception
    {
        shop = new TestShop();
        activity = Robolectric.buildActivity( Activity.class ).setup().get();
        payer = new Payer();
    }

    @After
    public void tearDown()
    {
        shop.stop();
    }

    private static JSONObject payment( ShadowActivity.IntentForResult started ) throws Exception
    {
        // Reads the PayPalPayment extra back from the started activity and converts it to JSON,
        // where amount, currency and description can be compared as strings.
        return ( ( PayPalPayment ) started.intent.getParcelableExtra( PaymentActivity.EXTRA_PAYMENT ) ).toJSONObject();
    }

    @Test
    public void startsAndStopsPayPalServiceWithLiveConfiguration()
    {
        payer.startPayPalService( activity, "client-1" );
        Intent started = shadowOf( activity ).getNextStartedService();
        assertEquals( PayPalService.class.getName(), started.getComponent().getClassName() );
        PayPalConfiguration config = started.getParcelableExtra( PayPalService.EXTRA_PAYPAL_CONFIGURATION );
        // The configuration is checked through its toString text, which must show the client id
        // and the production environment.
        assertTrue( config.toString().contains( "client_id:client-1" ) );
        assertTrue( config.toString().contains( "environment:" + PayPalConfiguration.ENVIRONMENT_PRODUCTION ) );
        payer.stopPayPalService();
        assertEquals( PayPalService.class.getName(), shadowOf( activity ).getNextStoppedService().getComponent().getClassName() );
    }

    @Test
    public void singlePaymentStartsPaymentActivity() throws Exception
    {
        payer.startPayPalService( activity, "client-1" );
        payer.singlePayment( shop.item( 42, 4.5, 1 ) );
        ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
        // The request code expected for a single payment; multiplePayment is expected to use
        // 119117 instead.
        assertEquals( 119110, started.requestCode );
        assertEquals( PaymentActivity.class.getName(), started.intent.getComponent().getClassName() );
        assertNotNull( started.intent.getParcelableExtra( PayPalService.EXTRA_PAYPAL_CONFIGURATION ) );
        JSONObject payment = payment( started );
        // 4.5 at quantity 1 comes back with two decimals, as 4.50.
        assertEquals( "4.50", payment.getString( "amount" ) );
        assertEquals( "EUR", payment.getString( "currency_code" ) );
        assertEquals( "Item42", payment.getString( "short_description" ) );
        assertEquals( "sale", payment.getString( "intent" ) );
    }

    @Test
    public void multiplePaymentLeavesFreeItemsOut() throws Exception
    {
        payer.startPayPalService( activity, "client-1" );
        // Item 2 costs 0.001, so it is treated as free and dropped: 1.5 x 2 + 2.25 gives the 5.25
        // checked below.
        payer.multiplePayment( Arrays.asList( shop.item( 1, 1.5, 2 ), shop.item( 2, 0.001, 1 ), shop.item( 3, 2.25, 1 ) ) );
        ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
        assertEquals( 119117, started.requestCode );
        JSONObject payment = payment( started );
        assertEquals( "5.25", payment.getString( "amount" ) );
        // Each kept item appears as its name, " - x" and its quantity, with entries separated by
        // "; ".
        assertEquals( "Item1 - x2; Item3 - x1", payment.getString( "short_description" ) );
        assertEquals( 2, payment.getJSONObject( "item_list" ).getJSONArray( "items" ).length() );
        // Item ids become SKUs, so the second kept entry carries 3 rather than 2.
        assertEquals( "3", payment.getJSONObject( "item_list" ).getJSONArray( "items" ).getJSONObject( 1 ).getString( "sku" ) );
    }

    @Test
    public void freeOrderRunsFakePaymentAndPostsItems() throws Exception
    {
        payer.startPayPalService( activity, "client-1" );
        // Every item costs 0, so Payer starts FakePaymentActivity instead of PayPal's
        // PaymentActivity.
        payer.multiplePayment( Arrays.asList( shop.item( 7, 0, 1 ), shop.item( 8, 0, 2 ) ) );
        ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
        assertEquals( FakePaymentActivity.class.getName(), started.intent.getComponent().getClassName() );
        // setup runs the fake activity's creation, which must finish it at once with RESULT_OK and
        // a result intent that handleResult accepts.
        Activity fake = Robolectric.buildActivity( FakePaymentActivity.class, started.intent ).setup().get();
        assertTrue( fake.isFinishing() );
        assertEquals( Activity.RESULT_OK, shadowOf( fake ).getResultCode() );
        assertEquals( Payer.ResultStates.SUCCESS, payer.handleResult( started.requestCode, shadowOf( fake ).getResultCode(), shadowOf( fake ).getResultIntent() ) );
        Map<String, String> form = shop.nextForm( 10 );
        // Without a PayPal confirmation the post carries an empty JSON object, and items maps each
        // item id to its quantity.
        assertEquals( "{}", form.get( "paypal_payment_confirmation" ) );
        assertEquals( "{\"7\":1,\"8\":2}", form.get( "items" ) );
    }

    @Test
    public void approvedPaymentIsPostedToEndpoint() throws Exception
    {
        payer.startPayPalService( activity, "client-1" );
        payer.singlePayment( shop.item( 42, 4.5, 1 ) );
        ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
        // TestShop.approved builds the result intent PaymentActivity would return, carrying the
        // payment id that must reach the endpoint.
        assertEquals( Payer.ResultStates.SUCCESS, payer.handleResult( started.requestCode, Activity.RESULT_OK, TestShop.approved( started.intent, "PAY-42" ) ) );
        Map<String, String> form = shop.nextForm( 10 );
        assertEquals( "PAY-42", new JSONObject( form.get( "paypal_payment_confirmation" ) ).getJSONObject( "response" ).getString( "id" ) );
        // The values given to the builder in TestShop.item travel as separate form fields: item id
        // 42, app id shop, widget id 7.
        assertEquals( "42", form.get( "item_id" ) );
        assertEquals( "shop", form.get( "app_id" ) );
        assertEquals( "7", form.get( "widget_id" ) );
    }

    @Test
    public void emptyClientIdLeavesPayerIdle()
    {
        // An empty client id starts nothing: no service and no payment activity. Later,
        // handleResult for 119110 finds no pending request to match.
        payer.startPayPalService( activity, "" );
        payer.singlePayment( shop.item( 42, 4.5, 1 ) );
        assertNull( shadowOf( activity ).getNextStartedService() );
        assertNull( shadowOf( activity ).getNextStartedActivityForResult() );
        assertEquals( Payer.ResultStates.NOT_EXACTLY_REQUEST, payer.handleResult( 119110, Activity.RESULT_OK, new Intent() ) );
    }

    @Test
    public void cancelAndInvalidExtrasAreNotSuccess()
    {
        payer.startPayPalService( activity, "client-1" );
        payer.singlePayment( shop.item( 42, 4.5, 1 ) );
        // Canceled and invalid-extras results both give NOT_SUCCESS, and the second call still
        // matches 119110 after the first.
        assertEquals( Payer.ResultStates.NOT_SUCCESS, payer.handleResult( 119110, Activity.RESULT_CANCELED, null ) );
        assertEquals( Payer.ResultStates.NOT_SUCCESS, payer.handleResult( 119110, PaymentActivity.RESULT_EXTRAS_INVALID, null ) );
    }

    @Test
    public void otherRequestOrNothingPendingIsNotExactlyRequest()
    {
        payer.startPayPalService( activity, "client-1" );
        // Before any payment has started, even the single-payment code gives NOT_EXACTLY_REQUEST.
        assertEquals( Payer.ResultStates.NOT_EXACTLY_REQUEST, payer.handleResult( 119110, Activity.RESULT_CANCELED, null ) );
        payer.singlePayment( shop.item( 42, 4.5, 1 ) );
        // While a payment is pending, a different request code is not taken as its result.
        assertEquals( Payer.ResultStates.NOT_EXACTLY_REQUEST, payer.handleResult( 1, Activity.RESULT_CANCELED, null ) );
    }
}
