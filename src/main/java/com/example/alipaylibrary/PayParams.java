/*
 * Carries one order's subject, amount, body and trade number. It implements Parcelable so it can
 * travel as an Intent extra to H5Activity and then be handed to the PayCallback methods.
 */
package com.example.alipaylibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class PayParams implements Parcelable {
    public String subject;
    public double totalAmount;
    public String body;
    public String outTradeNo;


    public PayParams() {

    }

    /**
     * Used by Intent.getParcelableExtra to rebuild the object through the Parcel constructor.
     */
    public static final Parcelable.Creator<PayParams> CREATOR = new Creator<PayParams>() {
        public PayParams createFromParcel(Parcel source) {
            return new PayParams(source);
        }

        public PayParams[] newArray(int size) {
            return new PayParams[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in the order subject, amount, body, trade number; the Parcel constructor
     * must read them in that same order, or every value after the first mismatch shifts.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.subject);
        dest.writeDouble(this.totalAmount);
        dest.writeString(this.body);
        dest.writeString(this.outTradeNo);

    }

    public PayParams(Parcel source) {
        this.subject = source.readString();
        this.totalAmount = source.readDouble();
        this.body = source.readString();
        this.outTradeNo = source.readString();
    }


    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }


    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

}
