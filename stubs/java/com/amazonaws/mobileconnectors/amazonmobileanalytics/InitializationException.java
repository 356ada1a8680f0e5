// Stand-in for the AWS Mobile Analytics SDK (aws-android-sdk-mobileanalytics), which the registry does not serve.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
