// Stand-in for the unserved com.mukesh android-otpview-pinview library: called with the code once it is complete.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
