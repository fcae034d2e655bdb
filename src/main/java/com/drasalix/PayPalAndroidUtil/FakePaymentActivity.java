/*
 * Stands in for the payment screen when a multiple payment has no item with a non-zero price. It
 * finishes at once with RESULT_OK and a placeholder confirmation, put under the same extra key the
 * SDK payment activity uses. Payer.handleResult recognizes FakePaymentConfirmation and uses its
 * toString, the JSON "{}", as the confirmation data.
 */
package com.drasalix.PayPalAndroidUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.paypal.android.sdk.payments.PaymentActivity;

public class FakePaymentActivity extends Activity
{

    /**
     * Parcelable whose only content is a JSON string, written to and read from the parcel as a
     * single string.
     */
    public static class FakePaymentConfirmation implements Parcelable
    {

        private String json = "{}";

        private FakePaymentConfirmation()
        {

        }

        private FakePaymentConfirmation( Parcel in )
        {
            this.json = in.readString();
        }

        @Override
        public String toString()
        {
            return json;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            dest.writeString( json );
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
        {
            @Override
            public FakePaymentConfirmation createFromParcel( Parcel in )
            {
                return new FakePaymentConfirmation( in );
            }

            @Override
            public FakePaymentConfirmation[] newArray( int size )
            {
                return new FakePaymentConfirmation[ size ];
            }
        };
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Intent intent = new Intent();
        intent.putExtra( PaymentActivity.EXTRA_RESULT_CONFIRMATION, new FakePaymentConfirmation() );
        setResult( Activity.RESULT_OK, intent );
        // Finishing inside onCreate returns the result to the caller without showing any screen.
        finish();
    }
}
