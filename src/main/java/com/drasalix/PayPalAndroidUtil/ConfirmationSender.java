/*
 * Keeps payment confirmations that could not be delivered and posts them to their server again
 * about once a minute until each one is accepted. An incoming intent carries a ConfirmationData
 * extra under KEY_CONFIRMATION_DATA. While a retry wait is running, onHandleIntent only writes
 * that extra to the store directory; otherwise it stores it and then tries to post every stored
 * record. Each record is a serialized object in its own file, named by encrypting the id from the
 * confirmation's JSON, so the same confirmation maps to the same file. After a pass, a background
 * thread waits PERIOD and calls onHandleIntent(null) through the static reference to repeat the
 * pass; an empty directory stops the service instead.
 */
package com.drasalix.PayPalAndroidUtil;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drasalix.PayPalAndroidUtil.Payer.ConfirmationData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConfirmationSender extends IntentService
{

    /**
     * Directory on external storage that holds one serialized ConfirmationData per file; add and
     * send create it when it is absent, and send treats an empty listing as nothing left to
     * deliver.
     */
    private static final String STORE_PATH = Environment.getExternalStorageDirectory().toString() + File.separator + "AppBuilder" + File.separator + ".AH82ZPT89QKG9" + File.separator;
    private static final String INITIALIZATION_VECTOR = "77C28B50DC41E0ED";
    private static final String ENCRYPTION_KEY = "YOUR_AES_KEY_16B";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORYTHM = "AES";
    private static final String UTF_8 = "UTF-8";
    private static final String SEPARATOR = "_";
    private static final String JSON_RESPONSE = "response";
    private static final String JSON_ID = "id";
    private static final int PERIOD = 60000;
    /**
     * Computed once at class load through encrypt, so the extra's key is the separator-joined
     * integer form of the cipher text. Payer puts the extra under this same constant, so both
     * sides agree on the name.
     */
    static final String KEY_CONFIRMATION_DATA = encrypt( "CONFIRMATION_DATA" );
    /**
     * Retry timer: waits PERIOD ms (60000, one minute), clears sleeping, then runs onHandleIntent
     * with no intent, which sends whatever is stored. It runs on its own thread, not on the
     * service's worker thread.
     */
    private static Runnable sleepingTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                Thread.sleep( PERIOD );
                // Must be cleared before the call; otherwise onHandleIntent would take the add
                // branch, which ignores a null confirmation, and no pass would run.
                sleeping = false;
                reference.onHandleIntent( null );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    };
    /**
     * Set by send just before the timer starts and cleared by the timer; while it is true,
     * incoming confirmations are only stored, not sent.
     */
    private static boolean sleeping;
    /**
     * Most recently constructed instance; send needs it for getSystemService, killService stops
     * it, and the timer calls back through it.
     */
    private static ConfirmationSender reference;

    public ConfirmationSender()
    {
        super( ConfirmationSender.class.getName() );
        reference = this;
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        try
        {
            ConfirmationData confirmationData = null;
            if( intent != null )
            {
                // The timer passes a null intent, which leaves confirmationData null, so a retry
                // pass only sends records that are already stored.
                confirmationData = intent.getParcelableExtra( KEY_CONFIRMATION_DATA );
            }
            if( sleeping )
            {
                add( confirmationData );
            }
            else
            {
                send( confirmationData );
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the confirmation to a file named after the encrypted id from its JSON, so a second
     * confirmation with the same id replaces the first file. Null input is ignored, and data
     * without response.id makes getId throw before any file is written.
     */
    private static void add( ConfirmationData confirmationData ) throws Exception
    {
        if( confirmationData == null )
            return;
        File file = new File( STORE_PATH );
        if( !file.exists() )
        {
            file.mkdirs();
        }
        String fileName = STORE_PATH + encrypt( getId( confirmationData ) );
        ObjectOutputStream objectOutputStream = new ObjectOutputStream( new FileOutputStream( fileName ) );
        objectOutputStream.writeObject( confirmationData );
        objectOutputStream.close();
    }

    /**
     * Stores the new confirmation first, so it goes through the same path as older ones, then
     * posts each stored record once. Only records answered with status 200 have their file
     * deleted; the others stay for the next pass, which the timer started at the end schedules.
     */
    private static void send( ConfirmationData confirmationData ) throws Exception
    {
        add( confirmationData );
        File file = new File( STORE_PATH );
        if( !file.exists() )
        {
            file.mkdirs();
        }
        File[] files = file.listFiles();
        // listFiles returns null when the directory cannot be listed; the emptiness check is then
        // skipped and the pass runs with no records.
        if( files != null && files.length == 0 )
        {
            killService();
            return;
        }

        ConnectivityManager cm = ( ConnectivityManager ) reference.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Without a connected or connecting network nothing is posted, and the records wait for
        // the timer's next pass.
        if( info != null && info.isConnectedOrConnecting() )
        {

            List<ConfirmationData> confirmations = new ArrayList<ConfirmationData>();
            List<ConfirmationData> handledConfirmations = new ArrayList<ConfirmationData>();
            if( files != null )
            {
                for( File sfile : files )
                {
                    // An exception from get leaves send before the timer is started, so this call
                    // schedules no further pass.
                    confirmations.add( get( sfile.getAbsolutePath() ) );
                }
            }
            for( final ConfirmationData data : confirmations )
            {
                try
                {
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout( httpParameters, Payer.TIMEOUT_CONNECTION );
                    HttpConnectionParams.setSoTimeout( httpParameters, Payer.TIMEOUT_SOCKET );
                    HttpClient httpClient = new DefaultHttpClient( httpParameters );
                    HttpPost httpPost = new HttpPost( "http://" + data.getEndpoint() );
                    httpPost.setEntity( new UrlEncodedFormEntity( new ArrayList<NameValuePair>()
                    {
                        {
                            add( new BasicNameValuePair( Payer.PARAM_PAYPAL_PAYMENT_CONFIRMATION, data.getData() ) );
                            add( new BasicNameValuePair( Payer.PARAM_APP_ID, data.getAppId() ) );
                            add( new BasicNameValuePair( Payer.PARAM_WIDGET_ID, data.getWidgetId() ) );
                            // A confirmation carries either a single item id or the items JSON: an
                            // empty or null itemId selects the items parameter. A multiple payment
                            // built by Payer sets no itemId, so "items" is posted.
                            add( TextUtils.isEmpty( data.getItemId() ) ? new BasicNameValuePair( Payer.PARAM_ITEMS, data.getItems() ) : new BasicNameValuePair( Payer.PARAM_ITEM_ID, data.getItemId() ) );
                        }
                    }, UTF_8 ) );
                    HttpResponse httpResponse = httpClient.execute( httpPost );
                    // Only an exact 200 counts as delivered; any other status, or an exception,
                    // leaves the record for a later pass.
                    if( Payer.STATUS_CODE_200 == httpResponse.getStatusLine().getStatusCode() )
                    {
                        handledConfirmations.add( data );
                    }
                }
                catch( Exception ex )
                {
                    ex.printStackTrace();
                }
            }
            for( ConfirmationData confirmation : handledConfirmations )
            {
                // The file name is recomputed from the id instead of being remembered. This works
                // because encrypt, with its fixed key and IV, gives the same name for the same id.
                new File( STORE_PATH + encrypt( getId( confirmation ) ) ).delete();
            }
        }
        sleeping = true;
        new Thread( sleepingTask ).start();
    }

    /**
     * Stops the service and drops the static reference; send calls it only when the directory has
     * no records left.
     */
    private static void killService()
    {
        reference.stopSelf();
        reference = null;
    }

    /**
     * Reads one record back, resolving only the ConfirmationData and String classes; any other
     * class named in the stream raises InvalidClassException instead of being loaded.
     */
    private static ConfirmationData get( String name ) throws Exception
    {
        ObjectInputStream objectInputStream = new ObjectInputStream( new FileInputStream( name ) )
        {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
            {
                String className = desc.getName();
                if( !ConfirmationData.class.getName().equals( className ) && !String.class.getName().equals( className ) )
                {
                    throw new InvalidClassException( className, "Unexpected class in confirmation data" );
                }
                return super.resolveClass( desc );
            }
        };
        ConfirmationData res = ( ConfirmationData ) objectInputStream.readObject();
        objectInputStream.close();
        return res;
    }

    /**
     * Pulls response.id out of the confirmation JSON; for example {"response":{"id":"X"}} yields
     * "X". A missing response or id member gives a null element and an exception.
     */
    private static String getId( ConfirmationData confirmationData ) throws Exception
    {
        JsonParser parser = new JsonParser();
        JsonElement dataElement = parser.parse( confirmationData.getData() );
        JsonObject dataObject = dataElement.getAsJsonObject();
        JsonElement responseElement = dataObject.get( JSON_RESPONSE );
        JsonObject responseObject = responseElement.getAsJsonObject();
        JsonElement idElement = responseObject.get( JSON_ID );
        return idElement.getAsString();
    }

    // AES-encrypts the value and writes the cipher text as big-endian ints joined by SEPARATOR
    private static String encrypt( String value )
    {
        byte[] encrypted = null;
        StringBuilder builder = new StringBuilder();
        try
        {
            Cipher cipher = Cipher.getInstance( TRANSFORMATION );
            SecretKeySpec key = new SecretKeySpec( ENCRYPTION_KEY.getBytes( UTF_8 ), ALGORYTHM );
            cipher.init( Cipher.ENCRYPT_MODE, key, new IvParameterSpec( INITIALIZATION_VECTOR.getBytes( UTF_8 ) ) );
            encrypted = cipher.doFinal( value.getBytes( UTF_8 ) );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        // If cipher setup or encryption fails, the exception is only printed and the method
        // returns an empty string.
        if( encrypted != null )
        {
            // PKCS5 padding makes the cipher text a multiple of 16 bytes, so it splits evenly into
            // 4-byte ints. For example, the 17-character "CONFIRMATION_DATA" pads to 32 bytes and
            // yields 8 ints. An int can be negative, so a name may contain '-'.
            IntBuffer intBuf = ByteBuffer.wrap( encrypted ).order( ByteOrder.BIG_ENDIAN ).asIntBuffer();
            int[] array = new int[ intBuf.remaining() ];
            intBuf.get( array );
            for( int i = 0; i < array.length; i++ )
            {
                // The separator goes between ints, not after the last one.
                builder.append( array[ i ] ).append( i == array.length - 1 ? "" : SEPARATOR );
            }
        }
        return builder.toString();
    }
}
